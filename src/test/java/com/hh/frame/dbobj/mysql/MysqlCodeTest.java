/*
 * Checks the MariaDB routine, trigger, view and event objects, and the name lists of a schema,
 * against the objects the constructor's statements set up. For each object the test reads
 * properties and compares the DDL with an exact text. roundTrip then drops the object, runs that
 * text back and expects the object to exist again. MysqlOther gets the same checks for four object
 * kinds chosen by a type word. The last test creates objects whose DEFINER names another account
 * and checks that their DDL leaves that account out.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.dbobj.base.AbsDbObj;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Routines, triggers, views, events and the name lists of a schema. */
class MysqlCodeTest extends MysqlTestBase {

    MysqlCodeTest() {
        // The schema name and its setup statements go to MysqlTestBase; e_day recurs while e_once
        // runs once and is disabled, so the job test sees both event types.
        super("t_mysql_code",
                "create table t (id int, name varchar(10))",
                "create view v_a as select id from t",
                "create view v_b as select id, name from t where id > 0",
                "create trigger trg_a before insert on t for each row set new.name = upper(new.name)",
                "create trigger trg_b before update on t for each row set new.name = lower(new.name)",
                "create function f_add(a int, b int) returns int deterministic return a + b",
                "create function f_one() returns int return 1",
                "create procedure p_a(in x int) select x",
                "create procedure p_b() select 1",
                "create event e_day on schedule every 1 day do delete from t",
                "create event e_once on schedule at '2036-01-01 00:00:00' on completion preserve disable"
                        + " do delete from t where id = 1");
    }

    /** Drops the object, runs the DDL it gave, and sees it back. */
    private void roundTrip(AbsDbObj obj, String ddl) throws Exception {
        // The DDL is compared before the drop, so a mismatch fails before anything is changed.
        assertEquals(ddl, obj.getCreateSql());
        obj.drop();
        assertFalse(obj.exist());
        exec(ddl);
        // exist turning true again shows the replayed DDL rebuilt the object under the same name.
        assertTrue(obj.exist());
    }

    @Test
    void function() throws Exception {
        // F_ADD in capitals still finds f_add, and the name property reports the stored lower-case
        // name.
        MysqlFun add = new MysqlFun(conn, db, "F_ADD", false);
        Map<String, String> prop = add.getProp();
        // returns shows int(11), the width the server adds to int, while param_list keeps the
        // parameter text as written.
        assertEquals("f_add FUNCTION a int, b int int(11) YES", String.join(" ", prop.get("name"), prop.get("type"),
                prop.get("param_list"), prop.get("returns"), prop.get("is_deterministic")));
        assertEquals("NO", new MysqlFun(conn, db, "f_one", false).getProp().get("is_deterministic"));
        // RETURNS carries int(11) rather than the int written at creation, and the text ends in a
        // space after the body.
        roundTrip(add, "CREATE FUNCTION `f_add`(a int, b int) RETURNS int(11)\n    DETERMINISTIC\nreturn a + b ");
        // p_a is a procedure, so a function lookup does not find it; the two kinds are kept apart,
        // as the check on f_add in the procedure test shows too.
        assertFalse(new MysqlFun(conn, db, "p_a", false).exist());
    }

    @Test
    void procedure() throws Exception {
        MysqlProc proc = new MysqlProc(conn, db, "p_a", false);
        assertEquals("in x int", proc.getProp().get("param_list"));
        assertEquals("PROCEDURE", new MysqlProc(conn, db, "p_b", false).getProp().get("type"));
        roundTrip(proc, "CREATE PROCEDURE `p_a`(in x int)\nselect x ");
        assertFalse(new MysqlProc(conn, db, "f_add", false).exist());
    }

    @Test
    void trigger() throws Exception {
        MysqlTrigger trg = new MysqlTrigger(conn, db, "trg_a", false);
        // Property keys here are the upper-case column names of the trigger catalogue.
        assertEquals("INSERT", trg.getProp().get("EVENT_MANIPULATION"));
        Map<String, String> prop = new MysqlTrigger(conn, db, "trg_b", false).getProp();
        assertEquals("UPDATE BEFORE t", String.join(" ", prop.get("EVENT_MANIPULATION"), prop.get("ACTION_TIMING"),
                prop.get("EVENT_OBJECT_TABLE")));
        // The trigger DDL repeats the body as written, after a capital CREATE.
        roundTrip(trg, "CREATE trigger trg_a before insert on t for each row set new.name = upper(new.name) ");
        assertFalse(new MysqlTrigger(conn, db, "nothing", false).exist());
    }

    @Test
    void view() throws Exception {
        MysqlView view = new MysqlView(conn, db, "v_b", false);
        assertEquals("NONE", view.getProp().get("check_option"));
        assertEquals("DEFINER", new MysqlView(conn, db, "v_a", false).getProp().get("security_type"));
        // The body is the server's rewritten form, with qualified and aliased columns, not the
        // text of the setup statement.
        roundTrip(view, "CREATE OR REPLACE ALGORITHM=UNDEFINED SQL SECURITY DEFINER VIEW `v_b` AS select `t`.`id` AS"
                + " `id`,`t`.`name` AS `name` from `t` where `t`.`id` > 0 ");
        // t is a table, so it does not exist as a view.
        assertFalse(new MysqlView(conn, db, "t", false).exist());
    }

