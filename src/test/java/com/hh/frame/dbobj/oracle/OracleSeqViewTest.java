/*
 * Tests the sequence, view, synonym, database link and job wrappers on H2 in Oracle mode, loaded
 * with stubs/oracle.sql. setUp creates a real T1 with two rows and registers the user_objects rows
 * with their statuses. Each test inserts its own dictionary rows, then checks the properties and
 * the generated DDL. Where H2 supports it, the test also creates and drops the real object. A
 * missing name gives an empty property map and null DDL.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.dbobj.TestDb;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;

import static com.hh.frame.dbobj.oracle.OracleDict.real;
import static com.hh.frame.dbobj.oracle.OracleDict.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OracleSeq, OracleView, OracleSyn, OracleDbLink, OracleJob over the stand-in dictionary. */
class OracleSeqViewTest {

    private static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        conn = TestDb.h2("jdbc:h2:mem:ora2a;MODE=Oracle", "stubs/oracle.sql");
        // T1 is the real table that the views and synonym SY1 are built on.
        try (Statement st = conn.createStatement()) {
            st.execute("create table T1 (id int)");
            st.execute("insert into T1 values (1), (2)");
        }
        // Each entry is name, type and status. S2 and the second link have no entry, yet their DDL
        // is still asserted later.
        String[][] objects = {{"S1", "SEQUENCE", "VALID"}, {"V1", "VIEW", "VALID"}, {"V2", "VIEW", "INVALID"},
                {"SY1", "SYNONYM", "VALID"}, {"SY2", "SYNONYM", "INVALID"}, {"L1", "DATABASE LINK", "VALID"}};
        for (String[] o : objects) {
            insert(conn, "user_objects", (Object[]) o);
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        conn.close();
    }

    @Test
    void seq() throws Exception {
        // From the expected DDL, the values are name, min 1, max 1000, increment 1, cycle N, order
        // Y, cache 20 and last number 41. The last number becomes "start with 41".
        insert(conn, "user_sequences", "S1", 1, 1000, 1, "N", "Y", 20, 41);
        // The max value has 28 digits, more than a long can hold, so it is given as a BigDecimal.
        // Cache 0 gives nocache, cycle Y gives cycle, and order N gives noorder.
        insert(conn, "user_sequences", "S2", 1, new BigDecimal("9999999999999999999999999999"), 2, "Y", "N", 0, 7);
        OracleSeq s1 = new OracleSeq(conn, "s1", false);
        // The property map holds only STATUS from user_objects.
        assertEquals(Collections.singletonMap("STATUS", "VALID"), s1.getProp());
        assertTrue(s1.exist());
        String ddl = "create sequence \"S1\" minvalue 1 maxvalue 1000 start with 41 increment by 1 cache 20 nocycle  order";
        assertEquals(ddl, s1.getCreateSql());
        assertEquals("create sequence \"S2\" minvalue 1 maxvalue 9999999999999999999999999999 start with 7"
                + " increment by 2 nocache  cycle noorder ", new OracleSeq(conn, "S2", true).getCreateSql());

        // The real sequence's first nextval is 41, which confirms that "start with" uses the
        // stored last number.
        s1.create();
        assertTrue(real(conn, "sequences", "sequence_name", "S1"));
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select S1.nextval from dual")) {
            assertTrue(rs.next());
            assertEquals(41, rs.getInt(1));
        }
        s1.drop();
        assertFalse(real(conn, "sequences", "sequence_name", "S1"));

