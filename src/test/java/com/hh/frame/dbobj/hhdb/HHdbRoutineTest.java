/*
 * Covers functions, triggers, views, user types and session queries, each in full and Mg form.
 * They run in a database and schema that setUp builds and tearDown drops. All tests share one
 * connection whose search_path points at t_hh2_s. Each test drops what it checks and rebuilds it
 * from the generated DDL, so objects stay in place for the other tests, in whatever order they
 * run. Functions are addressed by oid, which changes whenever a function is re-created.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.dbobj.TestDb;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Functions, triggers, views, types and the session, in schema t_hh2_s of an own database
 * (search_path t_hh2_s, where the Mg statements create their objects).
 */
class HHdbRoutineTest {

    private static final String S = "t_hh2_s";
    /**
     * Connected to postgres, used only to create and drop t_hh2_rt, which cannot be dropped from a
     * connection to itself.
     */
    private static Connection admin;
    /**
     * Its search_path is set once in setUp; the triggers test changes it and puts it back.
     */
    private static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        admin = TestDb.postgres("postgres");
        // Drops a leftover database from an interrupted run before creating it again.
        run(admin, "drop database if exists t_hh2_rt", "create database t_hh2_rt");
        conn = TestDb.postgres("t_hh2_rt");
        // The statements run in this order on conn, so the search_path set second makes every
        // object below land in t_hh2_s. The table's serial column also creates sequence t_id_seq.
        run(conn, "create schema t_hh2_s", "set search_path = t_hh2_s",
                "create table t (id serial, v text)",
                "create function f_add(a integer, b integer) returns integer language sql as 'select a + b'",
                "comment on function f_add(integer, integer) is 'add''s c'",
                "create function f_trg() returns trigger language plpgsql as 'begin return new; end'",
                "create trigger tr_a before insert on t for each row execute procedure f_trg()",
                "create trigger tr_b after update on t for each row execute procedure f_trg()",
                "create view v_a as select id from t", "comment on view v_a is 'va''s c'",
                "create view v_b as select v from t",
                "create type c_pt as (x int, y text)", "create type e_mood as enum ('a', 'b')",
                "create domain d_pos as int default 1 not null check (value > 0)",
                "create type r_fl as range (subtype = float8, subtype_diff = float8mi)",
                "create type r_tx as range (subtype = text)");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // PostgreSQL refuses to drop a database that still has connections, so conn is closed
        // first.
        conn.close();
        run(admin, "drop database t_hh2_rt");
        admin.close();
    }

    private static void run(Connection c, String... sqls) throws Exception {
        try (Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    private static String one(String sql) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Unlike the other test class's helper, this returns null when the query gives no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String funOid(String sig) throws Exception {
        // to_regprocedure yields null for an unknown signature, and the cast returns the oid as
        // text. A fresh lookup is needed after each re-creation because the oid changes.
        return one("select to_regprocedure('" + sig + "')::oid");
    }

    @Test
    void functions() throws Exception {
        // The signature is resolved via the search_path, so f_add(int,int) finds the function
        // taking two integer arguments in t_hh2_s.
        HHdbFun f = new HHdbFun(conn, S, funOid("f_add(int,int)"), false, "pg");
        Map<String, String> prop = f.getProp();
        assertEquals("f_add", prop.get("函数名称"));
        assertEquals("a integer, b integer", prop.get("参数列表"));
        assertEquals("integer", prop.get("返回值类型"));
        assertEquals("sql", prop.get("语言"));
        assertEquals("postgres", f.getOwner());
        assertEquals("add's c", f.getComment());
        String sig = "\"t_hh2_s\".\"f_add\"(a integer, b integer)";
        String ddl = f.getCreateSql();
        // The full DDL starts with a commented DROP line and creates the function, sets its owner
        // and its comment; run executes the whole string in one call.
        assertEquals("-- DROP FUNCTION \"f_add\"(a integer, b integer);\n\nCREATE OR REPLACE FUNCTION " + sig
                + " RETURNS integer AS $BODY$\nselect a + b\n$BODY$ LANGUAGE sql VOLATILE;\n\nALTER FUNCTION " + sig
                + " OWNER TO postgres;\nCOMMENT ON FUNCTION " + sig + " IS 'add''s c'", ddl);
        f.drop();
        assertFalse(f.exist());
        run(conn, ddl);
        // The re-created function has a new oid, so it is looked up again.
        HHdbMgFun mg = new HHdbMgFun(conn, S, funOid("f_add(int,int)"), false, "pg");
        assertEquals("add's c", mg.getComment());
        prop = mg.getProp();
        assertEquals("a integer, b integer", prop.get("函数参数"));
        assertEquals("postgres", prop.get("拥有者"));
        ddl = mg.getCreateSql();
        assertEquals("CREATE OR REPLACE FUNCTION \"f_add\"(a integer, b integer) RETURNS integer"
                + " AS $BODY$\nselect a + b\n$BODY$ LANGUAGE sql VOLATILE;", ddl);
        // The Mg name carries the argument list, so overloads stay apart.
        assertEquals("f_add(a integer, b integer)", mg.getName());
        // The Mg DDL has no COMMENT, so the comment is added back, leaving f_add as setUp built it
        // for the session test.
        run(conn, "drop function f_add(int,int)", ddl, "comment on function f_add(integer, integer) is 'add''s c'");
        assertTrue(new HHdbFun(conn, S, funOid("f_add(int,int)"), false, "pg").exist());
        // Oid 1 belongs to no function, so exist() is false.
        assertFalse(new HHdbFun(conn, S, "1", false, "pg").exist());
    }

    @Test
    void functionWithoutComment() throws Exception {
        HHdbFun f = new HHdbFun(conn, S, funOid("f_trg()"), false, "pg");
        String ddl = f.getCreateSql();
        // Without a comment, the DDL ends after the ALTER FUNCTION line and its newline.
        assertTrue(ddl.endsWith(" LANGUAGE plpgsql VOLATILE;\n\nALTER FUNCTION \"t_hh2_s\".\"f_trg\"() OWNER TO postgres;\n"), ddl);
        // CREATE OR REPLACE with an unchanged signature lets the DDL run over the existing
        // function without dropping it.
        run(conn, ddl);
    }

    @Test
    void triggers() throws Exception {
        HHdbTrig tr = new HHdbTrig(conn, S, "tr_a", false, "pg");
        Map<String, String> prop = tr.getProp();
        assertEquals("tr_a", prop.get("名称"));
        assertEquals("t", prop.get("作用表名"));
        // "O" is the value pg_trigger's tgenabled holds for a trigger enabled in the default mode.
        assertEquals("O", prop.get("状态"));
        String ddl = tr.getCreateSql();
        // Only the CREATE names the table with its schema; the DROP line is a comment and names t
        // bare.
        assertEquals("-- DROP  TRIGGER tr_a ON t;\n\nCREATE TRIGGER tr_a BEFORE INSERT ON t_hh2_s.t"
                + " FOR EACH ROW EXECUTE FUNCTION f_trg();", ddl);
        run(conn, "set search_path = public"); // the table's schema lies outside the search path
        tr.drop();
        assertFalse(tr.exist());
        // The search_path is restored before running the DDL, so later tests see t_hh2_s again.
        run(conn, "set search_path = t_hh2_s", ddl);
        assertTrue(tr.exist());
        assertFalse(new HHdbTrig(conn, S, "tr_none", false, "pg").exist());
        HHdbMgTrig mg = new HHdbMgTrig(conn, S, "tr_b", false, "pg");
        assertEquals("t", mg.getProp().get("relname"));
        ddl = mg.getCreateSql();
        // Unlike the full form, the Mg DDL has no commented DROP line and no trailing semicolon.
        assertEquals("CREATE TRIGGER tr_b AFTER UPDATE ON t_hh2_s.t FOR EACH ROW EXECUTE FUNCTION f_trg()", ddl);
        mg.drop();
        assertFalse(mg.exist());
        run(conn, ddl);
        assertTrue(mg.exist());
    }

    @Test
    void views() throws Exception {
        HHdbView v = new HHdbView(conn, S, "v_a", false, "pg");
        // The server formats the view query, so its own output is the expected definition rather
        // than a literal.
        String def = one("select pg_get_viewdef('v_a')");
        Map<String, String> prop = v.getProp();
        assertEquals("postgres", prop.get("所有者"));
        assertEquals(def, prop.get("定义"));
        assertEquals("va's c", prop.get("注释"));
        assertEquals(one("select 'v_a'::regclass::oid"), prop.get("视图id"));
        String ddl = v.getCreateSql();
        // ALTER TABLE sets the view's owner, a form PostgreSQL accepts for views, and the
        // comment's quote is doubled again.
        assertEquals("-- DROP VIEW \"v_a\" ;\n\nCREATE OR REPLACE VIEW \"t_hh2_s\".\"v_a\" AS \n" + def
                + "\n\nALTER TABLE \"t_hh2_s\".\"v_a\"  OWNER TO \"postgres\";\nCOMMENT ON VIEW \"t_hh2_s\".\"v_a\"  \n  IS 'va''s c';\n", ddl);
        v.drop();
        assertFalse(v.exist());
        run(conn, ddl);
        assertEquals("va's c", v.getComment());
        assertFalse(new HHdbView(conn, S, "v_none", false, "pg").exist());
        HHdbMgView mg = new HHdbMgView(conn, S, "v_b", false, "pg");
        assertEquals("postgres", mg.getProp().get("所有者"));
        ddl = mg.getCreateSql();
        // The Mg DDL names the view bare and carries neither owner nor comment, so it relies on
        // the search_path.
        assertEquals("CREATE VIEW \"v_b\" AS \n" + one("select pg_get_viewdef('v_b')") + "\n\n", ddl);
        mg.drop();
        assertFalse(mg.exist());
        run(conn, ddl);
        assertTrue(mg.exist());
    }

    /** Drops the type, runs each DDL and sees it back; gives the full and the Mg DDL. */
    private static String[] typeDdl(String name) throws Exception {
        // Both wrappers are built before any drop, so both DDL strings describe the type as setUp
        // made it.
        HHdbType ty = new HHdbType(conn, S, name, false, "pg");
        HHdbMgType mg = new HHdbMgType(conn, S, name, false, "pg");
        String[] ddl = {ty.getCreateSql(), mg.getCreateSql()};
        ty.drop();
        assertFalse(ty.exist());
        run(conn, ddl[0]);
        assertTrue(ty.exist());
        // Dropped again and rebuilt from the Mg DDL, which names the type bare and so relies on
        // search_path t_hh2_s to recreate it in the schema.
        mg.drop();
        run(conn, ddl[1]);
        assertTrue(mg.exist());
        return ddl;
    }

    @Test
    void types() throws Exception {
        Map<String, String> prop = new HHdbType(conn, S, "c_pt", false, "pg").getProp();
        assertEquals("c", prop.get("typtype"));
        // For a composite type, the "oid" property is typrelid, the oid of its pg_class row, not
        // the type's own pg_type oid.
        assertEquals(one("select typrelid from pg_type where typname = 'c_pt'"), prop.get("oid"));
        String atts = "CREATE TYPE %s AS ( \n\tx\tinteger,\n\ty\ttext\n)";
        // The full DDL qualifies the name and adds the commented DROP line; the Mg DDL names the
        // type bare.
        assertArrayEquals(new String[] {"-- DROP TYPE t_hh2_s.c_pt;\n\n" + String.format(atts, "t_hh2_s.c_pt"),
                String.format(atts, "c_pt")}, typeDdl("c_pt"));
        assertFalse(new HHdbType(conn, S, "ty_none", false, "pg").exist());
    }

    @Test
    void typeDdlPerKind() throws Exception {
        // "d" is the typtype code for a domain, as "c" was for the composite.
        assertEquals("d", new HHdbType(conn, S, "d_pos", false, "pg").getProp().get("typtype"));
        String dom = "CREATE DOMAIN %s AS integer\n\tDEFAULT 1\n\tNOT NULL\n\tCHECK (VALUE > 0)";
        assertArrayEquals(new String[] {"-- DROP DOMAIN t_hh2_s.d_pos;\n\n" + String.format(dom, "t_hh2_s.d_pos"),
                String.format(dom, "d_pos")}, typeDdl("d_pos"));
        String en = "CREATE TYPE %s AS ENUM \n\t('a','b')";
        assertArrayEquals(new String[] {"-- DROP TYPE t_hh2_s.e_mood;\n\n" + String.format(en, "t_hh2_s.e_mood"),
                String.format(en, "e_mood")}, typeDdl("e_mood"));
        String rng = "create type %s as range (SUBTYPE=float8,SUBTYPE_OPCLASS = float8_ops,SUBTYPE_DIFF = float8mi)";
        // Range DDL adds the default operator class, and its commented DROP line ends with one
        // newline, not two.
        assertArrayEquals(new String[] {"-- DROP TYPE t_hh2_s.r_fl;\n" + String.format(rng, "t_hh2_s.r_fl"),
                String.format(rng, "r_fl")}, typeDdl("r_fl"));
        rng = "create type %s as range (SUBTYPE=text,SUBTYPE_OPCLASS = text_ops)"; // no subtype_diff
        assertArrayEquals(new String[] {"-- DROP TYPE t_hh2_s.r_tx;\n" + String.format(rng, "t_hh2_s.r_tx"),
                String.format(rng, "r_tx")}, typeDdl("r_tx"));
    }

    @Test
    void session() throws Exception {
        // Built on conn itself, so its pid is the backend running these queries.
        HHdbSession se = new HHdbSession(conn, "pg");
        String pid = se.getPid();
        assertEquals(one("select pg_backend_pid()"), pid);
        assertEquals("postgres", se.getCurrentUser());
        assertEquals("postgres", se.getSessionUser());
        // The PostgreSQL JDBC driver's default application name, as no other was set.
        assertEquals("PostgreSQL JDBC Driver", se.getAppName(pid));
        assertEquals("t_hh2_rt", se.getDbName(pid));
        assertEquals("t_hh2_rt", se.getConnProp(pid).get("datname"));
        assertTrue(se.getPids().contains(pid));
        assertTrue(se.getUserDbNames().contains("t_hh2_rt"));
        // template1 is left out of the user database names.
        assertFalse(se.getUserDbNames().contains("template1"));
        assertTrue(se.getUserDbNames("postgres").contains("t_hh2_rt"));
        assertTrue(se.getViewNames().containsAll(set("v_a", "v_b")));
        assertTrue(se.getUserFunIds().contains(funOid("f_add(int,int)")));
        // Only the table counts; the views and t_id_seq in the same schema are not returned.
        assertEquals(set("t"), se.getMgTableNames(S));
        assertEquals(set("t_id_seq"), se.getSeqNames(S));
        assertTrue(se.getFunNames(S).containsAll(set(funOid("f_add(int,int)"), funOid("f_trg()"))));
        assertEquals(set("tr_a", "tr_b"), se.getTriggerNames(S));
        assertEquals(set("v_a", "v_b"), se.getMgViewNames(S));
        // The composite, domain, enum and both ranges are listed; the row type of table t is not.
        assertEquals(set("c_pt", "d_pos", "e_mood", "r_fl", "r_tx"), se.getTypeNames(S));
        // The querying backend is itself active while the state query runs.
        assertEquals(HHdbSession.StateEnum.ACTIVE, se.getState(pid));
        assertEquals(HHdbSession.StateEnum.UNKNOWN, se.getState("0")); // no such backend
        try (Connection other = TestDb.postgres("t_hh2_rt")) {
            String pid2 = new HHdbSession(other, "pg").getPid();
            // A fresh connection in autocommit mode sits idle between statements.
            assertEquals(HHdbSession.StateEnum.IDLE, se.getState(pid2));
            other.setAutoCommit(false);
            run(other, "select 1");
            // With autocommit off, select 1 opens a transaction that stays open, so the backend
            // shows as idle in transaction.
            assertEquals(HHdbSession.StateEnum.IN_TRANSCTION, se.getState(pid2));
            assertThrows(SQLException.class, () -> run(other, "select 1/0"));
            // The division by zero aborts that transaction, and the state stays aborted until it
            // ends; closing other ends it.
            assertEquals(HHdbSession.StateEnum.ABORT, se.getState(pid2));
        }
    }

    /**
     * Builds a set so name comparisons ignore order and duplicates.
     */
    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
