/*
 * Tests the primary, unique, foreign and check key wrappers and the index wrapper on the H2
 * database that OracleDict.open fills. The asserted names, flags and sizes come from OracleDict's
 * dictionary rows. Drop and create act on the real DEPT and EMP objects, and realCons and real
 * read them back from information_schema. One connection is shared by every test in the class. So
 * the constraint tests recreate each constraint they drop, and the rows stay unchanged for the
 * next test.
 */
package com.hh.frame.dbobj.oracle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.hh.frame.dbobj.oracle.OracleDict.real;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OraclePk, OracleUk, OracleFk, OracleCk and OracleIndex over the stand-in dictionary. H2 can't
 * parse enable/disable constraint nor alter index rebuild|unusable: those calls are not made.
 */
class OracleKeysTest {

    /**
     * Opened once in setUp and kept open for all tests, so any real object a test drops stays gone
     * for the tests that follow.
     */
    private static Connection conn;

    @BeforeAll
    static void setUp() throws SQLException {
        conn = OracleDict.open("ora1key");
    }

    @AfterAll
    static void tearDown() throws SQLException {
        conn.close();
    }

    /**
     * OracleDict.real compares the count to "1", so this is true only when exactly one H2
     * constraint has that upper-case name.
     */
    private static boolean realCons(String name) throws SQLException {
        return real(conn, "TABLE_CONSTRAINTS", "CONSTRAINT_NAME", name);
    }

    @Test
    void pk() throws SQLException {
        // Names are passed in lower case but the rows and the generated SQL use upper case, so the
        // wrapper must upper-case them before the lookup.
        OraclePk pk = new OraclePk(conn, "emp", "emp_pk", false);
        assertTrue(pk.exist());
        assertEquals(Arrays.asList("ID"), pk.getColumnNameList());
        assertEquals("P", pk.getProp().get("CONSTRAINT_TYPE"));
        assertTrue(pk.enabled());
        assertTrue(pk.isValidated());
        // No constraint row has EMP_PK as its R_CONSTRAINT_NAME, because EMP_FK points at DEPT_PK,
        // so EMP_PK is not referenced.
        assertFalse(pk.beRef());
        assertEquals("alter table \"EMP\" add constraint \"EMP_PK\" primary key(\"ID\")", pk.getCreateSql());
        // drop removes only the real H2 constraint while the dictionary row stays, so create can
        // rebuild it from getCreateSql.
        pk.drop();
        assertFalse(realCons("EMP_PK"));
        pk.create();
        assertTrue(realCons("EMP_PK"));

        OraclePk dept = new OraclePk(conn, "dept", "dept_pk", false);
        // EMP_FK's row names DEPT_PK as its referenced constraint, which makes DEPT_PK referenced
        // and puts EMP_FK in the first entry of getBeRefMap.
        assertTrue(dept.beRef());
        assertEquals("EMP_FK", dept.getBeRefMap().get(0).get("CONSTRAINT_NAME"));
        dept.dropCascade();
        assertFalse(realCons("DEPT_PK") || realCons("EMP_FK"));
        // DEPT_PK is restored before EMP_FK, because H2 needs a key on DEPT(ID) before the foreign
        // key that points at it can be added.
        dept.create();
        new OracleFk(conn, "emp", "emp_fk", false).create();
        assertTrue(realCons("DEPT_PK") && realCons("EMP_FK"));

        assertFalse(new OraclePk(conn, "emp", "nothing", false).exist());
    }

    @Test
    void uk() throws SQLException {
        OracleUk uk = new OracleUk(conn, "dept", "dept_uk", false);
        assertTrue(uk.exist());
        assertEquals("U", uk.getProp().get("CONSTRAINT_TYPE"));
        assertEquals("alter table \"DEPT\" add constraint \"DEPT_UK\" unique(\"NAME\")", uk.getCreateSql());
        uk.drop();
        assertFalse(realCons("DEPT_UK"));
        uk.create();
        assertTrue(realCons("DEPT_UK"));
        assertFalse(new OracleUk(conn, "dept", "nothing", false).exist());
    }

    @Test
    void fk() throws SQLException {
        OracleFk fk = new OracleFk(conn, "emp", "emp_fk", false);
        assertTrue(fk.exist());
        assertEquals("DEPT", fk.getRefTabName());
        assertEquals(Collections.singleton("ID"), fk.getRefColNameSet());
        assertEquals(Arrays.asList("DEPT_ID"), fk.getColumnNameList());
        assertEquals("DEPT_PK", fk.getProp().get("R_CONSTRAINT_NAME"));
        // EMP_FK's row has status DISABLED, so enabled is false even though the real H2 foreign
        // key is in force.
        assertFalse(fk.enabled());
        // The referenced table and column come from following R_CONSTRAINT_NAME DEPT_PK to its
        // user_cons_columns row, which gives DEPT.ID.
        assertEquals("alter table \"EMP\" add constraint \"EMP_FK\" foreign key(\"DEPT_ID\") references \"DEPT\"(\"ID\")",
            fk.getCreateSql());
        fk.drop();
        assertFalse(realCons("EMP_FK"));
        fk.create();
        assertTrue(realCons("EMP_FK"));
        assertFalse(new OracleFk(conn, "emp", "nothing", false).exist());
    }

