/*
 * Exercises HHdbDatabase, HHdbSchema, HHdbUser and HHdbTabSp against objects that setUp creates
 * through one shared connection to the postgres database. Each test reads properties into a map,
 * compares getCreateSql() to exact text, drops the object, runs the DDL and checks the object
 * exists again. That leaves the fixtures in place for the other tests. tearDown drops everything
 * in dependency order, and setUp also calls it first to clear leftovers.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.dbobj.TestDb;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Database, schema, role and tablespace on the system PostgreSQL (database postgres). */
class HHdbDatabaseSchemaUserTest {

    /**
     * Shared by every test and by the run and one helpers. tearDown closes it, which is why setUp
     * reopens it.
     */
    private static Connection conn;
    /**
     * Stays null until setUp creates it, so the tearDown call inside setUp skips deleting it.
     */
    private static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        conn = TestDb.postgres("postgres");
        // Clears objects left by an aborted earlier run. tearDown also closes the connection, so
        // the next line opens a fresh one.
        tearDown();
        conn = TestDb.postgres("postgres");
        dir = Files.createTempDirectory("t_hh2_ts");
        // PostgreSQL requires a tablespace location to be owned by the server's operating-system
        // user, here the postgres account.
        Files.setOwner(dir, dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
        // Order matters: t_hh2_u must exist before the database, schema and tablespace that name
        // it as owner. The doubled quote in 'db''s c' stores db's c.
        run("create role t_hh2_u login", "create user t_hh2_v",
                "create database t_hh2_db owner t_hh2_u", "comment on database t_hh2_db is 'db''s c'",
                "create schema t_hh2_s authorization t_hh2_u", "comment on schema t_hh2_s is 'sc c'",
                "create table t_hh2_s.t (id int)",
                "create tablespace t_hh2_ts owner t_hh2_u location '" + dir + "'");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Objects go before what they depend on: the databases before the tablespace, which cannot
        // be dropped while a database lives in it, and everything owned by t_hh2_u before the
        // roles.
        run("drop schema if exists t_hh2_s cascade", "drop database if exists t_hh2_db",
                "drop database if exists \"t_hh2_Enc\"", "drop database if exists t_hh2_tsdb",
                "drop tablespace if exists t_hh2_ts", "drop role if exists t_hh2_u", "drop role if exists t_hh2_v");
        conn.close();
        if (dir != null) {
            Files.delete(dir);
        }
    }

