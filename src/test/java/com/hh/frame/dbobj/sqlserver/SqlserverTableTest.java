/*
 * Tests the table, column, comment and session wrappers against the database Mss.open builds.
 * Names, types, constraint sets and comments come from the stubbed catalog rows; row counts and
 * data come from the real dept and emp tables. Generated table and column DDL is replayed into H2,
 * and H2's own INFORMATION_SCHEMA.COLUMNS, through H2_COLUMNS, confirms each drop and re-add.
 * Comments are added, read back and dropped through SqlserverComment, and a session lists names by
 * object type for one schema.
 */
package com.hh.frame.dbobj.sqlserver;

import static com.hh.frame.dbobj.sqlserver.Mss.count;
import static com.hh.frame.dbobj.sqlserver.Mss.set;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.dbobj.bean.ColDefineBean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqlserverTableTest {

    private static final String H2_COLUMNS = "select * from INFORMATION_SCHEMA.COLUMNS where table_name = ?";
    private Connection c;

    @BeforeEach
    void open() throws Exception {
        c = Mss.open("mss1");
    }

    @AfterEach
    void close() throws Exception {
        c.close();
    }

    @Test
    void table() throws Exception {
        SqlserverTable emp = new SqlserverTable(c, "dbo", "emp", true);
        SqlserverTable dept = new SqlserverTable(c, "dbo", "dept", true);
        assertTrue(emp.exist());
        assertEquals("USER_TABLE", emp.getProp().get("type_desc"));
        assertEquals("employees", emp.getComment());
        // dept has no sys.extended_properties row, so its comment is null.
        assertNull(dept.getComment());
        assertEquals(asList("id", "dept_id", "name", "salary", "bonus", "photo", "rate"), emp.getColumnNameList());
        assertEquals("pk_emp", emp.getPkName());
        assertEquals(set("fk_emp_dept"), emp.getFkNameSet());
        assertEquals(set("ck_emp_sal"), emp.getCkNameSet());
        assertEquals(set("df_emp_bonus"), emp.getDkNameSet());
        assertEquals(set("uq_dept_name"), dept.getUkNameSet());
        // The set also includes tr_emp, whose parent is emp, but not tr_dept, whose parent is
        // dept.
        assertEquals(set("pk_emp", "fk_emp_dept", "ck_emp_sal", "df_emp_bonus", "tr_emp"), emp.getConsNameSet());
        assertEquals(set("ix_emp_name", "ix_emp_dept"), emp.getIndexNameSet());
        assertEquals(2, emp.countLineNum());
        // With arguments (1, 1) the result is a header list, which has an extra column r, followed
        // by the single row after the first, dept 2.
        assertEquals(asList(asList("id", "name", "r"), asList("2", "b", "2")), dept.selectRowStr(1, 1));
        // Four lists for three dept rows, consistent with a header list coming first.
        assertEquals(4, dept.selectRow().size());
        assertEquals(7, emp.getColumnBeanList().size());

        String ddl = emp.getCreateSql();
        // float gets (53) from the prec value in its syscolumns row, and decimal gets (10,2) from
        // its prec and scale.
        assertEquals("create table emp ( \n\tid int ,\n\tdept_id int ,\n\tname nvarchar(30) ,\n\tsalary decimal(10,2) ,\n"
                + "\tbonus int ,\n\tphoto varbinary(16) ,\n\trate float(53) \n)", ddl);
        emp.drop();
        assertEquals(0, count(c, H2_COLUMNS, "emp"));
        // Running the generated DDL in H2 proves it parses and brings all 7 columns back.
        Mss.run(c, ddl);
        assertEquals(7, count(c, H2_COLUMNS, "emp"));
        dept.truncate();
        assertEquals(0, dept.countLineNum());
        dept.dropCascade();
        assertEquals(0, count(c, H2_COLUMNS, "dept"));
        assertFalse(new SqlserverTable(c, "dbo", "nope", true).exist());
    }

    @Test
    void column() throws Exception {
        SqlserverColumn name = new SqlserverColumn(c, "dbo", "emp", "name", true);
        SqlserverColumn photo = new SqlserverColumn(c, "dbo", "emp", "photo", true);
        assertTrue(name.exist());
        assertFalse(name.isNull());
        // photo's syscolumns row has isnullable 1, while name's has 0.
        assertTrue(photo.isNull());
        assertEquals("full name", name.getComment("name"));
        assertEquals("231", name.getProp().get("system_type_id"));
        assertEquals("SQL_Latin1_General_CP1_CI_AS", name.getMgProp().get("collation_name"));
        assertEquals(7, name.getAllProp().size());
        assertEquals("nvarchar", name.getBean().getType());
        assertEquals(set("pk_emp"), new SqlserverColumn(c, "dbo", "emp", "id", true).getConsNameSet());
        assertEquals(set(), photo.getConsNameSet());
        // Unlike the table DDL, the column clause includes not null for a non-nullable column.
        assertEquals("[name] nvarchar(30) not null", name.getCreateSql());

        String clause = photo.getCreateSql();
        assertEquals("[photo] varbinary(16)", clause);
        Mss.run(c, "drop synonym syn_emp"); // H2 can't alter a table that has a synonym
        photo.drop();
        assertEquals(0, count(c, H2_COLUMNS + " and column_name = ?", "emp", "photo"));
        // The generated clause is replayed as an add column, and H2 must report the column as
        // nullable again.
        Mss.run(c, "alter table [dbo].[emp] add " + clause);
        assertEquals(1, count(c, H2_COLUMNS + " and column_name = ? and is_nullable = ?", "emp", "photo", "YES"));
        assertFalse(new SqlserverColumn(c, "dbo", "emp", "nope", true).exist());
    }

    @Test
    void comment() throws Exception {
        SqlserverComment cm = new SqlserverComment(c, "dbo", true);
        assertEquals("employees", cm.getTabComment("emp"));
        assertEquals("full name", cm.getColComment("emp", "name"));
        // The list starts with a header row, followed by one row per commented column; only name
        // has a comment.
        assertEquals(asList(asList("name", "REMARKS"), asList("name", "full name")), cm.getColComment("emp"));
        assertNull(cm.getTabComment("dept"));
        assertNull(cm.getColComment("emp", "id"));

        // The quote in "it's" is doubled inside the EXEC literal, and the null, null pair marks a
        // table-level property.
        assertEquals("EXEC sp_addextendedproperty 'MS_Description', 'it''s', 'schema', 'dbo', 'table', 'dept', null, null",
                cm.getCreateSql("dept", "it's"));
        // emp already has a comment; reading back "staff" shows that adding replaces the old
        // value.
        cm.addTabComment("emp", "staff");
        cm.addTabComment("dept", "it's");
        cm.addColComment("emp", "name", "full");
        cm.addColComment("emp", "id", "key");
        assertEquals("staff", cm.getTabComment("emp"));
        assertEquals("it's", cm.getTabComment("dept"));
        assertEquals("full", cm.getColComment("emp", "name"));
        assertEquals("key", cm.getColComment("emp", "id"));
        cm.dropTabComment("emp");
        cm.dropColComment("emp", "name");
        assertNull(cm.getTabComment("emp"));
        assertNull(cm.getColComment("emp", "name"));
        // Dropping name's comment leaves id's comment in place.
        assertEquals("key", cm.getColComment("emp", "id"));
    }

    @Test
    void session() throws Exception {
        SqlserverSession s = new SqlserverSession(c, "dbo");
        assertEquals(set("dept", "emp"), s.getMgTableNames());
        assertEquals(set("v_one", "v_two"), s.getViewNames());
        assertEquals(set("f_one", "f_two"), s.getFunNames());
        assertEquals(set("p_one", "p_two"), s.getProcNames());
        // tr_dept is listed even though it exists only as a sys.objects row, so the names come
        // from the catalog.
        assertEquals(set("tr_emp", "tr_dept"), s.getTriggerNames());
        assertEquals(set("syn_emp", "syn_dept"), s.getSynNames());
        assertEquals(set("s1", "s2"), s.getSeqNames());
        assertEquals(set("r_pos"), s.getRuleNames());
        assertEquals(set("d_zero", "d_unb"), s.getDefaultNames());
        // An unknown schema yields an empty set rather than an error.
        assertEquals(set(), new SqlserverSession(c, "nope").getViewNames());
    }

    /** char and binary types get (precision), decimal and numeric (precision,scale), others nothing. */
    @Test
    void columnBeanDefines() throws Exception {
        List<String> defines = new ArrayList<>();
        for (ColDefineBean b : new SqlserverTable(c, "dbo", "emp", true).getColumnBeanList()) {
            // For non-character columns the collation prop is null, and the comment prints as
            // empty.
            defines.add(b.getName() + " " + b.getType() + b.getDefine() + " " + b.getProp("isNull") + " "
                    + b.getProp("collation") + " " + b.getComment());
        }
        // Only name has a comment, from the extended property with minor id 3, and only char-type
        // and decimal columns get a define in parentheses.
        assertEquals(asList("id int NO null ", "dept_id int YES null ",
                "name nvarchar(30) NO SQL_Latin1_General_CP1_CI_AS full name", "salary decimal(10,2) YES null ",
                "bonus int YES null ", "photo varbinary(16) YES null ", "rate float(53) YES null "), defines);
    }
}
