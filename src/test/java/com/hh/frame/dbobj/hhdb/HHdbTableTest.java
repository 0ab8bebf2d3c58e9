/*
 * Tests the PostgreSQL table, column and comment objects against the fixture database. setUp
 * builds that database once for the class and tearDown drops it, so every test shares one
 * connection and the same tables. Some tests change what they read: they truncate rows, drop and
 * replay a table or a column, and add and remove comments. Each test puts back what it drops
 * before it ends.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.dbobj.bean.ColDefineBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj.hhdb.HHdbTableFixture.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HHdbTable, HHdbColumn, HHdbComment and the table DDL on the system PostgreSQL. */
class HHdbTableTest {

    private static final String DB = "t_hh1_tab";
    private static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        conn = HHdbTableFixture.open(DB);
    }

    @AfterAll
    static void tearDown() throws Exception {
        HHdbTableFixture.close(conn, DB);
    }

    @Test
    void tableReadsAndRecreatesItself() throws Exception {
        // The table is asked for as EMP, and the name read back is emp, so a name given in
        // capitals still finds the lower-case table.
        HHdbTable emp = new HHdbTable(conn, "public", "EMP", false, P);
        HHdbTable dept = new HHdbTable(conn, "public", "dept", false, P);
        Map<String, String> prop = emp.getProp();
        assertEquals("emp", prop.get("表名称"));
        assertEquals("postgres", prop.get("所有者"));
        assertEquals("staff's", prop.get("注释"));
        // t and f are the text forms of PostgreSQL booleans; emp has two indexes and no trigger.
        assertEquals("t", prop.get("存在索引"));
        assertEquals("f", prop.get("存在触发器"));
        // Column order follows the table definition, not name order.
        assertEquals(Arrays.asList("eid", "nick", "dept_id", "age"), emp.getColumnNameList());
        assertEquals("emp_pk", emp.getPkName());
        assertEquals(Collections.singleton("emp_dept_fk"), emp.getFkNameSet());
        assertEquals(Collections.singleton("emp_age_ck"), emp.getCkNameSet());
        // dept's primary key was created unnamed; its generated name dept_pkey shows up in the DDL
        // test below.
        assertEquals(Collections.singleton("dept_name_uk"), dept.getUkNameSet());
        assertEquals(Collections.singleton("dept_r_xk"), dept.getXkNameSet());
        assertEquals(new HashSet<>(Arrays.asList("emp_nick_ix", "emp_lower_ix")), emp.getIndexNameSet());
        // Counts the two emp rows the fixture inserted.
        assertEquals(2, emp.countLineNum());
        // (offset, limit), as AbsTable declares them
        assertEquals(Arrays.asList(Arrays.asList("eid", "nick", "dept_id", "age"), Arrays.asList("10", "x", "1", "30")),
                emp.selectRowStr(0, 1));
        // With two rows, offset 1 skips eid 10 and leaves only eid 11, yet that row is read at
        // index 1, so the list starts with a leading entry as selectRowStr's header does; values
        // keep their Java types, hence 11 and 2 as integers.
        assertEquals(Arrays.asList(11, "y", 2, 40), emp.selectRow(1, 5).get(1));
        // The column beans are read after the truncate, so they come from the table's definition,
        // not from its rows.
        emp.truncate();
        assertEquals(0, emp.countLineNum());

        List<ColDefineBean> beans = emp.getColumnBeanList();
        assertEquals(4, beans.size());
        ColDefineBean nick = beans.get(1);
        // The default comes back as PostgreSQL stores it, with its cast, and the end property
        // carries NOT NULL.
        assertEquals("nick|text|'anon'::text|nick's name|NOT NULL", nick.getName() + "|" + nick.getType() + "|"
                + nick.getDefValue() + "|" + nick.getComment() + "|" + nick.getProp("end"));
        // dept_id is nullable, so it has no end property.
        assertNull(beans.get(2).getProp("end"));
        // For varchar(20) the define part holds only the length, (20), apart from the type.
        assertEquals("(20)", dept.getColumnBeanList().get(1).getDefine());

        // Arguments are evaluated left to right, so recreate reads the DDL before the drop and
        // getCreateSql reads it again after the replay; equal strings mean the rebuilt emp
        // describes itself the same way.
        assertEquals(HHdbTableFixture.recreate(conn, emp), emp.getCreateSql());

        // A missing table is not an error: exist is false and the column list is empty.
        assertFalse(new HHdbTable(conn, "public", "nope", false, P).exist());
        assertTrue(new HHdbTable(conn, "public", "nope", false, P).getColumnBeanList().isEmpty());
    }

    @Test
    void tableDdlWritesColumnsKeysIndexesAndComments() throws Exception {
        // The expected text fixes the layout: constraints follow the columns in name order, the
        // last without a comma, constraint comments appear as trailing -- notes, indexes are
        // written schema-qualified and also in name order, and quotes in comments are doubled;
        // dept, with no comments, gets no COMMENT lines, and neither table shows the s2 objects.
        assertEquals("-- DROP TABLE emp;\n\nCREATE TABLE emp(\n"
                + "  eid integer  NOT NULL   ,  \n"
                + "  nick text  NOT NULL   DEFAULT 'anon'::text ,  -- nick's name \n"
                + "  dept_id integer   ,  \n"
                + "  age integer   ,  \n"
                + "  CONSTRAINT emp_age_ck CHECK (age > 0) , -- adult \n"
                + "  CONSTRAINT emp_dept_fk FOREIGN KEY (dept_id) REFERENCES dept(id) , \n"
                + "  CONSTRAINT emp_pk PRIMARY KEY (eid)  -- id, unique \n);\n\n"
                + "CREATE INDEX emp_lower_ix ON public.emp USING btree (lower(nick));\n"
                + "CREATE INDEX emp_nick_ix ON public.emp USING btree (nick, eid DESC);\n\n"
                + "COMMENT ON TABLE emp  IS 'staff''s';\n\n"
                + "COMMENT ON COLUMN emp.nick IS 'nick''s name';\n\n"
                + "COMMENT ON CONSTRAINT emp_age_ck ON emp IS 'adult';\nCOMMENT ON CONSTRAINT emp_pk ON emp IS 'id, unique';\n\n"
                + "COMMENT ON index public.emp_lower_ix IS 'by lower nick';\n\n"
                + "ALTER TABLE \"public\".\"emp\"  OWNER TO postgres;\n\n",
                new HHdbTable(conn, "public", "emp", false, P).getCreateSql());
        // no comments: no COMMENT lines
        assertEquals("-- DROP TABLE dept;\n\nCREATE TABLE dept(\n"
                + "  id integer  NOT NULL   ,  \n"
                + "  name character varying(20)   ,  \n"
                + "  r int4range   ,  \n"
                + "  note character varying(30)   ,  \n"
                + "  CONSTRAINT dept_name_uk UNIQUE (name) , \n"
                + "  CONSTRAINT dept_pkey PRIMARY KEY (id) , \n"
                + "  CONSTRAINT dept_r_xk EXCLUDE USING gist (r WITH &&)  \n);\n\n\n"
                + "ALTER TABLE \"public\".\"dept\"  OWNER TO postgres;\n\n",
                new HHdbTable(conn, "public", "dept", false, P).getCreateSql());
    }

    @Test
    void columnReadsDropsAndAddsItself() throws Exception {
        // NAME in capitals finds column name; ordinal_position 2 is its place in dept.
        HHdbColumn name = new HHdbColumn(conn, "public", "dept", "NAME", false, P);
        assertEquals("2", name.getProp().get("ordinal_position"));
        // getColType gives varchar, where the table DDL writes character varying.
        assertEquals("varchar", name.getColType());
        assertTrue(name.isNull());
        assertEquals(Collections.singleton("dept_name_uk"), name.getConsNameSet());
        HHdbColumn nick = new HHdbColumn(conn, "public", "emp", "nick", false, P);
        assertFalse(nick.isNull());
        ColDefineBean bean = nick.getBean();
        // The define part is empty for text, which takes no length, and isNull reads NO.
        assertEquals("nick|text||'anon'::text|nick's name|NO", bean.getName() + "|" + bean.getType() + "|"
                + bean.getDefine() + "|" + bean.getDefValue() + "|" + bean.getComment() + "|" + bean.getProp("isNull"));
        // nick sits only in indexes, not in any constraint, so its constraint set is empty.
        assertTrue(nick.getConsNameSet().isEmpty());

        HHdbColumn note = new HHdbColumn(conn, "public", "dept", "note", false, P);
        assertEquals("(30)", note.getBean().getDefine());
        // The column DDL is an ADD COLUMN on the quoted schema and table; recreate adds note back
        // at the end of dept, where it already was, so the column order does not change.
        assertEquals("alter table \"public\".\"dept\" add column \"note\" character varying(30)",
                HHdbTableFixture.recreate(conn, note));

        assertFalse(new HHdbColumn(conn, "public", "dept", "nope", false, P).exist());
    }

    @Test
    void commentReadsWritesAndDrops() throws Exception {
        // Comment lookups are scoped to schema public.
        HHdbComment c = new HHdbComment(conn, "public", false, P);
        assertEquals("staff's", c.getTabComment("emp"));
        assertEquals("nick's name", c.getColComment("emp", "nick"));
        // The list starts with a header row, and columns without a comment give null.
        assertEquals(Arrays.asList(Arrays.asList("colname", "comment"), Arrays.asList("eid", null),
                Arrays.asList("nick", "nick's name"), Arrays.asList("dept_id", null), Arrays.asList("age", null)),
                c.getColComment("emp"));
        // Names given in another case come out lower-case and quoted.
        assertEquals("comment on table \"public\".\"dept\" is 'units'", c.getCreateSql("Dept", "units"));
        assertEquals("comment on column \"public\".\"dept\".\"note\" is 'x'", c.getCreateSql("dept", "Note", "x"));

        // These calls change dept's comments in the database; the drops below leave dept with no
        // comments again, which the DDL test expects.
        c.addTabComment("dept", "units");
        c.addColComment("dept", "note", "memo");
        assertEquals("units", c.getTabComment("dept"));
        assertEquals("memo", c.getColComment("dept", "note"));
        c.dropTabComment("dept");
        c.dropColComment("dept", "note");
        // After a drop the comment reads as null.
        assertNull(c.getTabComment("dept"));
        assertNull(c.getColComment("dept", "note"));

        // An unknown table gives the empty string, unlike a table whose comment was dropped, which
        // gives null.
        assertEquals("", c.getTabComment("nope"));
    }
}
