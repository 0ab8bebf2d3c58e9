/*
 * Tests the table, column, comment and session wrappers on the H2 fixture from OracleDict.open,
 * where dictionary rows give the metadata and the real DEPT, EMP and PAGE tables hold data. All
 * tests share one connection. The table test drops EMP and rebuilds it from its own generated DDL,
 * so EMP still exists afterwards. Extra dictionary rows for a table R, and a real PAGE table, are
 * added by the last two tests.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.dbobj.bean.ColDefineBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.hh.frame.dbobj.oracle.OracleDict.insert;
import static com.hh.frame.dbobj.oracle.OracleDict.one;
import static com.hh.frame.dbobj.oracle.OracleDict.real;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OracleTable, OracleColumn, OracleComment and OracleSession over the stand-in dictionary. */
class OracleTableTest {

    private static Connection conn;

    @BeforeAll
    static void setUp() throws SQLException {
        conn = OracleDict.open("ora1tab");
    }

    @AfterAll
    static void tearDown() throws SQLException {
        conn.close();
    }

    /**
     * Builds a HashSet to compare with the wrappers' name sets regardless of order.
     */
    private static <T> HashSet<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void table() throws SQLException {
        OracleTable dept = new OracleTable(conn, "dept");
        OracleTable emp = new OracleTable(conn, "emp");
        assertTrue(dept.exist());
        assertEquals("VALID", dept.getProp().get("STATUS"));
        // DEPT has one 65536-byte segment row.
        assertEquals(65536, dept.getBytes());
        assertEquals("departments", dept.getComment());
        // The columns follow user_tab_columns column ID, 1 to 3.
        assertEquals(Arrays.asList("ID", "NAME", "NOTE"), dept.getColumnNameList());
        // DEPT_PK (type P) is reported as the primary key, and DEPT_UK (type U) is in both the
        // constraint set and the unique-key set.
        assertEquals(set("DEPT_PK", "DEPT_UK"), dept.getConsNameSet());
        assertEquals("DEPT_PK", dept.getPkName());
        assertEquals(set("DEPT_UK"), dept.getUkNameSet());
        // As the asserts show, the index sets leave out the indexes named like the table's
        // constraints and EMP's LOB index, so only DEPT_NAME_FI and EMP_DEPT_I remain.
        assertEquals(set("DEPT_NAME_FI"), dept.getIndexNameSet());
        assertEquals(set("EMP_FK"), emp.getFkNameSet());
        assertEquals(set("EMP_CK"), emp.getCkNameSet());
        assertEquals(set("EMP_DEPT_I"), emp.getIndexNameSet());
        // EMP's extra property comes from its user_nested_tables row (NT_STORE, EMP, PHONES).
        // PERSONS's comes from its user_dependencies row on PERSON_T.
        assertEquals(Collections.singletonMap("nestedInformation", "NESTED TABLE PHONES STORE AS NT_STORE"),
            emp.getMgProp());
        assertEquals(Collections.singletonMap("tableRelType", "PERSON_T"), new OracleTable(conn, "persons").getMgProp());
        // NUMBER with precision 10 and scale 0 becomes NUMBER(10,0), and the stored default "'x' "
        // keeps its trailing space. NVARCHAR2 with length 20 is written as (10), half the stored
        // length.
        assertEquals("create table DEPT ( \n\tID NUMBER(10,0) ,\n\tNAME VARCHAR2(20)  default 'x' ,\n"
            + "\tNOTE NVARCHAR2(10) \n)", dept.getCreateSql());

        assertEquals(3, dept.countLineNum());
        // Index 0 of the result is a header row, so index 2 is the second data row. That is also
        // why selectRow's size minus one is the row count, 3.
        assertEquals(Arrays.asList("2", "b", "n2"), dept.selectRowStr().get(2));
        assertEquals(3, dept.selectRow().size() - 1);
        // The values are ID 1, DEPT_ID 1, HIRED null, SALARY 10 and ADDR null. DEPT ID 1 exists
        // and 10 > 0, so the real foreign key and check both allow the row.
        insert(conn, "EMP", 1, 1, null, 10, null);
        assertEquals(1, emp.countLineNum());
        emp.truncate();
        assertEquals(0, emp.countLineNum());

        // The DDL is taken while EMP exists and is reused to rebuild it after each drop. The
        // rebuilt ADDR column gets domain ADDR_T again.
        String ddl = emp.getCreateSql();
        emp.drop();
        assertFalse(real(conn, "TABLES", "TABLE_NAME", "EMP"));
        conn.createStatement().execute(ddl);
        assertEquals("ADDR_T", one(conn, "select domain_name from information_schema.columns where column_name = ?", "ADDR"));
        emp.dropCascade();
        assertFalse(real(conn, "TABLES", "TABLE_NAME", "EMP"));
        // EMP is rebuilt so it exists again for the other tests sharing this connection.
        conn.createStatement().execute(ddl);

        OracleTable nothing = new OracleTable(conn, "nothing");
        assertFalse(nothing.exist());
        assertNull(nothing.getComment());
        assertTrue(nothing.getConsNameSet().isEmpty());
        // PERSONS has no segment rows, so its size is 0.
        assertEquals(0, new OracleTable(conn, "persons").getBytes());
        // NT_STORE has user_objects and user_tables rows but is still not reported as an existing
        // table.
        assertFalse(new OracleTable(conn, "nt_store").exist());
    }