    /**
     * Runs each statement separately, in order, on one Statement. The first failure aborts the
     * rest.
     */
    private static void run(String... sqls) throws Exception {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /**
     * Assumes the query yields a row and returns its first column as text.
     */
    private static String one(String sql) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void database() throws Exception {
        HHdbDatabase db = new HHdbDatabase(conn, "t_hh2_db", false, "pg");
        Map<String, String> prop = db.getProp();
        assertEquals("t_hh2_db", prop.get("数据库名称"));
        assertEquals("t_hh2_u", prop.get("所有者"));
        assertEquals("pg_default", prop.get("所属表空间"));
        assertEquals("db's c", prop.get("注释"));
        // Collation depends on the server's locale, so the expected DDL takes it from the catalog
        // rather than from a constant.
        String lc = one("select datcollate from pg_database where datname = 't_hh2_db'");
        assertEquals("t_hh2_u", db.getOwner());
        assertTrue(db.getBytes() > 0);
        assertTrue(db.isPublic());
        // Runs before getCreateSql, so the DDL compared below is read after public access is
        // removed.
        db.rmPublic();
        assertFalse(db.isPublic());
        String ddl = db.getCreateSql();
        assertEquals("-- DROP DATABASE \"t_hh2_db\"\n\nCREATE DATABASE \"t_hh2_db\"\n\t WITH OWNER = t_hh2_u\n"
                + "\t\t ENCODING = 'UTF8'\n\t\t TABLESPACE = pg_default\n\t\t LC_COLLATE = '" + lc + "'\n"
                + "\t\t LC_CTYPE = '" + prop.get("字符分类") + "'\n\t\t CONNECTION LIMIT = -1;\n\n\n"
                + "COMMENT ON DATABASE \"t_hh2_db\" IS 'db''s c'", ddl);
        db.drop();
        assertFalse(db.exist());
        // Splitting at ";\n" yields two statements, CREATE DATABASE and COMMENT ON DATABASE, each
        // run on its own.
        for (String sql : ddl.split(";\n")) {
            run(sql);
        }
        assertTrue(db.exist());
        assertEquals("db's c", db.getComment());
        // a mixed-case name and the database's own encoding
        run("create database \"t_hh2_Enc\" template template0 encoding 'SQL_ASCII' lc_collate 'C' lc_ctype 'C'");
        ddl = new HHdbDatabase(conn, "t_hh2_Enc", true, "pg").getCreateSql();
        assertTrue(ddl.startsWith("-- DROP DATABASE \"t_hh2_Enc\"\n\nCREATE DATABASE \"t_hh2_Enc\"\n"), ddl);
        assertTrue(ddl.contains("ENCODING = 'SQL_ASCII'"), ddl);
        // A missing database gives exist() false rather than an error.
        assertFalse(new HHdbDatabase(conn, "t_hh2_none", false, "pg").exist());
    }

    @Test
    void schema() throws Exception {
        // The set holds only "t", the single table setUp put into the schema.
        HHdbSchema s = new HHdbSchema(conn, "t_hh2_s", false, "pg");
        assertEquals(Collections.singleton("t"), s.getTableNameSet());
        Map<String, String> prop = s.getProp();
        assertEquals("t_hh2_s", prop.get("模式名称"));
        assertEquals("t_hh2_u", prop.get("所有者"));
        assertEquals("sc c", prop.get("注释"));
        assertEquals(one("select oid from pg_namespace where nspname = 't_hh2_s'"), s.getOid());
        String ddl = s.getCreateSql();
        // The owner and public get GRANT ALL, and the comment's text is escaped the same way as in
        // the database DDL.
        assertEquals("-- DROP SCHEMA t_hh2_s;\n\nCREATE SCHEMA t_hh2_s\n\tAUTHORIZATION t_hh2_u;\n\n"
                + "GRANT ALL ON SCHEMA t_hh2_s TO t_hh2_u;\nGRANT ALL ON SCHEMA t_hh2_s TO public;\n"
                + "COMMENT ON SCHEMA t_hh2_s IS 'sc c';\n", ddl);
        // The table goes first, so the schema is empty when s.drop() runs.
        run("drop table t_hh2_s.t");
        s.drop();
        assertFalse(s.exist());
        run(ddl);
        // After replaying the DDL, the ACL lists the owner and public (the empty grantee) each
        // with U and C, granted by t_hh2_u.
        assertEquals("{t_hh2_u=UC/t_hh2_u,=UC/t_hh2_u}", s.getProp().get("acl"));
        assertEquals("sc c", s.getComment());
        assertFalse(new HHdbSchema(conn, "t_hh2_none", false, "pg").exist());
    }

    @Test
    void user() throws Exception {
        HHdbUser u = new HHdbUser(conn, "t_hh2_u", false, "pg");
        Map<String, String> prop = u.getProp();
        assertEquals("t_hh2_u", prop.get("用户名"));
        assertEquals("f", prop.get("是否可以创建数据库"));
        assertEquals("f", prop.get("是否是超级用户"));
        assertFalse(u.isSuper());
        // The postgres role is a superuser, unlike t_hh2_u, so isSuper() is checked both ways.
        assertTrue(new HHdbUser(conn, "postgres", false, "pg").isSuper());
        assertEquals(one("select oid from pg_roles where rolname = 't_hh2_u'"), u.getOid());
        // Only t_hh2_db names t_hh2_u as owner; t_hh2_tsdb, from the tablespace test, is created
        // without an owner clause.
        assertEquals(Collections.singleton("t_hh2_db"), u.ownDbNameSet());
        assertTrue(u.getUsers().contains("t_hh2_v"));
        HHdbUser v = new HHdbUser(conn, "t_hh2_v", false, "pg");
        String ddl = v.getCreateSql();
        // The password is written as asterisks, so replaying this DDL gives the re-created role
        // that literal password. The spacing is part of the expected text.
        assertEquals("CREATE user t_hh2_v login  PASSWORD '******'  NOINHERIT  ", ddl);
        v.drop();
        assertFalse(v.exist());
        run(ddl);
        assertTrue(v.exist());
        assertFalse(new HHdbUser(conn, "t_hh2_none", false, "pg").exist());
    }

    @Test
    void tablespace() throws Exception {
        HHdbTabSp ts = new HHdbTabSp(conn, "t_hh2_ts", false, "pg");
        // Runs after ts is built but before getProp, so the database list, size and comment below
        // see the new database and comment.
        run("create database t_hh2_tsdb tablespace t_hh2_ts", "comment on tablespace t_hh2_ts is 'ts c'");
        Map<String, String> prop = ts.getProp();
        assertEquals("t_hh2_ts", prop.get("表空间名称"));
        assertEquals("t_hh2_u", prop.get("拥有者"));
        assertEquals(dir.toString(), prop.get("位置"));
        assertEquals(Collections.singleton("t_hh2_tsdb"), ts.getDatabaseNameSet());
        assertEquals(one("select oid from pg_tablespace where spcname = 't_hh2_ts'"), ts.getOid());
        // The size is positive only because t_hh2_tsdb stores its files in this tablespace.
        assertTrue(ts.getBytes() > 0);
        assertEquals("t_hh2_u", ts.getOwner());
        assertEquals("ts c", ts.getComment());
        assertEquals(dir.toString(), ts.getLocation());
        String ddl = ts.getCreateSql();
        assertEquals("CREATE TABLESPACE \"t_hh2_ts\" OWNER \"t_hh2_u\" LOCATION '" + dir + "'", ddl);
        // PostgreSQL refuses to drop a tablespace that still holds a database, so the database
        // goes first.
        run("drop database t_hh2_tsdb");
        ts.drop();
        assertFalse(ts.exist());
        run(ddl);
        assertTrue(ts.exist());
        assertFalse(new HHdbTabSp(conn, "t_hh2_none", false, "pg").exist());
    }
}
