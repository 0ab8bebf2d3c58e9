/*
 * Tests the key and index wrappers against tables made by HHdbTableFixture.open, whose connection
 * all tests share until close. Each wrapper is looked up by schema, table and name; its
 * properties, column list and DDL are checked, then recreate drops it and replays the DDL. Two
 * more tests cover composite keys and deferred foreign-key checks inside a transaction. A last
 * test checks beRef, which asks whether a foreign key references the key.
 */
package com.hh.frame.dbobj.hhdb;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj.hhdb.HHdbTableFixture.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HHdbPk, HHdbUk, HHdbFk, HHdbXk and HHdbIndex on the system PostgreSQL. */
class HHdbKeysTest {

    /**
     * Names the database the fixture opens and later closes; the same value goes to both calls.
     */
    private static final String DB = "t_hh1_keys";
    private static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        // Tables emp and dept, schema s2 and the named constraints and indexes below all come from
        // this fixture.
        conn = HHdbTableFixture.open(DB);
    }

    @AfterAll
    static void tearDown() throws Exception {
        HHdbTableFixture.close(conn, DB);
    }

    @Test
    void pkReadsDropsAndCreatesItself() throws Exception {
        // "EMP_PK" is upper case but the properties give emp_pk, so the constraint name matches
        // regardless of case.
        HHdbPk pk = new HHdbPk(conn, "public", "emp", "EMP_PK", false, P);
        Map<String, String> prop = pk.getProp();
        assertEquals("emp_pk|emp|PRIMARY KEY (eid)", prop.get("约束名称") + "|" + prop.get("表名") + "|" + prop.get("定义"));
        // s2 has its own emp_pk on an emp table with a different key, so the lookup is scoped by
        // schema.
        assertEquals("PRIMARY KEY (nick)", new HHdbPk(conn, "s2", "emp", "emp_pk", false, P).getProp().get("定义"));
        assertEquals(Collections.singletonList("eid"), pk.getColumnNameList());
        assertEquals("ALTER TABLE \"public\".\"emp\" ADD CONSTRAINT \"emp_pk\" primary key (eid)", pk.getCreateSql());
        // After recreate the constraint exists again, so later tests still find it.
        HHdbTableFixture.recreate(conn, pk);
        assertFalse(new HHdbPk(conn, "public", "emp", "nope", false, P).exist());
    }

    @Test
    void ukReadsDropsAndCreatesItself() throws Exception {
        HHdbUk uk = new HHdbUk(conn, "public", "dept", "dept_name_uk", false, P);
        assertEquals("UNIQUE (name)", uk.getProp().get("定义"));
        assertEquals(Collections.singletonList("name"), uk.getColumnNameList());
        assertEquals("ALTER TABLE \"public\".\"dept\" ADD CONSTRAINT \"dept_name_uk\" unique (name)", uk.getCreateSql());
        HHdbTableFixture.recreate(conn, uk);
        assertFalse(new HHdbUk(conn, "public", "dept", "nope", false, P).exist());
    }

    @Test
    void fkReferencesTheKeyColumnsOfTheOtherTable() throws Exception {
        HHdbFk fk = new HHdbFk(conn, "public", "emp", "emp_dept_fk", false, P);
        assertEquals("FOREIGN KEY (dept_id) REFERENCES dept(id)", fk.getProp().get("定义"));
        assertEquals(Collections.singletonList("dept_id"), fk.getColumnNameList());
        // The referenced table name comes back bare, while the DDL below qualifies it with
        // "public".
        assertEquals("dept", fk.getRefTabName());
        // dept_id is column 3 of emp; the referenced id is column 1 of dept (column 3 there is r)
        assertEquals(Collections.singleton("id"), fk.getRefColNameSet());
        assertEquals("ALTER TABLE \"public\".\"emp\" ADD CONSTRAINT \"emp_dept_fk\" foreign key (dept_id)"
                + " references \"public\".\"dept\" (id)", fk.getCreateSql());
        HHdbTableFixture.recreate(conn, fk);
        assertFalse(new HHdbFk(conn, "public", "emp", "nope", false, P).exist());

        // composite keys keep their own column order, not that of the names
        try (Statement st = conn.createStatement()) {
            // The primary key lists b before a, the reverse of the column order, so a key built
            // from column positions would show the difference.
            st.execute("create table t_ab (a int, b int, primary key (b, a));"
                    + "create table t_xy (x int, y int, constraint t_xy_fk foreign key (x, y) references t_ab (b, a))");
        }
        // b comes first, following the key's own order.
        assertEquals(Arrays.asList("b", "a"), new HHdbPk(conn, "public", "t_ab", "t_ab_pkey", false, P).getColumnNameList());
        HHdbFk xy = new HHdbFk(conn, "public", "t_xy", "t_xy_fk", false, P);
        // Both sides follow declaration order: x pairs with b and y with a, and recreate returns
        // the DDL it replayed.
        assertEquals("ALTER TABLE \"public\".\"t_xy\" ADD CONSTRAINT \"t_xy_fk\" foreign key (x,y)"
                + " references \"public\".\"t_ab\" (b,a)", HHdbTableFixture.recreate(conn, xy));
    }

    @Test
    void xkReadsDropsAndCreatesItself() throws Exception {
        // An exclusion constraint with the && operator on column r using a gist index.
        HHdbXk xk = new HHdbXk(conn, "public", "dept", "dept_r_xk", false, P);
        assertEquals("dept_r_xk|dept|EXCLUDE USING gist (r WITH &&)",
                xk.getProp().get("约束名称") + "|" + xk.getProp().get("表名") + "|" + xk.getProp().get("定义"));
        assertEquals(Collections.singletonList("r"), xk.getColumnNameList());
        assertEquals("ALTER TABLE \"public\".\"dept\" ADD CONSTRAINT \"dept_r_xk\" EXCLUDE USING gist (r WITH &&)",
                xk.getCreateSql());
        HHdbTableFixture.recreate(conn, xk);
        assertFalse(new HHdbXk(conn, "public", "dept", "nope", false, P).exist());
    }

    @Test
    void indexReadsDropsAndCreatesItself() throws Exception {
        // Same index name as in s2, checked next to prove the schema decides which one is read.
        HHdbIndex ix = new HHdbIndex(conn, "public", "emp", "emp_nick_ix", false, P);
        Map<String, String> prop = ix.getProp();
        // The definition is PostgreSQL's own CREATE INDEX text, with DESC kept on eid.
        assertEquals("emp_nick_ix|btree|CREATE INDEX emp_nick_ix ON public.emp USING btree (nick, eid DESC)",
                prop.get("索引名称") + "|" + prop.get("索引方法") + "|" + prop.get("定义"));
        assertEquals("btree", ix.getType());
        assertFalse(ix.isUnique());
        assertFalse(ix.isFunIndex());
        // nick is ascending text (default collation), eid descending
        assertEquals(Arrays.asList("nick", "eid DESC "), ix.getColumnNameList());
        // s2 holds an index of the same name on a table of the same name
        assertEquals("CREATE INDEX emp_nick_ix ON s2.emp USING btree (nick)",
                new HHdbIndex(conn, "s2", "emp", "emp_nick_ix", false, P).getProp().get("定义"));
        // An expression index carrying a comment, so isFunIndex() is true here but false for
        // emp_nick_ix.
        HHdbIndex lower = new HHdbIndex(conn, "public", "emp", "emp_lower_ix", false, P);
        assertEquals("by lower nick", lower.getProp().get("注解"));
        assertTrue(lower.isFunIndex());

        // The DDL is the commented DROP line followed by the definition. The double space after
        // INDEX is part of the expected text.
        assertEquals("-- DROP INDEX  emp_nick_ix;\n\nCREATE INDEX emp_nick_ix ON public.emp USING btree (nick, eid DESC);",
                HHdbTableFixture.recreate(conn, ix));
        assertFalse(new HHdbIndex(conn, "public", "emp", "nope", false, P).exist());
    }

    @Test
    void deferrableConstraintIsCheckedAtCommitOrAtOnce() throws Exception {
        try (Statement st = conn.createStatement()) {
            // Declared deferrable but initially immediate, so the check runs per statement until
            // deferred.
            st.execute("create table t_def (d int constraint t_def_fk references dept (id) deferrable)");
            HHdbFk fk = new HHdbFk(conn, "public", "t_def", "t_def_fk", false, P);
            // Deferring only lasts within a transaction; with autocommit each insert would commit
            // and be checked at once.
            conn.setAutoCommit(false);
            try {
                // With the check deferred, inserting 99, a value no dept row is expected to hold,
                // succeeds for now.
                fk.setdeferrable();
                st.execute("insert into t_def values (99)");
                // deferrable() makes the pending check run; it fails with SQLState 23503,
                // PostgreSQL's foreign-key violation.
                SQLException e = assertThrows(SQLException.class, fk::deferrable);
                assertEquals("23503", e.getSQLState());
            } finally {
                // Rolls back the failed transaction and the insert, then restores autocommit so
                // later tests on this connection behave normally. t_def was created before
                // autocommit was turned off, so it stays until dropped below.
                conn.rollback();
                conn.setAutoCommit(true);
            }
            st.execute("drop table t_def");
        }
    }

    @Test
    void beRefOnlyWhenAForeignKeyReferencesTheKey() throws Exception {
        HHdbPk dept = new HHdbPk(conn, "public", "dept", "dept_pkey", false, P);
        // dept_pkey is referenced by emp_dept_fk, the single entry in the list below, which
        // reports the constraint and its table.
        assertTrue(dept.beRef());
        List<Map<String, String>> refs = dept.getBeRefMap();
        assertEquals(1, refs.size());
        assertEquals("emp_dept_fk|emp", refs.get(0).get("conname") + "|" + refs.get(0).get("relname"));

        HHdbPk emp = new HHdbPk(conn, "public", "emp", "emp_pk", false, P);
        assertFalse(emp.beRef());
        assertTrue(emp.getBeRefMap().isEmpty());
        HHdbUk uk = new HHdbUk(conn, "public", "dept", "dept_name_uk", false, P);
        // Only the unique key's own references count, so dept's primary key being referenced does
        // not make this true.
        assertFalse(uk.beRef());
    }
}