        OracleSeq none = new OracleSeq(conn, "s9", false);
        assertFalse(none.exist());
        assertTrue(none.getProp().isEmpty());
        // A missing sequence gives null DDL, where the missing stored code in the other test class
        // gives "".
        assertNull(none.getCreateSql());
    }

    @Test
    void view() throws Exception {
        // Row values are name and query text. The DDL is "create or replace force view", then the
        // quoted name, then "as" and the text.
        insert(conn, "user_views", "V1", "select id from T1");
        insert(conn, "user_views", "V2", "select id * 2 as d from T1 where id > 1");
        OracleView v1 = new OracleView(conn, "v1", false);
        OracleView v2 = new OracleView(conn, "V2", true);
        assertTrue(v1.exist());
        assertEquals("VALID", v1.getProp().get("STATUS"));
        assertEquals("INVALID", v2.getProp().get("STATUS"));
        assertEquals("create or replace force view \"V1\" as select id from T1", v1.getCreateSql());
        assertEquals("create or replace force view \"V2\" as select id * 2 as d from T1 where id > 1", v2.getCreateSql());

        // V2's query reads T1, so create succeeds only because setUp made T1.
        v2.create();
        assertTrue(real(conn, "views", "table_name", "V2"));
        v2.drop();
        assertFalse(real(conn, "views", "table_name", "V2"));

        OracleView none = new OracleView(conn, "v9", false);
        assertFalse(none.exist());
        assertTrue(none.getProp().isEmpty());
        assertNull(none.getCreateSql());
    }

    @Test
    void syn() throws Exception {
        // Row values are name, table owner, table name and link. SY1's owner SA and null link give
        // just "for T1".
        insert(conn, "user_synonyms", "SY1", "SA", "T1", null);
        // Here the owner and the link are both kept, so the target is written as owner.table@link.
        insert(conn, "user_synonyms", "SY2", "SCOTT", "EMP", "REMOTE");
        OracleSyn sy1 = new OracleSyn(conn, "sy1", false);
        OracleSyn sy2 = new OracleSyn(conn, "sy2", false);
        assertTrue(sy2.exist());
        assertEquals("VALID", sy1.getProp().get("STATUS"));
        assertEquals("INVALID", sy2.getProp().get("STATUS"));
        assertEquals("create or replace synonym \"SY1\" for T1", sy1.getCreateSql());
        assertEquals("create or replace synonym \"SY2\" for SCOTT.EMP@REMOTE", sy2.getCreateSql());

        // The real synonym points at T1, so H2 accepts it.
        sy1.create();
        assertTrue(real(conn, "synonyms", "synonym_name", "SY1"));
        sy1.drop();
        assertFalse(real(conn, "synonyms", "synonym_name", "SY1"));

        OracleSyn none = new OracleSyn(conn, "sy9", false);
        assertFalse(none.exist());
        assertTrue(none.getProp().isEmpty());
        assertNull(none.getCreateSql());
    }

    @Test
    void dbLink() throws Exception {
        insert(conn, "user_db_links", "L1", "SCOTT", "orcl");
        // A dotted link name is upper-cased and quoted as one identifier. In both links, the
        // identified-by part of the DDL is fixed and not read from the row.
        insert(conn, "user_db_links", "L2.EXAMPLE.COM", "HR", "db2:1521/hr");
        OracleDbLink l1 = new OracleDbLink(conn, "l1", false);
        assertTrue(l1.exist());
        assertEquals("VALID", l1.getProp().get("STATUS"));
        assertEquals("create database link \"L1\" connect to SCOTT identified by abc using 'orcl'", l1.getCreateSql());
        assertEquals("create database link \"L2.EXAMPLE.COM\" connect to HR identified by abc using 'db2:1521/hr'",
                new OracleDbLink(conn, "l2.example.com", false).getCreateSql());

        OracleDbLink none = new OracleDbLink(conn, "l9", false);
        assertFalse(none.exist());
        assertTrue(none.getProp().isEmpty());
        assertNull(none.getCreateSql());
    }

    @Test
    void job() throws Exception {
        // Row values are job number, last date, next date, broken, what and interval. The job is
        // looked up by its number as text.
        insert(conn, "user_jobs", 1, Timestamp.valueOf("2024-05-01 10:00:00"), Timestamp.valueOf("2024-05-02 10:00:00"),
                "N", "log_it('a');", "sysdate + 1");
        insert(conn, "user_jobs", 2, null, Timestamp.valueOf("2024-06-01 00:30:00"), "Y", "purge;",
                "trunc(sysdate, 'MI') + 1");
        OracleJob j1 = new OracleJob(conn, "1", false);
        assertTrue(j1.exist());
        // Comparing toString also checks the key order: LAST_DATE, NEXT_DATE, BROKEN.
        assertEquals("{LAST_DATE=2024-05-01 10:00:00, NEXT_DATE=2024-05-02 10:00:00, BROKEN=N}", j1.getProp().toString());
        // The DDL is a DBMS_JOB.SUBMIT block. WHAT and INTERVAL are quoted with inner single
        // quotes doubled, and NEXT_DATE is converted with to_date.
        assertEquals("DECLARE\n\tjob number;\nBEGIN\n\tDBMS_JOB.SUBMIT(JOB => job,\n\t\tWHAT => 'log_it(''a'');',\n"
                + "\t\tNEXT_DATE => to_date('2024-05-02 10:00:00', 'yyyy-mm-dd hh24:mi:ss'),\n"
                + "\t\tINTERVAL => 'sysdate + 1');\n\tCOMMIT;\nEND;", j1.getCreateSql());
        OracleJob j2 = new OracleJob(conn, "2", false);
        assertEquals("Y", j2.getProp().get("BROKEN"));
        // Job 2 has a null last date, and its interval's quotes around MI come out doubled.
        assertTrue(j2.getCreateSql().contains("\t\tWHAT => 'purge;',\n\t\tNEXT_DATE => to_date('2024-06-01 00:30:00', "
                + "'yyyy-mm-dd hh24:mi:ss'),\n\t\tINTERVAL => 'trunc(sysdate, ''MI'') + 1');\n"));

        OracleJob none = new OracleJob(conn, "9", false);
        assertFalse(none.exist());
        assertTrue(none.getProp().isEmpty());
        assertNull(none.getCreateSql());
    }
}
