package com.hh.frame.dbobj.oracle;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.util.DbObjUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * Fixture of the Oracle tests: the stand-in dictionary of stubs/oracle.sql with rows for two
 * tables DEPT and EMP (and a few more names), and the real H2 tables the DDL acts on.
 */
final class OracleDict {

    /** Dictionary rows (and the rows of the real DEPT): table, then rows of values split at '|', an empty value is null. */
    private static final String[][] ROWS = {
        {"user_objects", "DEPT|TABLE|VALID", "EMP|TABLE|VALID", "NT_STORE|TABLE|VALID", "PERSONS|TABLE|VALID"},
        {"user_tables", "DEPT", "EMP", "NT_STORE"},
        {"user_nested_tables", "NT_STORE|EMP|PHONES"},
        {"user_dependencies", "PERSONS|TABLE|PERSON_T|TYPE", "ADDR_T|TYPE|STANDARD|PACKAGE"},
        {"user_segments", "DEPT|TABLE|65536", "EMP|TABLE|65536", "EMP|TABLE|131072", "EMP_DEPT_I|INDEX|65536"},
        {"user_tab_comments", "DEPT|departments", "EMP|"},
        {"user_col_comments", "DEPT|ID|key", "DEPT|NAME|", "DEPT|NOTE|", "EMP|ID|", "EMP|DEPT_ID|",
            "EMP|HIRED|", "EMP|SALARY|pay", "EMP|ADDR|"},
        {"user_tab_columns", "DEPT|ID|1|NUMBER||22|10|0|N|", "DEPT|NAME|2|VARCHAR2||20|||Y|'x' ",
            "DEPT|NOTE|3|NVARCHAR2||20|||Y|", "EMP|ID|1|NUMBER||22||0|N|", "EMP|DEPT_ID|2|NUMBER||22|10|0|Y|",
            "EMP|HIRED|3|DATE||7|||Y|sysdate", "EMP|SALARY|4|NUMBER||22|8|2|Y|", "EMP|ADDR|5|ADDR_T|SA|30|||Y|"},
        {"user_constraints", "DEPT_PK|P|DEPT|||ENABLED|NOT DEFERRABLE|IMMEDIATE|VALIDATED|USER NAME",
            "DEPT_UK|U|DEPT|||ENABLED|DEFERRABLE|DEFERRED|VALIDATED|USER NAME",
            "EMP_PK|P|EMP|||ENABLED|NOT DEFERRABLE|IMMEDIATE|VALIDATED|GENERATED NAME",
            "EMP_FK|R|EMP||DEPT_PK|DISABLED|NOT DEFERRABLE|IMMEDIATE|NOT VALIDATED|USER NAME",
            "EMP_CK|C|EMP|SALARY > 0||ENABLED|NOT DEFERRABLE|IMMEDIATE|VALIDATED|USER NAME"},
        {"user_cons_columns", "DEPT_PK|DEPT|ID|1", "DEPT_UK|DEPT|NAME|1", "EMP_PK|EMP|ID|1",
            "EMP_FK|EMP|DEPT_ID|1", "EMP_CK|EMP|SALARY|"},
        {"user_indexes", "DEPT_PK|NORMAL|DEPT|UNIQUE|VALID", "DEPT_UK|NORMAL|DEPT|UNIQUE|VALID",
            "DEPT_NAME_FI|FUNCTION-BASED NORMAL|DEPT|NONUNIQUE|VALID", "EMP_PK|NORMAL|EMP|UNIQUE|VALID",
            "EMP_DEPT_I|NORMAL|EMP|NONUNIQUE|UNUSABLE", "SYS_IL0000|LOB|EMP|UNIQUE|VALID"},
        {"user_ind_columns", "EMP_DEPT_I|HIRED|2|ASC", "EMP_DEPT_I|DEPT_ID|1|ASC", "DEPT_NAME_FI|SYS_NC00004$|1|DESC"},
        {"user_ind_expressions", "DEPT_NAME_FI|UPPER(\"NAME\")|1"},
        {"user_mviews", "MV1", "MV2"},
        {"DEPT", "1|a|n1", "2|b|n2", "3|c|n3"},
    };

    /** The real H2 objects: the user type ADDR_T stands as a domain. */
    private static final String[] OBJECTS = {
        "create domain ADDR_T as varchar2(30)",
        "create table DEPT (ID NUMBER(10) not null, NAME VARCHAR2(20) default 'x', NOTE NVARCHAR2(10),"
            + " constraint DEPT_PK primary key (ID), constraint DEPT_UK unique (NAME))",
        "create table EMP (ID INT not null, DEPT_ID NUMBER(10), HIRED DATE, SALARY NUMBER(8,2), ADDR ADDR_T,"
            + " constraint EMP_PK primary key (ID), constraint EMP_FK foreign key (DEPT_ID) references DEPT (ID),"
            + " constraint EMP_CK check (SALARY > 0))",
        "create index EMP_DEPT_I on EMP (DEPT_ID, HIRED)",
    };

    private OracleDict() {
    }

    /** A fresh in-memory H2 named db (prefix ora1) holding the fixture. */
    static Connection open(String db) throws SQLException {
        Connection conn = TestDb.h2("jdbc:h2:mem:" + db + ";MODE=Oracle", "stubs/oracle.sql");
        try (Statement st = conn.createStatement()) {
            for (String sql : OBJECTS) {
                st.execute(sql);
            }
        }
        for (String[] table : ROWS) {
            for (int i = 1; i < table.length; i++) {
                insert(conn, table[0], (Object[]) table[i].split("\\|", -1));
            }
        }
        return conn;
    }

    /** Inserts one row of values ("" as null) into a table. */
    static void insert(Connection conn, String table, Object... values) throws SQLException {
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" values (?");
        for (int i = 1; i < values.length; i++) {
            sql.append(", ?");
        }
        try (PreparedStatement ps = conn.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, "".equals(values[i]) ? null : values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The first column of the first row of a query with parameters, as text (null if no row). */
    static String one(Connection conn, String sql, Object... args) throws SQLException {
        List<Map<String, String>> rows = DbObjUtil.selectStrMapList(conn, sql, args);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** Whether H2 itself holds the real object of that kind (TABLES, COLUMNS, TABLE_CONSTRAINTS, INDEXES). */
    static boolean real(Connection conn, String view, String column, String name) throws SQLException {
        return one(conn, "select count(*) from information_schema." + view + " where " + column + " = ?", name)
            .equals("1");
    }
}