    @Test
    void job() throws Exception {
        MysqlJob day = new MysqlJob(conn, db, "e_day", false);
        // The map holds three entries, and the assertion relies on its toString order.
        assertEquals("{EVENT_TYPE=RECURRING, interval_field=DAY, status=ENABLED}", day.getProp().toString());
        // STARTS holds the creation time, which changes from run to run, so it is matched by
        // pattern.
        assertTrue(day.getCreateSql().matches("CREATE EVENT `e_day` ON SCHEDULE EVERY 1 DAY STARTS '[-: 0-9]+'"
                + " ON COMPLETION NOT PRESERVE ENABLE DO delete from t "));
        MysqlJob once = new MysqlJob(conn, db, "e_once", false);
        // A one-time event has no interval, so interval_field is null.
        assertEquals("{EVENT_TYPE=ONE TIME, interval_field=null, status=DISABLED}", once.getProp().toString());
        // Its time is fixed in the setup statement, so this DDL can be compared exactly.
        roundTrip(once, "CREATE EVENT `e_once` ON SCHEDULE AT '2036-01-01 00:00:00' ON COMPLETION PRESERVE DISABLE"
                + " DO delete from t where id = 1 ");
        assertFalse(new MysqlJob(conn, db, "nothing", false).exist());
    }

    @Test
    void other() throws Exception {
        // Each row holds the name, the type word, the property key that holds the name, and the
        // expected DDL, which starts with a lower-case create and keeps the server's spacing.
        String[][] objects = {
            {"v_a", "view", "TABLE_NAME", "create   or replace VIEW `v_a` AS select `t`.`id` AS `id` from `t`"},
            {"trg_b", "trigger", "TRIGGER_NAME",
                "create  trigger trg_b before update on t for each row set new.name = lower(new.name)"},
            {"p_b", "procedure", "name", "create  PROCEDURE `p_b`()\nselect 1"},
            {"f_one", "function", "name", "create  FUNCTION `f_one`() RETURNS int(11)\nreturn 1"}};
        for (String[] o : objects) {
            MysqlOther other = new MysqlOther(conn, db, o[0], o[1]);
            assertEquals(o[0], other.getProp().get(o[2]));
            // getAllProp holds two entries for each of these four kinds.
            assertEquals(2, other.getAllProp().size());
            roundTrip(other, o[3]);
        }
        assertFalse(new MysqlOther(conn, db, "t", "view").exist());
        // Asking for the DDL of a missing object raises SQLException rather than returning text.
        assertThrows(SQLException.class, () -> new MysqlOther(conn, db, "nothing", "view").getCreateSql());
        // the type word in capitals; a name with a quote stays the same name from call to call
        exec("create view `it's` as select 1 as n");
        // The type word VIEW in capitals works as view does, and the quote in the name is kept as
        // it stands.
        MysqlOther view = new MysqlOther(conn, db, "it's", "VIEW");
        assertEquals("it's", view.getProp().get("TABLE_NAME"));
        roundTrip(view, "create   or replace VIEW `it's` AS select 1 AS `n`");
    }

    @Test
    void session() throws Exception {
        // Each getter returns the names of one kind in the schema as a set, so order does not
        // matter.
        MysqlSession session = new MysqlSession(conn, db);
        assertEquals(set("t"), session.getTableNames());
        assertEquals(set("v_a", "v_b"), session.getViewNames());
        assertEquals(set("trg_a", "trg_b"), session.getTriggerNames());
        assertEquals(set("f_add", "f_one"), session.getFunNames());
        assertEquals(set("p_a", "p_b"), session.getProcNames());
        assertEquals(set("e_day", "e_once"), session.getJobNames());
        // A schema this test never creates gives an empty set, not an error.
        assertEquals(set(), new MysqlSession(conn, "t_mysql_none").getTableNames());
    }

    /** The DEFINER clause of another account is cut out, so the DDL recreates the object as the caller. */
    @Test
    void definerClauseIsStripped() throws Exception {
        // Every object below is created with t_mysql_u as its definer, one of each kind.
        String definer = "create definer=`t_mysql_u`@`%` ";
        exec(definer + "function f_d() returns int return 2");
        exec(definer + "procedure p_d() select 2");
        exec(definer + "trigger trg_d after delete on t for each row set @n = 1");
        exec(definer + "sql security invoker view v_d as select 2 as n");
        exec(definer + "event e_d on schedule every 1 hour do set @n = 1");
        AbsDbObj[] objects = {new MysqlFun(conn, db, "f_d", false), new MysqlProc(conn, db, "p_d", false),
            new MysqlTrigger(conn, db, "trg_d", false), new MysqlView(conn, db, "v_d", false),
            new MysqlJob(conn, db, "e_d", false)};
        for (AbsDbObj obj : objects) {
            String ddl = obj.getCreateSql();
            // The message argument prints the DDL when the check fails.
            assertTrue(ddl.startsWith("CREATE ") && !ddl.contains("t_mysql_u"), ddl);
            roundTrip(obj, ddl);
        }
        // SQL SECURITY INVOKER survives the round trip even though the DEFINER clause was left
        // out.
        assertEquals("INVOKER", ((MysqlView) objects[3]).getProp().get("security_type"));
        // After the round trip the stored definer no longer starts with t_mysql_u.
        assertFalse(((MysqlFun) objects[0]).getProp().get("definer").startsWith("t_mysql_u"));
    }
}
