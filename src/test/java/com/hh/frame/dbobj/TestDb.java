package com.hh.frame.dbobj;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import org.h2.api.Trigger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Connections for the tests. Host and port come from test-db.properties, each overridable by a
 * system property of the same name.
 */
public final class TestDb {

    private static final Properties SETTINGS = new Properties();
    private static EmbeddedPostgres pg96;

    static {
        try (InputStream in = TestDb.class.getResourceAsStream("/test-db.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestDb() {
    }

    /** A real H2 trigger needs a class to call; this one does nothing. */
    public static class NoopTrigger implements Trigger {
        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
        }
    }

    public static String setting(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key));
    }

    /** A connection to MariaDB, on a database dropped and created anew. */
    public static Connection mysql(String database) throws SQLException {
        String url = String.format("jdbc:mariadb://%s:%s/", setting("mysql.host"), setting("mysql.port"));
        Connection conn = DriverManager.getConnection(url, setting("mysql.user"), setting("mysql.password"));
        try (Statement st = conn.createStatement()) {
            st.execute("drop database if exists `" + database + "`");
            st.execute("create database `" + database + "`");
        }
        conn.setCatalog(database);
        return conn;
    }

    /** A connection to the system PostgreSQL, on the given database. */
    public static Connection postgres(String database) throws SQLException {
        String url = String.format("jdbc:postgresql://%s:%s/%s", setting("pg.host"), setting("pg.port"), database);
        return DriverManager.getConnection(url, setting("pg.user"), setting("pg.password"));
    }

    /**
     * A connection to a fresh in-memory H2 (url names the database and its mode, e.g.
     * "jdbc:h2:mem:ora1;MODE=Oracle"), user sa, with the stand-in script run on it
     * (a path from the project root, e.g. "stubs/oracle.sql"). The database lives while the
     * connection is open.
     */
    public static Connection h2(String url, String script) throws SQLException {
        Connection conn = DriverManager.getConnection(url, "sa", "");
        try (Statement st = conn.createStatement()) {
            st.execute("runscript from '" + script + "'");
        }
        return conn;
    }

    /**
     * A connection to PostgreSQL 9.6, started once from Maven Central's binaries; the test is
     * skipped where no such build is served (os.arch other than amd64).
     */
    public static synchronized Connection postgres96() throws SQLException {
        assumeTrue("amd64".equals(System.getProperty("os.arch")), "PostgreSQL 9.6 binaries are served for amd64 only");
        if (pg96 == null) {
            try {
                pg96 = EmbeddedPostgres.builder().start();
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return pg96.getPostgresDatabase().getConnection();
    }
}
