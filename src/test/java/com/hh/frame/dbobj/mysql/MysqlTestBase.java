/*
 * Gives each subclass a fresh MySQL-family database for every test. setUp opens a connection to
 * the named database through TestDb, sets its character set and collation to utf8mb4, then runs
 * the fixture statements from the constructor in the order given. tearDown drops the whole
 * database and closes the connection. The exec and set helpers serve the subclasses' tests.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.dbobj.TestDb;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Builds the subclass's objects in its own MariaDB database anew before every test. */
abstract class MysqlTestBase {

    final String db;
    private final String[] fixture;
    Connection conn;

    MysqlTestBase(String db, String... fixture) {
        this.db = db;
        this.fixture = fixture;
    }

    @BeforeEach
    void setUp() throws Exception {
        conn = TestDb.mysql(db);
        exec("alter database `" + db + "` character set utf8mb4 collate utf8mb4_general_ci");
        for (String sql : fixture) {
            exec(sql);
        }
    }

    @AfterEach
    void tearDown() throws Exception {
        // Dropping the database removes everything the fixture and the test created in it, so no
        // test sees another's objects.
        exec("drop database `" + db + "`");
        conn.close();
    }

    void exec(String sql) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
