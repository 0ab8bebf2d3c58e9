package com.hh.frame.dbobj.mysql;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.bean.ColDefineBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MysqlTableTest {

    private static final String DB = "dbobj_mysql_table";
    private static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        conn = TestDb.mysql(DB);
        try (Statement st = conn.createStatement()) {
            st.execute("create table dept (id int primary key, name varchar(20) default 'x')");
            st.execute("create table emp (id int primary key, dept_id int, nick char(8))");
            st.execute("insert into dept values (1, 'a'), (2, 'b'), (3, 'c')");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute("drop database " + DB);
        }
        conn.close();
    }

    @Test
    void readsColumnsAndRowsOfTwoTables() throws Exception {
        MysqlTable dept = new MysqlTable(conn, DB, "DEPT");
        MysqlTable emp = new MysqlTable(conn, DB, "emp");
        assertTrue(dept.exist());
        assertEquals(Arrays.asList("id", "name"), dept.getColumnNameList());
        assertEquals(Arrays.asList("id", "dept_id", "nick"), emp.getColumnNameList());

        List<ColDefineBean> beans = dept.getColumnBeanList();
        assertEquals("name", beans.get(1).getName());
        assertEquals("varchar", beans.get(1).getType());
        assertEquals("(20)", beans.get(1).getDefine());
        assertEquals("'x'", beans.get(1).getDefValue());
        assertEquals("(8)", emp.getColumnBeanList().get(2).getDefine());

        assertEquals(3, dept.countLineNum());
        assertEquals(0, emp.countLineNum());
        List<List<String>> rows = dept.selectRowStr(1, 1);
        assertEquals(Arrays.asList(Arrays.asList("id", "name"), Arrays.asList("2", "b")), rows);
    }

    @Test
    void missingTableDoesNotExist() throws Exception {
        assertFalse(new MysqlTable(conn, DB, "nothing").exist());
    }
}
