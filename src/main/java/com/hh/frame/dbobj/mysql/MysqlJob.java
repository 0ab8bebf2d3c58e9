/*
 * Reads, scripts and drops one MySQL event in a schema. Existence and properties come from
 * information_schema.EVENTS, and the DDL comes from SHOW CREATE EVENT with its DEFINER clause
 * removed. Names are escaped for single-quoted literals in lookups and for backquotes in
 * statements. Each query is logged through debug before it runs.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class MysqlJob extends AbsDbObj {
    /**
     * Normalized once with getProperCase in the constructor; every later query uses the stored
     * value.
     */
    private String schemaName;

    /**
     * @param conn           数据库连接
     * @param schemaName     模式名
     * @param objName        job名
     * @param isCaseSensitive 是否大小写敏感
     */
    public MysqlJob(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
        super(conn, objName, isCaseSensitive, false);
        this.schemaName = this.getProperCase(schemaName);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Returns the event's type (ONE TIME or RECURRING), its interval unit and its status.
        String sql = "select EVENT_TYPE,interval_field,status from information_schema.`EVENTS` where event_schema='%s' and event_name='%s' ";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String jobName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, jobName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, jobName});
    }

    @Override
    public String getCreateSql() throws SQLException {
        String sql = "show create EVENT `%s`.`%s`";
        String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
        String jobName = StringUtil.mysqlSymbolTransBeforeWhere(objName);
        debug(sql, schName, jobName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, jobName});
        // Splitting on the DEFINER clause and its surrounding whitespace drops it, and the pieces
        // are rejoined with spaces. For example, "CREATE DEFINER=`u`@`h` EVENT `e1` ON SCHEDULE
        // ..." becomes "CREATE EVENT `e1` ON SCHEDULE ... " with a trailing space.
        String[] split = map.get("Create Event").split("\\sDEFINER=`.*`@`([^`]*)`\\s");
        String createSql = "";
        for (String s : split) {
            createSql = createSql + s + " ";
        }
        return createSql;
    }

    @Override
    public void drop() throws SQLException {
        // There is no IF EXISTS here, so the server reports an error when the event is absent.
        String sql = "drop event `%s`.`%s`";
        String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
        String jobName = StringUtil.mysqlSymbolTransBeforeWhere(objName);
        debug(sql, schName, jobName);
        SqlExeUtil.executeUpdate(conn, sql, new Object[]{schName, jobName});
    }

    @Override
    public boolean exist() throws SQLException {
        String sql = "select * from information_schema.`EVENTS` where event_schema='%s' and event_name='%s'";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String jobName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, jobName);
        // Any row in EVENTS for that schema and name means the event exists.
        return SqlQueryUtil.getCountSql(conn, sql, new Object[]{schName, jobName}) > 0;
    }
}
