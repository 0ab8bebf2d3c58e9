/*
 * Tests HHdbSeq and HHdbMgSeq against the 9.6 server, using a schema that setUp fills. It holds
 * one sequence with every option set and a comment, plus a serial column whose sequence is owned
 * by that column. The test reads properties and the SeqBean, compares both DDL forms to exact
 * text, and drops and rebuilds each sequence by running its own DDL.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.bean.SeqBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sequences read their own columns, which PostgreSQL dropped in 10: they run on 9.6. */
class HHdbSeqTest {

    private static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        conn = TestDb.postgres96();
        // The search_path set here makes s_a and t land in t_hh2_q. The table t in t_hh2_q2 has
        // the same name but another column, so the owner lookup must stay in the right schema.
        run("drop schema if exists t_hh2_q cascade", "drop schema if exists t_hh2_q2 cascade",
                "create schema t_hh2_q", "set search_path = t_hh2_q",
                "create sequence s_a increment 2 minvalue 1 maxvalue 100 start 5 cache 3 cycle",
                "comment on sequence s_a is 'sa''s c'", "create schema t_hh2_q2",
                "create table t_hh2_q2.t (other int)", "create table t (id serial)"); // same name, other column
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Guards against setUp having failed before a connection was made.
        if (conn != null) {
            run("drop schema t_hh2_q cascade", "drop schema t_hh2_q2 cascade");
            conn.close();
        }
    }

    private static void run(String... sqls) throws Exception {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    @Test
    void sequences() throws Exception {
        HHdbSeq s = new HHdbSeq(conn, "t_hh2_q", "s_a", false, "pg");
        Map<String, String> prop = s.getProp();
        assertEquals("s_a", prop.get("序列名称"));
        // The current value shows the start, 5, as nextval has not been called.
        assertEquals("5", prop.get("现值"));
        assertEquals("t", prop.get("是否循环"));
        SeqBean b = s.getSeqBean();
        // Arrays.equals compares boxed types too: start, min and max are Long, increment and cache
        // Integer, cycle Boolean.
        assertEquals(Arrays.asList(5L, 2, 1L, 100L, 3, true),
                Arrays.asList(b.getStart(), b.getIncrement(), b.getMin(), b.getMax(), b.getCache(), b.isCycle()));
        assertEquals("postgres", s.getOwner());
        assertEquals("sa's c", s.getComment());
        // Shared by both DDL forms, which differ only in naming, owner and the commented DROP
        // line.
        String body = " INCREMENT 2\n MINVALUE 1\n MAXVALUE 100\n START 5\n CACHE 3\n CYCLE;\n\n";
        String ddl = s.getCreateSql();
        assertEquals("-- DROP SEQUENCE s_a;\n\nCREATE SEQUENCE \"t_hh2_q\".\"s_a\"\n" + body
                + " ALTER TABLE \"t_hh2_q\".\"s_a\" \n OWNER TO  postgres;\n\n"
                + " COMMENT ON SEQUENCE \"t_hh2_q\".\"s_a\"  \nIS 'sa''s c';\n", ddl);
        // Dropped and replayed so the checks below run on the re-created sequence.
        s.drop();
        assertFalse(s.exist());
        run(ddl);
        assertEquals("sa's c", s.getComment());
        assertTrue(s.getSeqBean().isCycle());
        // s_a is owned by no column, so the map is empty rather than null.
        assertEquals(Collections.emptyMap(), s.getSeqTnameandCname());
        // The serial column's sequence reports t.id, the table in t_hh2_q, not the same-named
        // table in t_hh2_q2.
        Map<String, String> owner = new HHdbSeq(conn, "t_hh2_q", "t_id_seq", false, "pg").getSeqTnameandCname();
        assertEquals("t.id", owner.get("table_name") + "." + owner.get("column_name"));
        HHdbMgSeq mg = new HHdbMgSeq(conn, "t_hh2_q", "s_a", false, "pg");
        ddl = mg.getCreateSql();
        // The Mg form omits the owner and the commented DROP line but keeps the comment.
        assertEquals("CREATE SEQUENCE \"s_a\"\n" + body + " COMMENT ON SEQUENCE \"s_a\"  \nIS 'sa''s c';\n", ddl);
        mg.drop();
        assertFalse(mg.exist());
        run(ddl);
        assertTrue(mg.exist());
        // An unknown sequence name gives exist() false.
        assertFalse(new HHdbSeq(conn, "t_hh2_q", "s_none", false, "pg").exist());
    }
}
