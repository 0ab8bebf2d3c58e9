/*
 * Tests the wrappers for objects that H2 holds (sequences, synonyms, views, a trigger) and for
 * objects known only through catalog rows (defaults, rules, procedures, functions). For objects H2
 * holds, drop and create are checked against H2's own INFORMATION_SCHEMA. For catalog-only
 * objects, drop must fail at the first statement H2 cannot run, which dropStopsAt checks from the
 * error message. Metadata and create SQL come from the rows Mss.open inserts, and a missing name
 * gives false from exist and null create SQL.
 */
package com.hh.frame.dbobj.sqlserver;

import static com.hh.frame.dbobj.sqlserver.Mss.count;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.dbobj.base.AbsDbObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqlserverObjTest {

    private Connection c;

    @BeforeEach
    void open() throws Exception {
        c = Mss.open("mss3");
    }

    @AfterEach
    void close() throws Exception {
        c.close();
    }

    /** drop() is run up to the statement H2 can't parse: the error must name that statement. */
    private static void dropStopsAt(AbsDbObj obj, String sql) {
        SQLException e = assertThrows(SQLException.class, obj::drop);
        // The message is also passed as the failure text, so a mismatch shows which statement H2
        // actually rejected.
        assertTrue(e.getMessage().contains(sql), e.getMessage());
    }

    @Test
    void defaultObject() throws Exception {
        SqlserverDefault bound = new SqlserverDefault(c, "dbo", "d_zero", true);
        SqlserverDefault unbound = new SqlserverDefault(c, "dbo", "d_unb", true);
        assertTrue(bound.exist());
        assertTrue(unbound.exist());
        // The table-to-column map comes from the sys.all_columns row that binds d_zero to
        // emp.rate.
        assertEquals(singletonMap("emp", "rate"), bound.getProp());
        assertEquals(emptyMap(), unbound.getProp());
        // sp_helptext is not run; DROP DEFAULT is not H2's
        dropStopsAt(unbound, " DROP DEFAULT \"dbo\".\"d_unb\"");
        dropStopsAt(bound, " DROP DEFAULT \"dbo\".\"d_zero\"");
        // The binding is already gone after the failed drop, so the unbinding step runs before
        // DROP DEFAULT is reached.
        assertEquals(emptyMap(), bound.getProp());
        SqlserverDefault nope = new SqlserverDefault(c, "dbo", "nope", true);
        assertFalse(nope.exist());
        assertNull(nope.getCreateSql());
    }

    @Test
    void rule() throws Exception {
        SqlserverRule rule = new SqlserverRule(c, "dbo", "r_pos", true);
        assertTrue(rule.exist());
        assertEquals(singletonMap("emp", "salary"), rule.getProp());
        // sp_helptext is not run; DROP RULE is not H2's
        dropStopsAt(rule, " DROP RULE \"dbo\".\"r_pos\"");
        assertEquals(emptyMap(), rule.getMgProp());
        SqlserverRule nope = new SqlserverRule(c, "dbo", "nope", true);
        assertFalse(nope.exist());
        assertNull(nope.getCreateSql());
    }

    @Test
    void seq() throws Exception {
        SqlserverSeq s1 = new SqlserverSeq(c, "dbo", "s1", true);
        assertTrue(s1.exist());
        Map<String, String> prop = s1.getProp();
        // All five values are joined into one string so a single assert covers s1's sys.sequences
        // row.
        assertEquals("SEQUENCE_OBJECT 1 100 50 3", prop.get("type_desc") + " " + prop.get("start_value") + " "
                + prop.get("maximum_value") + " " + prop.get("cache_size") + " " + prop.get("current_value"));
        // The type name is looked up from s1's type id 127, which the sys.types row maps to
        // bigint.
        assertEquals("bigint", s1.getMgProp().get("typeName"));
        assertEquals("CREATE SEQUENCE \"dbo\".\"s1\"  AS bigint START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 100"
                + " CACHE 50", s1.getCreateSql());
        String h2 = "select * from INFORMATION_SCHEMA.SEQUENCES where sequence_name = ?";
        s1.drop();
        assertEquals(0, count(c, h2, "s1"));
        s1.create();
        // H2 must report the recreated sequence with the same maximum, cache and bigint type as
        // the generated DDL.
        assertEquals(1, count(c, h2 + " and maximum_value = ? and cache = ? and data_type = ?", "s1", 100, 50, "BIGINT"));
        SqlserverSeq nope = new SqlserverSeq(c, "dbo", "nope", true);
        assertFalse(nope.exist());
        assertNull(nope.getCreateSql());
    }

    /** int and decimal types, CYCLE, NO CACHE, CACHE n, and a cache of no given size. */
    @Test
    void seqDdl() throws Exception {
        SqlserverSeq s2 = new SqlserverSeq(c, "dbo", "s2", true);
        String ddl = "CREATE SEQUENCE \"dbo\".\"s2\"  AS decimal(10,0)  START WITH 10 INCREMENT BY 5 MINVALUE 10"
                + " MAXVALUE 1000";
        // s2 is cycling and uncached, which adds " CYCLE  NO CACHE " with this exact spacing.
        assertEquals(ddl + " CYCLE  NO CACHE ", s2.getCreateSql());
        // Since getCreateSql reads the row again, switching to not cycling and cached with a null
        // cache size removes both clauses, leaving the bare DDL.
        Mss.run(c, "update sys.sequences set is_cycling = ?, is_cached = ? where name = ?", 0, 1, "s2");
        assertEquals(ddl, s2.getCreateSql());
        s2.drop();
        s2.create();
        // H2 stores decimal(10,0) as NUMERIC with precision 10, so this confirms the type and
        // increment were kept.
        assertEquals(1, count(c, "select * from INFORMATION_SCHEMA.SEQUENCES where sequence_name = ? and data_type = ?"
                + " and numeric_precision = ? and increment = ?", "s2", "NUMERIC", 10, 5));
    }

    @Test
    void syn() throws Exception {
        SqlserverSyn syn = new SqlserverSyn(c, "dbo", "syn_emp", true);
        assertTrue(syn.exist());
        assertEquals("SYNONYM", syn.getProp().get("type_desc"));
        // The leading space is part of the generated text.
        assertEquals(" CREATE SYNONYM \"dbo\".\"syn_emp\" FOR [dbo].[emp]", syn.getCreateSql());
        String h2 = "select * from INFORMATION_SCHEMA.SYNONYMS where synonym_name = ?";
        syn.drop();
        assertEquals(0, count(c, h2, "syn_emp"));
        syn.create();
        // The recreated synonym resolves to emp and returns its two rows.
        assertEquals(2, count(c, "select * from syn_emp"));
        SqlserverSyn nope = new SqlserverSyn(c, "dbo", "nope", true);
        assertFalse(nope.exist());
        assertNull(nope.getCreateSql());
    }

    @Test
    void view() throws Exception {
        SqlserverView view = new SqlserverView(c, "dbo", "v_one", true);
        assertTrue(view.exist());
        assertEquals("v_one", view.getProp().get("TABLE_NAME"));
        // v_one has no sys.sql_modules row; the expected text is H2's formatted form of the view
        // query.
        assertEquals("SELECT\n    1 AS \"a\"", view.getCreateSql());
        assertEquals("NONE NO", view.getMgProp().get("CHECK_OPTION") + " " + view.getMgProp().get("IS_UPDATABLE"));
        view.drop();
        assertFalse(view.exist());
        assertFalse(new SqlserverView(c, "dbo", "nope", true).exist());
    }

    @Test
    void proc() throws Exception {
        SqlserverProc p = new SqlserverProc(c, "dbo", "p_one", true);
        assertTrue(p.exist());
        assertEquals("SQL_STORED_PROCEDURE", p.getProp().get("type_desc"));
        // The text is s1-style catalog data: p_one's definition from sys.sql_modules, returned
        // unchanged.
        assertEquals("CREATE PROCEDURE p_one AS SELECT 1", p.getCreateSql());
        // DROP PROCEDURE is not H2's
        dropStopsAt(p, "drop procedure [dbo].[p_one]");
        SqlserverProc nope = new SqlserverProc(c, "dbo", "nope", true);
        assertFalse(nope.exist());
        assertNull(nope.getCreateSql());
    }

    @Test
    void fun() throws Exception {
        SqlserverFun f = new SqlserverFun(c, "dbo", "f_two", true);
        assertTrue(f.exist());
        assertEquals("FN", f.getProp().get("type"));
        assertEquals("CREATE FUNCTION f_two() RETURNS INT AS BEGIN RETURN 2 END", f.getCreateSql());
        // DROP FUNCTION is not H2's
        dropStopsAt(f, "drop function [dbo].[f_two]");
        SqlserverFun nope = new SqlserverFun(c, "dbo", "nope", true);
        assertFalse(nope.exist());
        assertNull(nope.getCreateSql());
    }

    @Test
    void trigger() throws Exception {
        SqlserverTrigger tr = new SqlserverTrigger(c, "dbo", "tr_emp", true);
        assertTrue(tr.exist());
        assertEquals("SQL_TRIGGER", tr.getProp().get("type_desc"));
        assertEquals("CREATE TRIGGER tr_emp ON emp AFTER INSERT AS SELECT 1", tr.getCreateSql());
        // tr_emp is a real H2 trigger, so unlike the procedure and function, its drop succeeds.
        tr.drop();
        assertEquals(0, count(c, "select * from INFORMATION_SCHEMA.TRIGGERS where trigger_name = ?", "tr_emp"));
        SqlserverTrigger nope = new SqlserverTrigger(c, "dbo", "nope", true);
        assertFalse(nope.exist());
        assertNull(nope.getCreateSql());
    }
}