    @Test
    void column() throws SQLException {
        OracleColumn id = new OracleColumn(conn, "dept", "id");
        OracleColumn name = new OracleColumn(conn, "dept", "name");
        assertTrue(id.exist());
        // isNull follows the row's nullable flag, N for ID and Y for NAME.
        assertFalse(id.isNull());
        assertTrue(name.isNull());
        assertEquals("key", id.getComment("ID"));
        assertEquals(3, id.getAllProp().size());
        // NAME's only constraint is DEPT_UK, found through user_cons_columns. NOTE has no
        // constraint row.
        assertEquals(set("DEPT_UK"), name.getConsNameSet());
        assertTrue(new OracleColumn(conn, "dept", "note").getConsNameSet().isEmpty());
        ColDefineBean bean = name.getBean();
        // The bean keeps the stored default with its trailing space, while getCreateSql below
        // writes it trimmed. ID's nullable N adds "not null".
        assertEquals(Arrays.asList("NAME", "VARCHAR2", "(20)", "'x' "),
            Arrays.asList(bean.getName(), bean.getType(), bean.getDefine(), bean.getDefValue()));
        assertEquals("\"ID\" NUMBER(10,0) not null", id.getCreateSql());
        assertEquals("\"NAME\" VARCHAR2(20) default 'x'", name.getCreateSql());

        OracleColumn addr = new OracleColumn(conn, "emp", "addr");
        String clause = addr.getCreateSql();
        // A user-type column is written as its quoted type name with no length. Dropping it and
        // re-adding it with the same clause restores the real column.
        assertEquals("\"ADDR\" \"ADDR_T\"", clause);
        addr.drop();
        assertFalse(real(conn, "COLUMNS", "COLUMN_NAME", "ADDR"));
        conn.createStatement().execute("alter table \"EMP\" add " + clause);
        assertTrue(real(conn, "COLUMNS", "COLUMN_NAME", "ADDR"));

        OracleColumn nothing = new OracleColumn(conn, "dept", "nothing");
        assertFalse(nothing.exist());
        assertNull(nothing.getBean());
        assertNull(nothing.getComment("NOTHING"));
    }

    @Test
    void comment() throws SQLException {
        OracleComment cmt = new OracleComment(conn, false, true);
        assertEquals("departments", cmt.getTabComment("dept"));
        assertNull(cmt.getTabComment("nothing"));
        assertEquals("pay", cmt.getColComment("emp", "salary"));
        List<List<String>> cols = cmt.getColComment("dept");
        // The column comments start with a header row, so a table with no columns gives a list of
        // size 1.
        assertEquals(Arrays.asList(Arrays.asList("COLUMN_NAME", "COMMENTS"), Arrays.asList("ID", "key")),
            cols.subList(0, 2));
        // The trailing space of "it's " is trimmed and the single quote is doubled inside the
        // literal.
        assertEquals("comment on column \"DEPT\".\"NOTE\" is 'it''s'", cmt.getCreateSql("dept", "note", "it's "));
        cmt.addTabComment("dept", "hi");
        cmt.addColComment("dept", "note", "it's");
        String tab = "select remarks from information_schema.tables where table_name = ?";
        String col = "select remarks from information_schema.columns where table_name = ? and column_name = ?";
        // The add methods write H2's remarks, and the drop methods set them back to null.
        assertEquals("hi", one(conn, tab, "DEPT"));
        assertEquals("it's", one(conn, col, "DEPT", "NOTE"));
        cmt.dropTabComment("dept");
        cmt.dropColComment("dept", "note");
        assertNull(one(conn, tab, "DEPT"));
        assertNull(one(conn, col, "DEPT", "NOTE"));
        assertEquals(1, cmt.getColComment("nothing").size());
    }

