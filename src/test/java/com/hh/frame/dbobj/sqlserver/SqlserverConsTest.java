/*
 * Tests the primary key, unique, foreign key, check, default constraint and index wrappers against
 * the database Mss.open builds. Each test reads metadata from the catalog rows and compares the
 * generated DDL text exactly. Where H2 can run that DDL, the test drops the object, creates it
 * again, and proves the result with an insert or update that H2 must reject. A name absent from
 * the catalog ("nope") must report that it does not exist. Every test opens a new connection
 * before it runs and closes it afterwards.
 */
package com.hh.frame.dbobj.sqlserver;

import static com.hh.frame.dbobj.sqlserver.Mss.count;
import static com.hh.frame.dbobj.sqlserver.Mss.set;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqlserverConsTest {

    private Connection c;

    @BeforeEach
    void open() throws Exception {
        c = Mss.open("mss2");
    }

    @AfterEach
    void close() throws Exception {
        c.close();
    }

    @Test
    void pk() throws Exception {
        SqlserverPk pk = new SqlserverPk(c, "dbo", "dept", "pk_dept", true);
        SqlserverPk empPk = new SqlserverPk(c, "dbo", "emp", "pk_emp", true);
        assertTrue(pk.exist());
        assertEquals(singletonList("id"), pk.getColumnNameList());
        // The "1" is pk_dept's unique index id from its sys.key_constraints row.
        assertEquals("1", pk.getProp().get("unique_index_id"));
        assertTrue(pk.beRef());
        Map<String, String> ref = new HashMap<>();
        ref.put("constraint_name", "fk_emp_dept");
        ref.put("table_name", "emp");
        ref.put("column_name", "dept_id");
        // The referencing entry is assembled from the information-schema referential_constraints
        // and key_column_usage rows for fk_emp_dept.
        assertEquals(singletonList(ref), pk.getBeRefMap());
        assertFalse(empPk.beRef());
        assertEquals("alter table \"dbo\".\"dept\" add constraint \"pk_dept\" primary key (\"id\")", pk.getCreateSql());

        // a foreign key in another schema references pk_dept too
        Mss.run(c, "create schema s2");
        // A real H2 foreign key in a second schema gives dropCascade a key outside dbo to remove,
        // and the next two inserts register it in the stubbed catalog.
        Mss.run(c, "create table s2.emp2(dept_id int, constraint fk_s2 foreign key(dept_id) references dbo.dept(id))");
        Mss.rows(c, "\"information_schema\".referential_constraints", "s2,fk_s2,dbo,pk_dept");
        Mss.rows(c, "\"information_schema\".key_column_usage", "s2,fk_s2,s2,emp2,dept_id,1");
        assertTrue(pk.getBeRefMap().stream().anyMatch(m -> "emp2".equals(m.get("table_name"))));
        // The cascade must remove the referencing keys in both schemas, as the asserts after it
        // check.
        pk.dropCascade();
        assertFalse(pk.exist());
        assertFalse(new SqlserverFk(c, "dbo", "emp", "fk_emp_dept", true).exist());
        assertFalse(new SqlserverFk(c, "s2", "emp2", "fk_s2", true).exist());
        // Recreating the key works because the cascade also removed the foreign keys that depended
        // on it.
        pk.create();
        assertTrue(pk.exist());
        empPk.drop();
        assertFalse(empPk.exist());
        assertFalse(new SqlserverPk(c, "dbo", "dept", "nope", true).exist());
    }

    @Test
    void uk() throws Exception {
        SqlserverUk uk = new SqlserverUk(c, "dbo", "dept", "uq_dept_name", true);
        assertTrue(uk.exist());
        assertEquals(singletonList("name"), uk.getColumnNameList());
        assertEquals("2", uk.getProp().get("unique_index_id"));
        assertFalse(uk.beRef());
        assertEquals("alter table \"dbo\".\"dept\" add constraint \"uq_dept_name\" unique (\"name\")", uk.getCreateSql());
        uk.drop();
        assertFalse(uk.exist());
        uk.create();
        assertTrue(uk.exist());
        // Name "a" already belongs to dept 1, so the insert fails only if the recreated unique
        // constraint is really enforced.
        assertThrows(SQLException.class, () -> Mss.run(c, "insert into dept values(?, ?)", 9, "a"));
        assertFalse(new SqlserverUk(c, "dbo", "dept", "nope", true).exist());
    }

    @Test
    void fk() throws Exception {
        SqlserverFk fk = new SqlserverFk(c, "dbo", "emp", "fk_emp_dept", true);
        assertTrue(fk.exist());
        assertEquals("dept", fk.getRefTabName());
        assertEquals(set("id"), fk.getRefColNameSet());
        assertEquals(singletonList("dept_id"), fk.getColumnNameList());
        assertEquals("CASCADE", fk.getProp().get("update_referential_action_desc"));
        String ddl = fk.getCreateSql();
        assertEquals("alter table \"dbo\".\"emp\" add constraint \"fk_emp_dept\" foreign key(\"dept_id\")"
                + " references \"dbo\".\"dept\"(\"id\")", ddl);
        fk.drop();
        assertFalse(fk.exist());
        fk.create();
        assertTrue(fk.exist());
        // dept has no id 9, so the recreated foreign key must reject this update.
        assertThrows(SQLException.class, () -> Mss.run(c, "update emp set dept_id = ?", 9));
        assertFalse(new SqlserverFk(c, "dbo", "emp", "nope", true).exist());
    }

    @Test
    void ck() throws Exception {
        SqlserverCk ck = new SqlserverCk(c, "dbo", "emp", "ck_emp_sal", true);
        assertTrue(ck.exist());
        assertEquals("([salary]>(0))", ck.getCheckRule());
        assertEquals(Collections.emptyList(), ck.getColumnNameList());
        assertEquals("alter table \"dbo\".\"emp\" add constraint \"ck_emp_sal\" check ([salary]>(0))", ck.getCreateSql());
        ck.drop();
        assertFalse(ck.exist());
        // With the check gone, a negative salary is accepted. Salary is then reset to 1, because
        // adding the check back would fail on rows that break it.
        Mss.run(c, "update emp set salary = ?", -1);
        Mss.run(c, "update emp set salary = ?", 1);
        ck.create();
        assertTrue(ck.exist());
        assertThrows(SQLException.class, () -> Mss.run(c, "update emp set salary = ?", -1));
        assertFalse(new SqlserverCk(c, "dbo", "emp", "nope", true).exist());
    }

    @Test
    void dk() throws Exception {
        SqlserverDk dk = new SqlserverDk(c, "dbo", "emp", "df_emp_bonus", true);
        assertTrue(dk.exist());
        assertEquals(singletonList("bonus"), dk.getColumnNameList());
        assertEquals("((0))", dk.getDefaultValue());
        assertEquals("0", dk.getProp().get("is_system_named"));
        // DEFAULT ... FOR is not H2's: the text only
        assertEquals("alter table \"dbo\".\"emp\" add constraint \"df_emp_bonus\" default ((0)) for \"bonus\"",
                dk.getCreateSql());
        // Dropping works because open made df_emp_bonus a real H2 check of that name.
        dk.drop();
        // This queries H2's own upper-case INFORMATION_SCHEMA, not the stubbed rows, so it shows
        // what really happened in H2.
        assertEquals(0, count(c, "select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where constraint_name = ?",
                "df_emp_bonus"));
        assertFalse(new SqlserverDk(c, "dbo", "emp", "nope", true).exist());
    }

    @Test
    void index() throws Exception {
        SqlserverIndex ix = new SqlserverIndex(c, "dbo", "emp", "ix_emp_name", true);
        SqlserverIndex nope = new SqlserverIndex(c, "dbo", "emp", "nope", true);
        assertTrue(ix.exist());
        assertFalse(ix.isUnique());
        assertEquals("NONCLUSTERED", ix.getType());
        assertEquals(singletonList("name"), ix.getColumnNameList());
        // The "3" is the index_id from ix_emp_name's sys.indexes row.
        assertEquals("3", ix.getProp().get("index_id"));
        // NONCLUSTERED and the with-options are not H2's: the text only
        String ddl = "create NONCLUSTERED index [ix_emp_name] on [dbo].[emp](\"name\" ASC)  with(ignore_dup_key=OFF,"
                + "pad_index=OFF,statistics_norecompute=OFF)";
        assertEquals(ddl, ix.getCreateSql());
        Map<String, String> mg = ix.getMgProp();
        // Per-column keys carry a 1-based position suffix, so colName1 is the first key column.
        assertEquals(asList("name", "0", ddl), asList(mg.get("colName1"), mg.get("isDescendingKey1"),
                mg.get("sqlserverCreateSql")));
        ix.drop();
        assertEquals(0, count(c, "select * from INFORMATION_SCHEMA.INDEXES where index_name = ?", "ix_emp_name"));
        assertFalse(nope.exist());
        assertFalse(nope.isUnique());
        assertNull(nope.getCreateSql());
    }

    /** unique, DESC and included columns, a filter, options ON, a fill factor, and no statistics row. */
    @Test
    void indexDdlOptions() throws Exception {
        // The spacing is compared character for character. Unlike ix_emp_name, this index's ON
        // options, fill factor 80, filter and included column all appear in the text.
        assertEquals("create  unique NONCLUSTERED index [ix_emp_dept] on [dbo].[emp](\"dept_id\" DESC)  include (\"salary\")"
                + "  where ([dept_id] IS NOT NULL) with(ignore_dup_key=ON,pad_index=ON,fillfactor=80,"
                + "statistics_norecompute=ON)", new SqlserverIndex(c, "dbo", "emp", "ix_emp_dept", true).getCreateSql());
        // With no sys.stats row and no fill factor, pk_dept's option list ends after pad_index.
        assertEquals("create  unique CLUSTERED index [pk_dept] on [dbo].[dept](\"id\" ASC)  with(ignore_dup_key=OFF,"
                + "pad_index=OFF)", new SqlserverIndex(c, "dbo", "dept", "pk_dept", true).getCreateSql());
    }
}
