/*
 * Reads, scripts and drops one MySQL stored procedure. Existence and properties come from rows of
 * mysql.proc with type PROCEDURE, and the DDL comes from SHOW CREATE PROCEDURE with the DEFINER
 * clause removed. Names are escaped for single-quoted literals in lookups and for backquotes in
 * statements. Each query is logged through debug first.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class MysqlProc extends AbsDbObj {
    /**
     * Normalized with getProperCase in the constructor; setSchemaName stores its argument
     * unchanged.
     */
    private String schemaName;

    /**
     * @param conn           数据库连接
     * @param schemaName     模式名
     * @param objName        过程名
     * @param isCaseSensitive 是否大小写敏感
     */
    public MysqlProc(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
        super(conn, objName, isCaseSensitive, false);
        this.schemaName = this.getProperCase(schemaName);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Returns the whole mysql.proc row for the procedure, keyed by column name.
        String sql = "select * from mysql.proc where  type ='PROCEDURE' and db='%s' and name ='%s'  ";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String procName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, procName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, procName});
    }

    @Override
    public String getCreateSql() throws SQLException {
        String sql = "show create procedure `%s`.`%s`";
        String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
        String procName = StringUtil.mysqlSymbolTransBeforeWhere(objName);
        debug(sql, schName, procName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, procName});
        // The DEFINER clause and its surrounding whitespace are split out and the rest is rejoined
        // with spaces. So "CREATE DEFINER=`u`@`h` PROCEDURE `p`() ..." becomes "CREATE PROCEDURE
        // `p`() ... " with a trailing space.
        String[] split = map.get("Create Procedure").split("\\sDEFINER=`.*`@`([^`]*)`\\s");
        String createSql = "";
        for (String s : split) {
            createSql = createSql + s + " ";
        }
        return createSql;
    }

    @Override
    public void drop() throws SQLException {
        // IF EXISTS lets the drop succeed when the procedure is already gone.
        String sql = "drop procedure IF EXISTS  `%s`.`%s`";
        String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
        String procName = StringUtil.mysqlSymbolTransBeforeWhere(objName);
        debug(sql, schName, procName);
        SqlExeUtil.executeUpdate(conn, sql, new Object[]{schName, procName});
    }

    @Override
    public boolean exist() throws SQLException {
        String sql = "select * from mysql.proc where type='PROCEDURE' and db='%s' and name ='%s' ";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String procName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, procName);
        // Any matching row means the procedure exists.
        return SqlQueryUtil.getCountSql(conn, sql, new Object[]{schName, procName}) > 0;
    }

}