    @Test
    void session() throws SQLException {
        OracleSession session = new OracleSession(conn);
        // PERSONS appears only in user_objects, so table names are taken from there.
        // getMgTableNames leaves out NT_STORE, which is listed as nested table storage.
        assertEquals(set("DEPT", "EMP", "NT_STORE", "PERSONS"), session.getTableNames());
        assertEquals(set("DEPT", "EMP", "PERSONS"), session.getMgTableNames());
        assertEquals(set("MV1", "MV2"), session.getMtViewNames());
        List<Map<String, String>> refs = session.getReferencedNameList();
        assertEquals(1, refs.size());
        // Only one reference is returned, STANDARD from ADDR_T's row. PERSONS's reference to
        // PERSON_T is not included.
        assertEquals("STANDARD", refs.get(0).get("REFERENCED_NAME"));
        Map<String, Long> sizes = session.getTableTotalSize();
        // EMP's two TABLE segments add up to 65536 + 131072 = 196608, and its INDEX segment is not
        // counted. NT_STORE has no segment, so its size is 0.
        assertEquals(Arrays.asList(65536L, 196608L, 0L), Arrays.asList(sizes.get("DEPT"), sizes.get("EMP"),
            sizes.get("NT_STORE")));
        assertTrue(session.getFunNames().isEmpty());
    }

    /** NUMBER, INT, NUMBER(p,s), FLOAT, NVARCHAR2/NCHAR and user-type branches of getColumnBeanList. */
    @Test
    void columnBeanBranches() throws SQLException {
        // The values are table, column, ID, type, type owner, length, precision, scale, nullable
        // and default for a table R. FLOAT with precision 126 is written plain, 63 becomes
        // FLOAT(63), and NCHAR length 8 becomes NCHAR(4).
        String[] rows = {"R|N|1|NUMBER||22|||Y|", "R|F|2|FLOAT||22|126||Y|", "R|F2|3|FLOAT||22|63||Y|",
            "R|NC|4|NCHAR||8|||Y|"};
        for (String row : rows) {
            insert(conn, "user_tab_columns", (Object[]) row.split("\\|", -1));
            // Each extra column also gets a null comment row, as every fixture column has one.
            insert(conn, "user_col_comments", "R", row.split("\\|")[1], null);
        }
        StringBuilder sb = new StringBuilder();
        for (String table : new String[] {"emp", "r"}) {
            for (ColDefineBean bean : new OracleTable(conn, table).getColumnBeanList()) {
                sb.append(bean.getType()).append(bean.getDefine()).append(' ')
                    .append(bean.getProp("dataTypeOwner")).append(bean.getProp("nullable")).append(';');
            }
        }
        // EMP's ID (NUMBER with scale 0 and no precision) comes out as INT. Only ID, whose flag is
        // N, has a nullable property. The user type is quoted and carries dataTypeOwner USER.
        assertEquals("INT nullN;NUMBER(10,0) nullnull;DATE nullnull;NUMBER(8,2) nullnull;\"ADDR_T\" USERnull;"
            + "NUMBER nullnull;FLOAT nullnull;FLOAT(63) nullnull;NCHAR(4) nullnull;", sb.toString());
    }

    /** selectRowStr(offset, limit) gives rows offset+1 .. offset+limit, each with its ROWNUM appended. */
    @Test
    void pagingBounds() throws SQLException {
        // PAGE is a real table with no dictionary rows, and paging reads only its data.
        conn.createStatement().execute("create table PAGE (N INT)");
        for (int i = 1; i <= 5; i++) {
            insert(conn, "PAGE", i);
        }
        OracleTable page = new OracleTable(conn, "page");
        // Offset 0 and limit 2 give the header row N,RN and then rows 1 and 2, each followed by
        // its row number.
        assertEquals(Arrays.asList(Arrays.asList("N", "RN"), Arrays.asList("1", "1"), Arrays.asList("2", "2")),
            page.selectRowStr(0, 2));
        // Offset 3 with limit 10 stops at the last row and gives only rows 4 and 5.
        assertEquals(Arrays.asList(Arrays.asList("4", "4"), Arrays.asList("5", "5")), page.selectRowStr(3, 10).subList(1, 3));
        // Offset 5 is past the end, so only the header row is returned.
        assertEquals(1, page.selectRowStr(5, 1).size());
        // Offset 2 and limit 1 give row 3. selectRow returns N as an Integer and the row number as
        // a Long.
        assertEquals(Arrays.asList(3, 3L), page.selectRow(2, 1).get(1));
    }
}
