/*
 * Checks the db2 object classes against an in-memory H2 database in DB2 mode, where each object
 * exists twice: as a real H2 object in schema DB2T, and as rows in the SYSCAT and SYSIBM tables
 * that stubs/db2.sql defines. Reads such as exist, name sets, props and generated DDL are expected
 * to follow those catalog rows, while drop and create are checked against H2's own
 * INFORMATION_SCHEMA. All tests share one connection, which setUp opens and tearDown closes, so
 * most tests that drop a real object recreate it. Catalog rows are inserted by position, so each
 * argument list follows its table's column order.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.bean.SeqBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

/** Every job of package db2 on H2 (MODE=DB2) holding the stand-in catalog of stubs/db2.sql. */
class DB2JobTest {

    /**
     * Passed in lower case with isCaseSensitive false; the expected DDL shows "DB2T", so the
     * classes fold names to upper case in that mode.
     */
    static final String S = "db2t";
    /**
     * The in-memory database lives only while this connection is open, so every test sees the
     * changes made by earlier ones.
     */
    static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        // NON_KEYWORDS=DEFAULT lets DEFAULT be used as an ordinary identifier in SQL run on this
        // database.
        conn = TestDb.h2("jdbc:h2:mem:db2t1;MODE=DB2;NON_KEYWORDS=DEFAULT", "stubs/db2.sql");
        // The real objects are created first, in schema DB2T; set schema makes the unqualified
        // names below resolve there. The trigger needs an existing Java class, hence NoopTrigger.
        run("create schema DB2T", "set schema DB2T",
                "create table DEPT (ID INTEGER NOT NULL, NAME VARCHAR(20) DEFAULT 'x' NOT NULL, BUDGET DECIMAL(10,0),"
                        + " constraint PK_DEPT primary key (ID), constraint UK_DEPT unique (NAME), constraint CK_DEPT check (BUDGET > 0))",
                "create table EMP (ID INTEGER NOT NULL, DEPT_ID INTEGER, constraint PK_EMP primary key (ID),"
                        + " constraint FK_EMP foreign key (DEPT_ID) references DEPT (ID) on delete set null)",
                "create table TMP (ID INTEGER NOT NULL, NOTE VARCHAR(10) DEFAULT 'x', AMT DECIMAL(10,0))",
                "create unique index IX_DEPT on DEPT (BUDGET)", "create index IX_EMP on EMP (DEPT_ID desc, ID)",
                "create sequence SQ1", "create view V_EMP as select ID from EMP",
                "create trigger TR1 before insert on DEPT for each row call '" + TestDb.NoopTrigger.class.getName() + "'",
                "insert into DEPT values (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)");
        // Each table gets a row in both system tables; only DEPT gets a remark, which the table
        // and comment tests read back as "departments".
        for (String t : new String[]{"DEPT", "EMP", "TMP"}) {
            ins("SYSIBM.SYSTABLES", "DB2T", t, "T");
            ins("SYSCAT.TABLES", "DB2T", t, "DB2INST1", "U", "T", t.equals("DEPT") ? "departments" : null);
        }
        // V_EMP is registered with type "V" rather than "T", and the session test expects
        // getMgTableNames to leave it out.
        ins("SYSIBM.SYSTABLES", "DB2T", "V_EMP", "V");
        // The arguments are table, column, column number from 0, type, length, scale, default,
        // nulls and code page; the column number fixes the ID, NAME, BUDGET order the table test
        // expects.
        col("DEPT", "ID", 0, "INTEGER", 4, 0, null, "N", 0, null);
        col("DEPT", "NAME", 1, "VARCHAR", 20, 0, "'x'", "N", 1208, "dept name");
        col("DEPT", "BUDGET", 2, "DECIMAL", 10, 0, null, "Y", 0, null);
        col("EMP", "ID", 0, "INTEGER", 4, 0, null, "N", 0, null);
        col("EMP", "DEPT_ID", 1, "INTEGER", 4, 0, null, "Y", 0, null);
        col("TMP", "ID", 0, "INTEGER", 4, 0, null, "N", 0, null);
        col("TMP", "NOTE", 1, "VARCHAR", 10, 0, "'x'", "Y", 1208, null);
        col("TMP", "AMT", 2, "DECIMAL", 10, 0, null, "Y", 0, null);
        // CK_NAME exists only here, not in H2, and is marked not enforced, which the ck test
        // expects as NOT ENFORCED in its DDL.
        cons("DEPT", "PK_DEPT", "P", "Y", null, "ID");
        cons("DEPT", "UK_DEPT", "U", "Y", null, "NAME");
        cons("DEPT", "CK_DEPT", "K", "Y", "budget above 0");
        cons("DEPT", "CK_NAME", "K", "N", null);
        cons("EMP", "PK_EMP", "P", "Y", null, "ID");
        cons("EMP", "FK_EMP", "F", "Y", null, "DEPT_ID");
        // CK_NAME's text carries the schema prefix "DB2T.", which getCheckRule is expected to
        // remove and getCreateSql to keep.
        ins("SYSCAT.CHECKS", "DB2T", "DEPT", "CK_DEPT", "BUDGET > 0");
        ins("SYSCAT.CHECKS", "DB2T", "DEPT", "CK_NAME", "DB2T.F(NAME) <> 'z'");
        // The last two values are the delete and update rules; fkRuleWords shows that A, R, C and
        // N become NO ACTION, RESTRICT, CASCADE and SET NULL.
        ins("SYSCAT.REFERENCES", "DB2T", "EMP", "FK_EMP", "DB2INST1", "PK_DEPT", "DB2T", "DEPT", "N", "A");
        // The UK_DEPT row differs from IX_DEPT in having SYSIBM as creator, and
        // dept.getIndexNameSet() is expected to hold IX_DEPT alone.
        ins("SYSCAT.INDEXES", "DB2T", "IX_DEPT", "DEPT", "DB2INST1", "U", "REG", null, 1);
        ins("SYSCAT.INDEXES", "DB2T", "UK_DEPT", "DEPT", "SYSIBM", "U", "REG", null, 1);
        ins("SYSCAT.INDEXES", "DB2T", "IX_EMP", "EMP", "DB2INST1", "D", "REG", "by dept", -1);
        // Order letter A adds nothing to the column, D adds DESC, and I (see the index test) moves
        // the column into an include list.
        ins("SYSCAT.INDEXCOLUSE", "DB2T", "IX_DEPT", "BUDGET", 1, "A");
        ins("SYSCAT.INDEXCOLUSE", "DB2T", "IX_EMP", "DEPT_ID", 1, "D");
        ins("SYSCAT.INDEXCOLUSE", "DB2T", "IX_EMP", "ID", 2, "A");
        // For SQ2 the values read back as start 100, increment -5, minimum -1000, maximum 1000,
        // cycle Y, cache 0; the ninth value is NEXTCACHEFIRSTVALUE, "21" for SQ1. SQ2 has no H2
        // sequence.
        ins("SYSCAT.SEQUENCES", "DB2T", "SQ1", "S", "DB2INST1", 1, 1, 1, 2147483647, 21, "N", 20, "first");
        ins("SYSCAT.SEQUENCES", "DB2T", "SQ2", "S", "DB2INST1", 100, -5, -1000, 1000, 100, "Y", 0, null);
        // The text is returned verbatim by getCreateSql, schema prefix included; P2 is the invalid
        // one with no remark.
        ins("SYSCAT.PROCEDURES", "DB2T", "P1", "Y", "SQL", "adds", "CREATE PROCEDURE DB2T.P1 () BEGIN END");
        ins("SYSCAT.PROCEDURES", "DB2T", "P2", "N", "SQL", null, "CREATE PROCEDURE DB2T.P2 () BEGIN END");
        // Unlike procedure text, this trigger text is expected back without "DB2T." prefixes; TR2
        // has no text, so its getCreateSql is null.
        ins("SYSCAT.TRIGGERS", "DB2T", "TR1", "DB2INST1", "DB2T", "DEPT", "Y", null,
                "CREATE TRIGGER DB2T.TR1 BEFORE INSERT ON DB2T.DEPT FOR EACH ROW CALL '" + TestDb.NoopTrigger.class.getName() + "'");
        ins("SYSCAT.TRIGGERS", "DB2T", "TR2", "DB2INST1", "DB2T", "EMP", "N", null, null);
        // V2 exists only as this row, with no text, so its DDL is expected to be null while it
        // still appears among the session's view names.
        ins("SYSCAT.VIEWS", "DB2T", "V_EMP", "DB2INST1", "N", "Y", "Y", "CREATE VIEW DB2T.V_EMP AS SELECT ID FROM DB2T.EMP");
        ins("SYSCAT.VIEWS", "DB2T", "V2", "DB2INST1", "N", "Y", "Y", null);
    }

    @AfterAll
    static void tearDown() throws Exception {
        conn.close();
    }

    /**
     * Statements run in the given order on one Statement; the first failure throws and skips the
     * rest.
     */
    static void run(String... sqls) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** Runs sql with the values as parameters. */
    static boolean exec(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            if (!ps.execute()) {
                return false;
            }
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next();
            }
        }
    }

    /**
     * Builds one "?" per value, e.g. three values give "values (?,?,?)", so the count and order
     * must match the target table's columns.
     */
    static void ins(String table, Object... values) throws SQLException {
        exec("insert into " + table + " values (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    /**
     * The four trailing values mark the column as not identity and not a row-change timestamp,
     * with no generation letter and no text; the type-branch test sets them otherwise through ins.
     */
    static void col(String tab, String name, int no, String type, int len, int scale, String def, String nulls,
                    int codepage, String remarks) throws SQLException {
        ins("SYSCAT.COLUMNS", "DB2T", tab, name, no, type, len, scale, def, nulls, codepage, remarks, "N", "N", " ", null);
    }

    /**
     * Key columns get 1-based positions in KEYCOLUSE; a check constraint passes none and so gets
     * no KEYCOLUSE rows.
     */
    static void cons(String tab, String name, String type, String enforced, String remarks, String... cols) throws SQLException {
        ins("SYSCAT.TABCONST", "DB2T", tab, name, "DB2INST1", type, enforced, "Y", remarks);
        for (int i = 0; i < cols.length; i++) {
            ins("SYSCAT.KEYCOLUSE", "DB2T", tab, name, cols[i], i + 1);
        }
    }

    /** Whether H2 itself holds the object, e.g. h2("TRIGGERS", "TRIGGER", "TR1"). */
    static boolean h2(String view, String kind, String name) throws SQLException {
        return exec("select 1 from INFORMATION_SCHEMA." + view + " where " + kind + "_NAME=?", name);
    }

    /**
     * Sets make the name comparisons independent of order.
     */
    static Set<String> set(String... names) {
        return new HashSet<String>(asList(names));
    }

    @Test
    void table() throws Exception {
        DB2Table dept = new DB2Table(conn, S, "dept", false);
        DB2Table emp = new DB2Table(conn, S, "emp", false);
        assertTrue(dept.exist());
        assertFalse(new DB2Table(conn, S, "nope", false).exist());
        assertEquals("departments", dept.getComment());
        assertEquals("DB2INST1", dept.getProp().get("OWNER"));
        assertEquals("U", dept.getMgProp().get("OWNERTYPE"));
        assertEquals(asList("ID", "NAME", "BUDGET"), dept.getColumnNameList());
        // CK_NAME exists only in SYSCAT.TABCONST, so its presence shows the names come from the
        // catalog.
        assertEquals(set("PK_DEPT", "UK_DEPT", "CK_DEPT", "CK_NAME"), dept.getConsNameSet());
        assertEquals("PK_DEPT", dept.getPkName());
        // TMP has no primary key row, so the expected result is null rather than an exception.
        assertNull(new DB2Table(conn, S, "tmp", false).getPkName());
        assertEquals(set("UK_DEPT"), dept.getUkNameSet());
        assertEquals(set("CK_DEPT", "CK_NAME"), dept.getCkNameSet());
        assertEquals(set("FK_EMP"), emp.getFkNameSet());
        assertEquals(set("IX_DEPT"), dept.getIndexNameSet());
        // Counts the real rows of DEPT in H2: the three inserted in setUp.
        assertEquals(3, dept.countLineNum());
        // With arguments 1, 1 the result is expected to be a header row, with an added R column,
        // followed by one row: ID 2, whose R is 2.
        assertEquals(asList(asList("ID", "NAME", "BUDGET", "R"), asList("2", "b", "20", "2")), dept.selectRowStr(1, 1));
        assertEquals(4, dept.selectRow().size());

        DB2Table tmp = new DB2Table(conn, S, "tmp", false);
        String ddl = tmp.getCreateSql();
        // The expected text pins every space, tab and newline of the generated DDL. TMP has no
        // keys and no references, so it can be dropped and rebuilt.
        assertEquals("create table TMP ( \n\tID INTEGER ,\n\tNOTE VARCHAR(10)  default 'x',\n\tAMT DECIMAL(10,0) \n)", ddl);
        // Drop then create is a round trip: the catalog rows stay, so create can rebuild TMP from
        // them.
        tmp.drop();
        assertFalse(h2("TABLES", "TABLE", "TMP"));
        tmp.create();
        assertTrue(h2("TABLES", "TABLE", "TMP"));
    }

    @Test
    void column() throws Exception {
        DB2Column name = new DB2Column(conn, S, "dept", "name", false);
        assertTrue(name.exist());
        assertFalse(new DB2Column(conn, S, "dept", "nope", false).exist());
        assertFalse(name.isNull());
        // Catalog values come back as strings, so the code page is "1208", not a number.
        assertEquals("1208", name.getProp().get("CODEPAGE"));
        assertEquals(3, name.getAllProp().size());
        // The type and its length are split: "VARCHAR" in type and "(20)" in define.
        ColDefineBean bean = name.getBean();
        assertEquals(asList("NAME", "VARCHAR", "(20)", "'x'", "dept name"),
                asList(bean.getName(), bean.getType(), bean.getDefine(), bean.getDefValue(), bean.getComment()));
        assertEquals(set("UK_DEPT"), name.getConsNameSet());
        assertEquals(set("PK_DEPT"), new DB2Column(conn, S, "dept", "id", false).getConsNameSet());
        // NULLS "N" adds "not null" and the name is quoted.
        assertEquals("\"NAME\" VARCHAR(20) default 'x' not null", name.getCreateSql());
        assertEquals("\"ID\" INTEGER not null", new DB2Column(conn, S, "dept", "id", false).getCreateSql());

        // NOTE has no constraints, so it can be dropped and added again.
        DB2Column note = new DB2Column(conn, S, "tmp", "note", false);
        assertEquals(set(), note.getConsNameSet());
        String clause = note.getCreateSql();
        assertEquals("\"NOTE\" VARCHAR(10) default 'x'", clause);
        note.drop();
        String has = "select 1 from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='TMP' and COLUMN_NAME=?";
        assertFalse(exec(has, "NOTE"));
        // Re-adding the column with the generated clause shows it is valid DDL and restores TMP
        // for the other tests.
        run("alter table \"DB2T\".\"TMP\" add column " + clause);
        assertTrue(exec(has, "NOTE"));
    }

    @Test
    void comment() throws Exception {
        DB2Comment comment = new DB2Comment(conn, S, false);
        assertEquals("departments", comment.getTabComment("dept"));
        assertEquals("dept name", comment.getColComment("dept", "name"));
        assertNull(comment.getColComment("dept", "nope"));
        // A header row comes first, then one row per column in column-number order, with null kept
        // where there is no remark.
        assertEquals(asList(asList("COLNAME", "REMARKS"), asList("ID", null), asList("NAME", "dept name"), asList("BUDGET", null)),
                comment.getColComment("dept"));
        // The single quote in the comment is doubled, so "it's" becomes 'it''s'.
        assertEquals("comment on table \"DB2T\".\"EMP\" is 'it''s'", comment.getCreateSql("emp", "it's"));
        assertEquals("comment on column \"DB2T\".\"EMP\".\"ID\" is 'key'", comment.getCreateSql("emp", "id", "key"));
        // These write into H2 itself, so the checks read INFORMATION_SCHEMA rather than the
        // catalog rows.
        comment.addTabComment("emp", "staff");
        comment.addColComment("emp", "id", "key");
        assertTrue(exec("select 1 from INFORMATION_SCHEMA.TABLES where TABLE_NAME='EMP' and REMARKS=?", "staff"));
        assertTrue(exec("select 1 from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='EMP' and COLUMN_NAME='ID' and REMARKS=?", "key"));
        comment.dropTabComment("emp");
        comment.dropColComment("emp", "id");
        assertTrue(exec("select 1 from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='EMP' and COLUMN_NAME='ID' and REMARKS is null"));
    }

    @Test
    void pk() throws Exception {
        DB2Pk dept = new DB2Pk(conn, S, "dept", "pk_dept", false);
        DB2Pk emp = new DB2Pk(conn, S, "emp", "pk_emp", false);
        assertTrue(dept.exist());
        assertFalse(new DB2Pk(conn, S, "emp", "nope", false).exist());
        assertEquals("P", dept.getProp().get("TYPE"));
        assertEquals("Y", dept.getMgProp().get("ENFORCED"));
        assertEquals(asList("ID"), emp.getColumnNameList());
        // PK_DEPT is referenced by FK_EMP in SYSCAT.REFERENCES; no row references PK_EMP.
        assertTrue(dept.beRef());
        assertFalse(emp.beRef());
        // Each entry is a map keyed by catalog column names, such as CONSTNAME.
        assertEquals("FK_EMP", dept.getBeRefMap().get(0).get("CONSTNAME"));
        String ddl = emp.getCreateSql();
        assertEquals("ALTER TABLE \"DB2T\".\"EMP\" ADD CONSTRAINT \"PK_EMP\" PRIMARY KEY(\"ID\") ", ddl);
        // PK_EMP can be dropped in H2 because the real foreign key points at DEPT, not EMP.
        emp.drop();
        assertFalse(h2("TABLE_CONSTRAINTS", "CONSTRAINT", "PK_EMP"));
        emp.create();
        assertTrue(h2("TABLE_CONSTRAINTS", "CONSTRAINT", "PK_EMP"));
    }

    @Test
    void uk() throws Exception {
        DB2Uk uk = new DB2Uk(conn, S, "dept", "uk_dept", false);
        assertTrue(uk.exist());
        assertFalse(new DB2Uk(conn, S, "dept", "nope", false).exist());
        assertEquals("U", uk.getProp().get("TYPE"));
        assertEquals(asList("NAME"), uk.getColumnNameList());
        assertEquals("ALTER TABLE \"DB2T\".\"DEPT\" ADD CONSTRAINT \"UK_DEPT\" UNIQUE(\"NAME\") ", uk.getCreateSql());
        uk.drop();
        assertFalse(h2("TABLE_CONSTRAINTS", "CONSTRAINT", "UK_DEPT"));
        uk.create();
        assertTrue(h2("TABLE_CONSTRAINTS", "CONSTRAINT", "UK_DEPT"));
    }

    @Test
    void fk() throws Exception {
        DB2Fk fk = new DB2Fk(conn, S, "emp", "fk_emp", false);
        assertTrue(fk.exist());
        assertFalse(new DB2Fk(conn, S, "emp", "nope", false).exist());
        // The referenced table and constraint come from SYSCAT.REFERENCES; the referenced columns
        // come from the KEYCOLUSE rows of that constraint.
        assertEquals("DEPT", fk.getRefTabName());
        assertEquals("PK_DEPT", fk.getRefConName());
        assertEquals(set("ID"), fk.getRefColNameSet());
        assertEquals(asList("DEPT_ID"), fk.getColumnNameList());
        assertEquals("N", fk.getMgProp().get("DELETERULE"));
        assertEquals("ALTER TABLE \"DB2T\".\"EMP\" ADD CONSTRAINT \"FK_EMP\" FOREIGN KEY(\"DEPT_ID\") REFERENCES \"DB2T\".\"DEPT\"(\"ID\")"
                + " ON DELETE SET NULL ON UPDATE NO ACTION ENFORCED ENABLE QUERY OPTIMIZATION", fk.getCreateSql());
        fk.drop();
        assertFalse(h2("TABLE_CONSTRAINTS", "CONSTRAINT", "FK_EMP"));

        // FK_EMP of EMP3 refers to DEPT of schema DB2TP, whose PK_DEPT is also the name of a key on DEPT2 there.
        ins("SYSCAT.TABCONST", "DB2T", "EMP3", "FK_EMP", "DB2INST1", "F", "Y", "Y", null);
        ins("SYSCAT.REFERENCES", "DB2T", "EMP3", "FK_EMP", "DB2INST1", "PK_DEPT", "DB2TP", "DEPT", "A", "A");
        ins("SYSCAT.KEYCOLUSE", "DB2TP", "DEPT", "PK_DEPT", "CODE", 1);
        ins("SYSCAT.KEYCOLUSE", "DB2TP", "DEPT2", "PK_DEPT", "X", 1);
        DB2Fk other = new DB2Fk(conn, S, "emp3", "fk_emp", false);
        // CODE, not X, is expected, so the lookup of referenced columns matches the referenced
        // schema and table as well as the constraint name.
        assertEquals(set("CODE"), other.getRefColNameSet());
        assertEquals("A", other.getMgProp().get("DELETERULE"));
        assertTrue(other.getCreateSql().contains(" REFERENCES \"DB2TP\".\"DEPT\"(\"CODE\") ON DELETE NO ACTION "));
    }

    @Test
    void ck() throws Exception {
        DB2Ck ck = new DB2Ck(conn, S, "dept", "ck_dept", false);
        DB2Ck name = new DB2Ck(conn, S, "dept", "ck_name", false);
        assertTrue(ck.exist());
        assertFalse(new DB2Ck(conn, S, "dept", "nope", false).exist());
        assertEquals("BUDGET > 0", ck.getCheckRule());
        // The "DB2T." prefix is removed from the rule here but kept in getCreateSql below.
        assertEquals("F(NAME) <> 'z'", name.getCheckRule());
        assertEquals("Y", ck.getEnforced());
        assertEquals("budget above 0", ck.getMgProp().get("REMARKS"));
        // A remark adds a COMMENT ON CONSTRAINT statement after a ";"; CK_NAME has no remark and
        // so gets none.
        assertEquals("ALTER TABLE \"DB2T\".\"DEPT\" ADD CONSTRAINT \"CK_DEPT\" CHECK(BUDGET > 0) ENFORCED;"
                + "COMMENT ON CONSTRAINT \"DB2T\".\"DEPT\".\"CK_DEPT\" IS 'budget above 0'", ck.getCreateSql());
        assertEquals("ALTER TABLE \"DB2T\".\"DEPT\" ADD CONSTRAINT \"CK_NAME\" CHECK(DB2T.F(NAME) <> 'z') NOT ENFORCED",
                name.getCreateSql());
        ck.drop();
        assertFalse(h2("TABLE_CONSTRAINTS", "CONSTRAINT", "CK_DEPT"));
        // Restored with plain SQL so that later tests find DEPT with its check constraint again.
        run("alter table DEPT add constraint CK_DEPT check (BUDGET > 0)");
    }

    @Test
    void index() throws Exception {
        DB2Index dept = new DB2Index(conn, S, "dept", "ix_dept", false);
        DB2Index emp = new DB2Index(conn, S, "emp", "ix_emp", false);
        assertTrue(dept.exist());
        // The lookup matches the table too: IX_DEPT exists, but not on EMP.
        assertFalse(new DB2Index(conn, S, "emp", "ix_dept", false).exist());
        assertEquals("REG", dept.getType());
        assertTrue(dept.isUnique());
        assertFalse(emp.isUnique());
        assertEquals("by dept", emp.getMgProp().get("REMARKS"));
        // Columns are quoted; D adds DESC and A adds nothing.
        assertEquals(asList("\"DEPT_ID\" DESC", "\"ID\""), emp.getColumnNameList());
        assertEquals("create unique index \"DB2T\".\"IX_DEPT\" on \"DB2T\".\"DEPT\" (\"BUDGET\")", dept.getCreateSql());
        // A non-unique index leaves an empty word, hence the two spaces after "create".
        assertEquals("create  index \"DB2T\".\"IX_EMP\" on \"DB2T\".\"EMP\" (\"DEPT_ID\" DESC,\"ID\")", emp.getCreateSql());
        // The index of a primary key (UNIQUERULE P) is unique; an INCLUDE column stays out of the key.
        ins("SYSCAT.INDEXES", "DB2T", "PK_EMP", "EMP", "SYSIBM", "P", "REG", null, 1);
        ins("SYSCAT.INDEXES", "DB2T", "IX_INC", "EMP", "DB2INST1", "U", "REG", null, 1);
        ins("SYSCAT.INDEXCOLUSE", "DB2T", "PK_EMP", "ID", 1, "A");
        ins("SYSCAT.INDEXCOLUSE", "DB2T", "IX_INC", "ID", 1, "A");
        ins("SYSCAT.INDEXCOLUSE", "DB2T", "IX_INC", "DEPT_ID", 2, "I");
        assertEquals("create unique index \"DB2T\".\"PK_EMP\" on \"DB2T\".\"EMP\" (\"ID\")",
                new DB2Index(conn, S, "emp", "pk_emp", false).getCreateSql());
        assertEquals("create unique index \"DB2T\".\"IX_INC\" on \"DB2T\".\"EMP\" (\"ID\") include (\"DEPT_ID\")",
                new DB2Index(conn, S, "emp", "ix_inc", false).getCreateSql());
        // Round trip in H2 for each index, using the name the object reports.
        for (DB2Index ix : asList(dept, emp)) {
            ix.drop();
            assertFalse(h2("INDEXES", "INDEX", ix.getName()));
            ix.create();
            assertTrue(h2("INDEXES", "INDEX", ix.getName()));
        }
    }

    @Test
    void seq() throws Exception {
        DB2Seq sq1 = new DB2Seq(conn, S, "sq1", false);
        assertTrue(sq1.exist());
        assertFalse(new DB2Seq(conn, S, "nope", false).exist());
        assertEquals("first", sq1.getComment());
        assertEquals("DB2INST1", sq1.getOwner());
        // Any catalog column can be read by name as a string.
        assertEquals("21", sq1.getProp().get("NEXTCACHEFIRSTVALUE"));
        SeqBean bean = new DB2Seq(conn, S, "sq2", false).getSeqBean();
        // Traced from the SQ2 row: min -1000, max 1000, start 100, increment -5, cache 0, cycle
        // from "Y".
        assertEquals(asList("SQ2", -1000L, 1000L, 100L, -5, 0, true), asList(bean.getName(), bean.getMin(), bean.getMax(),
                bean.getStart(), bean.getIncrement(), bean.getCache(), bean.isCycle()));
        assertFalse(sq1.getSeqBean().isCycle());
        // A same-named sequence in another schema exists only in H2; dropping it must leave it
        // gone from DB2TS. The h2 check below matches every schema, so that one must be gone first
        // for the check to prove SQ1 of DB2T was dropped.
        run("create schema DB2TS", "create sequence DB2TS.SQ1");
        new DB2Seq(conn, "db2ts", "sq1", false).drop();
        assertFalse(exec("select 1 from INFORMATION_SCHEMA.SEQUENCES where SEQUENCE_SCHEMA='DB2TS'"));
        sq1.drop();
        assertFalse(h2("SEQUENCES", "SEQUENCE", "SQ1"));
    }

    @Test
    void proc() throws Exception {
        DB2Proc p1 = new DB2Proc(conn, S, "p1", false);
        assertTrue(p1.exist());
        assertFalse(new DB2Proc(conn, S, "nope", false).exist());
        assertEquals("adds", p1.getProp().get("REMARKS"));
        // Procedure text comes back verbatim, schema prefix included.
        assertEquals("CREATE PROCEDURE DB2T.P1 () BEGIN END", p1.getCreateSql());
        assertEquals("N", new DB2Proc(conn, S, "p2", false).getProp().get("VALID"));
    }

    @Test
    void trig() throws Exception {
        DB2Trig tr1 = new DB2Trig(conn, S, "tr1", false);
        assertTrue(tr1.exist());
        assertFalse(new DB2Trig(conn, S, "nope", false).exist());
        assertEquals("DEPT", tr1.getProp().get("TABNAME"));
        // No text in the catalog gives null, not an empty string.
        assertNull(new DB2Trig(conn, S, "tr2", false).getCreateSql());
        String ddl = tr1.getCreateSql();
        // The "DB2T." prefixes of the stored text are removed, so the statement runs under the
        // current schema.
        assertEquals("CREATE TRIGGER TR1 BEFORE INSERT ON DEPT FOR EACH ROW CALL '" + TestDb.NoopTrigger.class.getName() + "'", ddl);
        tr1.drop();
        assertFalse(h2("TRIGGERS", "TRIGGER", "TR1"));
        tr1.create();
        assertTrue(h2("TRIGGERS", "TRIGGER", "TR1"));
    }

    @Test
    void view() throws Exception {
        DB2View view = new DB2View(conn, S, "v_emp", false);
        assertTrue(view.exist());
        assertFalse(new DB2View(conn, S, "nope", false).exist());
        assertEquals("Y", view.getProp().get("READONLY"));
        assertNull(new DB2View(conn, S, "v2", false).getCreateSql());
        assertEquals("CREATE VIEW V_EMP AS SELECT ID FROM EMP", view.getCreateSql());
        view.drop();
        // INFORMATION_SCHEMA.VIEWS names a view in TABLE_NAME, hence kind "TABLE".
        assertFalse(h2("VIEWS", "TABLE", "V_EMP"));
        view.create();
        assertTrue(h2("VIEWS", "TABLE", "V_EMP"));
    }

    @Test
    void session() throws Exception {
        DB2Session session = new DB2Session(conn);
        // V_EMP, of type V, is left out of the table names.
        assertEquals(set("DEPT", "EMP", "TMP"), session.getMgTableNames("DB2T"));
        // V2 has only a SYSCAT.VIEWS row and is still listed.
        assertEquals(set("V_EMP", "V2"), session.getViewNames());
        assertEquals(set("V_EMP", "V2"), session.getMgViewNames("DB2T"));
        assertEquals(set("SQ1", "SQ2"), session.getSeqNames("DB2T"));
        assertEquals(set("TR1", "TR2"), session.getTriggerNames("DB2T"));
        assertEquals(set("P1", "P2"), session.getProcedureNames("DB2T"));
        // An unknown schema yields an empty set rather than null.
        assertEquals(set(), session.getMgTableNames("NOPE"));
    }

    @Test
    void columnTypeBranchesOfTheTableBeans() throws Exception {
        // TYPES exists only in the catalog; it just feeds getColumnBeanList with one column per
        // type branch.
        col("TYPES", "C_CHAR", 0, "VARCHAR", 10, 0, null, "Y", 1208, null);
        col("TYPES", "C_CLOB", 1, "CLOB", 1048576, 0, null, "Y", 1208, null);
        col("TYPES", "C_LONG", 2, "LONG VARCHAR", 32700, 0, null, "Y", 1208, null);
        col("TYPES", "C_DEC0", 3, "DECIMAL", 10, 0, null, "Y", 0, null);
        col("TYPES", "C_DEC2", 4, "DECIMAL", 9, 2, null, "Y", 0, null);
        col("TYPES", "C_BLOB", 5, "BLOB", 1048576, 0, null, "Y", 0, null);
        // The trailing values Y, N, D mark C_ID as identity generated by default; C_TS gets the
        // row-change flag with A, and C_SUM gets A plus its expression text.
        ins("SYSCAT.COLUMNS", "DB2T", "TYPES", "C_ID", 6, "INTEGER", 4, 0, null, "N", 0, "key", "Y", "N", "D", null);
        ins("SYSCAT.COLUMNS", "DB2T", "TYPES", "C_TS", 7, "TIMESTAMP", 10, 6, null, "N", 0, null, "N", "Y", "A", null);
        ins("SYSCAT.COLUMNS", "DB2T", "TYPES", "C_SUM", 8, "INTEGER", 4, 0, null, "Y", 0, null, "N", "N", "A", "AS (C_ID + 1)");
        List<String> defines = new ArrayList<String>();
        List<ColDefineBean> beans = new DB2Table(conn, S, "types", false).getColumnBeanList();
        for (ColDefineBean bean : beans) {
            defines.add(bean.getType() + bean.getDefine());
        }
        // VARCHAR keeps its length, DECIMAL gets (length,scale), and CLOB, LONG VARCHAR, BLOB,
        // INTEGER and TIMESTAMP get no length part even though the rows give one.
        assertEquals(asList("VARCHAR(10)", "CLOB", "LONG VARCHAR", "DECIMAL(10,0)", "DECIMAL(9,2)", "BLOB", "INTEGER",
                "TIMESTAMP", "INTEGER"), defines);
        // Index 6 is C_ID, since the beans follow column-number order.
        ColDefineBean id = beans.get(6);
        // "end" holds NOT NULL for NULLS "N"; C_SUM, with NULLS "Y", has null there.
        assertEquals(asList("NOT NULL", "IDENTITY", null, "GENERATED BY DEFAULT", "key"), asList(id.getProp("end"),
                id.getProp("IDENTITY"), id.getProp("ROWCHANGETIMESTAMP"), id.getProp("GENERATED"), id.getComment()));
        assertEquals("ROW CHANGE TIMESTAMP", beans.get(7).getProp("ROWCHANGETIMESTAMP"));
        assertEquals(asList(null, "GENERATED ALWAYS", "AS (C_ID + 1)"), asList(beans.get(8).getProp("end"),
                beans.get(8).getProp("GENERATED"), beans.get(8).getProp("TEXT")));
    }

    @Test
    void fkRuleWords() throws Exception {
        // FK_RULE exists only in the catalog, on EMP2, referencing PK_DEPT.
        ins("SYSCAT.TABCONST", "DB2T", "EMP2", "FK_RULE", "DB2INST1", "F", "Y", "Y", null);
        ins("SYSCAT.REFERENCES", "DB2T", "EMP2", "FK_RULE", "DB2INST1", "PK_DEPT", "DB2T", "DEPT", "A", "A");
        DB2Fk fk = new DB2Fk(conn, S, "emp2", "fk_rule", false);
        // Each case gives delete rule, update rule, enforced and query-optimisation flags, then
        // the expected end of the DDL.
        String[][] cases = {
                {"A", "A", "Y", "Y", "ON DELETE NO ACTION ON UPDATE NO ACTION ENFORCED ENABLE QUERY OPTIMIZATION"},
                {"R", "R", "N", "N", "ON DELETE RESTRICT ON UPDATE RESTRICT NOT ENFORCED DISABLE QUERY OPTIMIZATION"},
                {"C", "A", "Y", "Y", "ON DELETE CASCADE ON UPDATE NO ACTION ENFORCED ENABLE QUERY OPTIMIZATION"},
                {"N", "R", "Y", "N", "ON DELETE SET NULL ON UPDATE RESTRICT ENFORCED DISABLE QUERY OPTIMIZATION"}};
        // The same fk object is asked again after each update, so the expected text changing shows
        // the catalog is read at call time, not at construction.
        for (String[] c : cases) {
            exec("update SYSCAT.REFERENCES set DELETERULE=?, UPDATERULE=? where CONSTNAME='FK_RULE'", c[0], c[1]);
            exec("update SYSCAT.TABCONST set ENFORCED=?, ENABLEQUERYOPT=? where CONSTNAME='FK_RULE'", c[2], c[3]);
            String ddl = fk.getCreateSql();
            assertTrue(ddl.endsWith("REFERENCES \"DB2T\".\"DEPT\"(\"ID\") " + c[4]), ddl);
        }
    }

    @Test
    void schemaStripOfViewAndTriggerText() throws Exception {
        // Schema DB2TL: as a regex "DB2TL." also matches "DB2TLO" and "DB2TLX".
        String text = " DB2TL.DB2TLOG AS L WHERE L.NOTE <> 'db2tl.x' AND L.ID > DB2TLX.F(1)";
        // Only the exact "DB2TL." prefix is expected to go: the table name DB2TLOG, the lower-case
        // literal 'db2tl.x' and the function DB2TLX.F stay.
        ins("SYSCAT.VIEWS", "DB2TL", "V_LOG", "DB2INST1", "N", "Y", "Y", "CREATE VIEW DB2TL.V_LOG AS SELECT * FROM" + text);
        ins("SYSCAT.TRIGGERS", "DB2TL", "TR_LOG", "DB2INST1", "DB2TL", "DB2TLOG", "Y", null,
                "CREATE TRIGGER DB2TL.TR_LOG AFTER INSERT ON" + text);
        String stripped = " DB2TLOG AS L WHERE L.NOTE <> 'db2tl.x' AND L.ID > DB2TLX.F(1)";
        DB2View view = new DB2View(conn, "db2tl", "v_log", false);
        DB2Trig trig = new DB2Trig(conn, "db2tl", "tr_log", false);
        assertEquals("CREATE VIEW V_LOG AS SELECT * FROM" + stripped, view.getCreateSql());
        // toCreateSql is expected to give the same text as getCreateSql.
        assertEquals(view.getCreateSql(), view.toCreateSql());
        assertEquals("CREATE TRIGGER TR_LOG AFTER INSERT ON" + stripped, trig.getCreateSql());
        assertEquals(trig.getCreateSql(), trig.toCreateSql());
    }
}