    @Test
    void ck() throws SQLException {
        OracleCk ck = new OracleCk(conn, "emp", "emp_ck", false);
        assertTrue(ck.exist());
        // The rule is the row's search condition, kept exactly as stored. The column list comes
        // from user_cons_columns, where EMP_CK's position is empty and so null.
        assertEquals("SALARY > 0", ck.getCheckRule());
        assertEquals(Arrays.asList("SALARY"), ck.getColumnNameList());
        assertEquals("C", ck.getProp().get("CONSTRAINT_TYPE"));
        assertTrue(ck.enabled());
        assertEquals("alter table \"EMP\" add constraint \"EMP_CK\" check (SALARY > 0)", ck.getCreateSql());
        ck.drop();
        assertFalse(realCons("EMP_CK"));
        ck.create();
        assertTrue(realCons("EMP_CK"));
        // A missing check constraint is shown by an empty property map here.
        assertTrue(new OracleCk(conn, "emp", "nothing", false).getProp().isEmpty());
    }

    /** getCreateSql and getMgProp need the Oracle driver's CLOB: not run. */
    @Test
    void index() throws SQLException {
        OracleIndex index = new OracleIndex(conn, "emp", "emp_dept_i", false);
        assertTrue(index.exist());
        assertEquals("NORMAL", index.getType());
        assertFalse(index.isUnique());
        // EMP_DEPT_I's row has status UNUSABLE, which makes enabled false. DEPT_NAME_FI is VALID,
        // so it counts as enabled.
        assertFalse(index.enabled());
        // The value is the size of EMP_DEPT_I's one INDEX row in user_segments.
        assertEquals(65536, index.getBytes());
        // The rows were inserted HIRED first, yet the list follows column position, DEPT_ID at 1
        // before HIRED at 2. Each name is wrapped in double quotes.
        assertEquals(Arrays.asList("\"DEPT_ID\"", "\"HIRED\""), index.getColumnNameList());
        OracleIndex fun = new OracleIndex(conn, "dept", "dept_name_fi", false);
        // The hidden column SYS_NC00004$ at position 1 is replaced by its expression from
        // user_ind_expressions at the same position. The DESC direction is then appended, and the
        // expression is not quoted again.
        assertEquals(Arrays.asList("UPPER(\"NAME\") DESC"), fun.getColumnNameList());
        assertTrue(fun.enabled());
        assertTrue(new OracleIndex(conn, "dept", "dept_pk", false).isUnique());
        index.drop();
        assertFalse(real(conn, "INDEXES", "INDEX_NAME", "EMP_DEPT_I"));

        OracleIndex nothing = new OracleIndex(conn, "emp", "nothing", false);
        assertFalse(nothing.exist());
        // With no user_segments row, getBytes is 0 rather than an error.
        assertEquals(0, nothing.getBytes());
    }

    /** ConsUtil.getMgProp keeps only the properties that differ from Oracle's defaults. */
    @Test
    void mgPropDropsDefaults() throws SQLException {
        // EMP_PK's row has ENABLED, NOT DEFERRABLE, IMMEDIATE, VALIDATED and GENERATED NAME, all
        // defaults, so the map is empty. EMP_CK differs only in USER NAME, DEPT_UK adds DEFERRABLE
        // and DEFERRED, and EMP_FK differs in DISABLED, NOT VALIDATED and USER NAME.
        assertTrue(new OraclePk(conn, "emp", "emp_pk", false).getMgProp().isEmpty());
        assertEquals(Collections.singletonMap("GENERATED", "USER NAME"),
            new OracleCk(conn, "emp", "emp_ck", false).getMgProp());
        Map<String, String> uk = new HashMap<>();
        uk.put("DEFERRABLE", "DEFERRABLE");
        uk.put("DEFERRED", "DEFERRED");
        uk.put("GENERATED", "USER NAME");
        assertEquals(uk, new OracleUk(conn, "dept", "dept_uk", false).getMgProp());
        uk.clear();
        uk.put("VALIDATED", "NOT VALIDATED");
        uk.put("GENERATED", "USER NAME");
        uk.put("STATUS", "DISABLED");
        assertEquals(uk, new OracleFk(conn, "emp", "emp_fk", false).getMgProp());
    }
}
