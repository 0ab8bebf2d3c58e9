/*
 * Tests the wrappers for stored code, triggers and other objects on an H2 database in Oracle mode.
 * The database is loaded only with stubs/oracle.sql, so each test inserts its own dictionary rows
 * into the shared connection. units inserts the same names U_A and U_B under every type, so
 * correct results for each later type show that lookups filter on the type. Drop tests first
 * create a real H2 object, then check information_schema to see that it is gone.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.base.AbsDbObj;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.function.Function;

import static com.hh.frame.dbobj.oracle.OracleDict.real;
import static com.hh.frame.dbobj.oracle.OracleDict.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PL/SQL units, triggers, types and other objects over the stand-in dictionary. */
class OraclePlsqlTest {

    private static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        conn = TestDb.h2("jdbc:h2:mem:ora2b;MODE=Oracle", "stubs/oracle.sql");
    }

    @AfterAll
    static void tearDown() throws Exception {
        conn.close();
    }

    /**
     * Runs one statement on the shared connection and closes the statement at once.
     */
    private static void execute(String sql) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Units U_A (two source lines, stored out of order) and U_B of one type, asked for in lower
     * case; all types share these names, so the type filter is seen too. Then a missing unit.
     */
    private static void units(String type, Function<String, AbsDbObj> make, String noSource) throws Exception {
        // Row values are name, type and status. U_B is INVALID, so the two units can be told apart
        // by STATUS.
        insert(conn, "user_objects", "U_A", type, "VALID");
        insert(conn, "user_objects", "U_B", type, "INVALID");
        insert(conn, "user_source", "U_A", type, 2, "  null;\nend;\n");
        insert(conn, "user_source", "U_A", type, 1, type + " U_A is\n");
        insert(conn, "user_source", "U_B", type, 1, type + " U_B is begin null; end;\n");
        AbsDbObj a = make.apply("u_a");
        AbsDbObj b = make.apply("u_b");
        assertTrue(a.exist());
        assertEquals("VALID", a.getProp().get("STATUS"));
        assertEquals("INVALID", b.getProp().get("STATUS"));
        assertEquals("create or replace " + type + " U_A is\n  null;\nend;\n", a.getCreateSql());
        assertEquals("create or replace " + type + " U_B is begin null; end;\n", b.getCreateSql());

        // u_c has no rows. noSource is what getCreateSql gives then: "" for functions, procedures,
        // packages and package bodies, and the bare "create or replace " prefix for types, type
        // bodies and other objects.
        AbsDbObj none = make.apply("u_c");
        assertFalse(none.exist());
        assertTrue(none.getProp().isEmpty());
        assertEquals(noSource, none.getCreateSql());
    }

    @Test
    void fun() throws Exception {
        units("FUNCTION", n -> new OracleFun(conn, n, false), "");
    }

    @Test
    void proc() throws Exception {
        units("PROCEDURE", n -> new OracleProc(conn, n, false), "");
    }

    @Test
    void pkg() throws Exception {
        units("PACKAGE", n -> new OraclePackage(conn, n, false), "");
    }

    @Test
    void pkgBody() throws Exception {
        units("PACKAGE BODY", n -> new OraclePackageBody(conn, n, false), "");
    }

    @Test
    void type() throws Exception {
        units("TYPE", n -> new OracleType(conn, n, false), "create or replace ");
        // In this H2 mode, create type makes a domain, so the drop is checked in
        // information_schema.domains.
        execute("create type U_A as int");
        new OracleType(conn, "u_a", false).drop();
        assertFalse(real(conn, "domains", "domain_name", "U_A"));
        // The SQL literal "A""B" makes a type named A"B. drop receives a"b, so the wrapper must
        // upper-case it and double the inner quote when it quotes the name.
        execute("create type \"A\"\"B\" as int");
        new OracleType(conn, "a\"b", false).drop();
        assertFalse(real(conn, "domains", "domain_name", "A\"B"));
    }

    @Test
    void typeBody() throws Exception {
        units("TYPE BODY", n -> new OracleTypebody(conn, n, false), "create or replace ");
    }

    @Test
    void other() throws Exception {
        // OracleOther takes the object type as text, and here it reads the same U_A and U_B names
        // under JAVA SOURCE.
        units("JAVA SOURCE", n -> new OracleOther(conn, n, "JAVA SOURCE"), "create or replace ");
        assertEquals("INVALID", new OracleOther(conn, "u_b", "JAVA SOURCE").getStatus());
        // A real H2 view is dropped through OracleOther with the type VIEW.
        execute("create view OV1 as select 1 as x from dual");
        new OracleOther(conn, "ov1", "VIEW").drop();
        assertFalse(real(conn, "views", "table_name", "OV1"));
    }

    @Test
    void trigger() throws Exception {
        insert(conn, "user_objects", "TRG1", "TRIGGER", "VALID");
        insert(conn, "user_objects", "TRG2", "TRIGGER", "INVALID");
        // Row values are name, description and body. The DDL is "create or replace trigger ", then
        // the description, then the body, and TRG1's owner-qualified name prefix is reduced to
        // "TRG1".
        insert(conn, "user_triggers", "TRG1", "\"SCOTT\".\"TRG1\" BEFORE INSERT ON T1\nFOR EACH ROW\n", "begin null; end;");
        // TRG2's description has no owner prefix and is used unchanged.
        insert(conn, "user_triggers", "TRG2", "trg2 after delete on t1\n", "begin log_it; end;");
        OracleTrigger t1 = new OracleTrigger(conn, "trg1", false);
        OracleTrigger t2 = new OracleTrigger(conn, "trg2", false);
        assertTrue(t1.exist());
        assertEquals("VALID", t1.getProp().get("STATUS"));
        assertEquals("INVALID", t2.getProp().get("STATUS"));
        assertEquals("create or replace trigger \"TRG1\" BEFORE INSERT ON T1\nFOR EACH ROW\nbegin null; end;", t1.getCreateSql());
        assertEquals("create or replace trigger trg2 after delete on t1\nbegin log_it; end;", t2.getCreateSql());

        execute("create table T1 (id int)");
        // An H2 trigger must name a Java class to call, so TestDb.NoopTrigger supplies one and the
        // real trigger can exist for drop to remove.
        execute("create trigger TRG1 before insert on T1 for each row call '" + TestDb.NoopTrigger.class.getName() + "'");
        t1.drop();
        assertFalse(real(conn, "triggers", "trigger_name", "TRG1"));

        OracleTrigger none = new OracleTrigger(conn, "trg9", false);
        assertFalse(none.exist());
        assertTrue(none.getProp().isEmpty());
    }
}
