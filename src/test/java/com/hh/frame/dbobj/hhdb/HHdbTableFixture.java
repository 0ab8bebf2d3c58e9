/*
 * Builds and removes a throwaway PostgreSQL database for the HHdb tests. open first drops any
 * database of that name, working from a separate connection to the postgres database, and then
 * creates it anew. It then runs one multi-statement script on a connection to the new database,
 * creating dept and emp with their constraints, indexes and comments, a second emp in schema s2,
 * and four rows. close takes the same connection and name and closes the connection before the
 * drop. recreate checks an object's DDL by dropping the object and replaying that DDL.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.base.AbsDbObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A fresh database on the system PostgreSQL holding two tables with keys, indexes and comments,
 * and in schema s2 a table, a key and an index of the same names.
 */
final class HHdbTableFixture {

    /**
     * The last argument to each HHdbTable, HHdbColumn and HHdbComment constructor call in
     * HHdbTableTest.
     */
    static final String P = "pg";

    private HHdbTableFixture() {
    }

    static Connection open(String db) throws SQLException {
        // Dropping first lets a run start clean even when an earlier run left the database behind;
        // with (force) ends other sessions on it so the drop is not refused.
        run("postgres", "drop database if exists " + db + " with (force)", "create database " + db);
        Connection conn = TestDb.postgres(db);
        try (Statement st = conn.createStatement()) {
            // s2.emp reuses the names emp_pk and emp_nick_ix, so a lookup that ignored the schema
            // would see two of each; the expected DDL in the tests lists only the public ones.
            st.execute("create table dept (id int primary key, name varchar(20) constraint dept_name_uk unique,"
                    + " r int4range, note varchar(30), constraint dept_r_xk exclude using gist (r with &&));"
                    + "create table emp (eid int constraint emp_pk primary key, nick text not null default 'anon',"
                    + " dept_id int constraint emp_dept_fk references dept (id), age int constraint emp_age_ck check (age > 0));"
                    + "create index emp_nick_ix on emp (nick, eid desc); create index emp_lower_ix on emp (lower(nick));"
                    + "comment on table emp is 'staff''s'; comment on column emp.nick is 'nick''s name';"
                    + "comment on constraint emp_age_ck on emp is 'adult'; comment on index emp_lower_ix is 'by lower nick';"
                    + "comment on constraint emp_pk on emp is 'id, unique';"
                    + "create schema s2; create table s2.emp (nick text constraint emp_pk primary key);"
                    + "create index emp_nick_ix on s2.emp (nick);"
                    + "insert into dept values (1, 'a', '[1,5)'), (2, 'b', '[5,9)');"
                    + "insert into emp values (10, 'x', 1, 30), (11, 'y', 2, 40)");
        }
        return conn;
    }

    static void close(Connection conn, String db) throws SQLException {
        conn.close();
        // Runs after conn.close(), so the caller's own session is gone before the database is
        // dropped.
        run("postgres", "drop database " + db + " with (force)");
    }

    /** Drops the object, runs the DDL it gave before and sees it back; returns that DDL. */
    static String recreate(Connection conn, AbsDbObj obj) throws SQLException {
        // The DDL is read before the drop, while the object still exists to be described.
        String ddl = obj.getCreateSql();
        obj.drop();
        assertFalse(obj.exist());
        try (Statement st = conn.createStatement()) {
            st.execute(ddl);
        }
        assertTrue(obj.exist());
        return ddl;
    }

    /**
     * Opens a short-lived connection to db for these statements and closes it afterwards;
     * statements run in the order given and the first failure stops the rest.
     */
    static void run(String db, String... sqls) throws SQLException {
        try (Connection c = TestDb.postgres(db); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }
}
