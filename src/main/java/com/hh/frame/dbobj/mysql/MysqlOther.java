/*
 * Handles a MySQL view, trigger, stored procedure or function, chosen by a type string that is
 * compared without regard to case. Each method branches on that string. Views and triggers are
 * looked up in information_schema, functions and procedures in the mysql.proc table, and DDL comes
 * from SHOW CREATE, trimmed to start at the type keyword. transSymbol escapes the schema and
 * object names for the context each query puts them in. getTypeKeyword turns the type into the SQL
 * keyword and rejects any other type with an SQLException.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MysqlOther extends AbsDbObj {
    private String schemaName;

    /**
     * Kept as given, and compared ignoring case against view, trigger, procedure and function.
     */
    private String type;

    /**
     * @param conn        数据库连接
     * @param schemaName  模式名
     * @param objName     对象名
     * @param type        对象类型
     */
    public MysqlOther(Connection conn, String schemaName, String objName, String type) {
        // Same as the five-argument constructor with isCaseSensitive set to false.
        this(conn, schemaName, objName, false, type);
    }

    /**
     * @param conn           数据库连接
     * @param schemaName     模式名
     * @param objName        对象名
     * @param isCaseSensitive 是否大小写敏感
     * @param type           对象类型
     */
    public MysqlOther(Connection conn, String schemaName, String objName, boolean isCaseSensitive, String type) {
        super(conn, objName, isCaseSensitive, false);
        this.type = type;
        this.schemaName = this.getProperCase(schemaName);
    }

    @Override
    public String getCreateSql() throws SQLException {

        String sql = "SHOW CREATE %s `%s`.`%s`";
        String[] names = transSymbol(schemaName, objName, false);
        // The log shows type.toUpperCase(), while the query gets getTypeKeyword(), which throws
        // for an unsupported type before anything runs.
        debug(sql, type.toUpperCase(), names[0], names[1]);
        String text = "";
        // Prefix for the rebuilt statement; it replaces all text before the type keyword, such as
        // DEFINER or ALGORITHM clauses.
        StringBuffer content = new StringBuffer("create  ");
        int index = -1;
        try {
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{getTypeKeyword(), names[0], names[1]});

            if (StringUtils.equalsIgnoreCase(type, "view")) {
                text = map.get("Create View");
                // Views also get " or replace ", so the result reads "create   or replace VIEW
                // ...".
                index = text.toUpperCase().indexOf("VIEW");
                content.append(" or replace ");
            } else if (StringUtils.equalsIgnoreCase(type, "trigger")) {
                // SHOW CREATE TRIGGER returns the DDL in its SQL Original Statement column.
                text = map.get("SQL Original Statement");
                index = text.toUpperCase().indexOf("TRIGGER");
            } else if (StringUtils.equalsIgnoreCase(type, "procedure")) {
                text = map.get("Create Procedure");
                index = text.toUpperCase().indexOf("PROCEDURE");
            } else if (StringUtils.equalsIgnoreCase(type, "function")) {
                text = map.get("Create Function");
                index = text.toUpperCase().indexOf("FUNCTION");
            }
            // If the keyword is not found, the result holds only the prefix. For example, "CREATE
            // DEFINER=`u`@`h` PROCEDURE `p`() BEGIN ... END" gives "create  PROCEDURE `p`() BEGIN
            // ... END".
            if (index > -1) {
                text = text.substring(index);
                content.append(text);
            }
            return content.toString();
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public Map<String, String> getProp() throws SQLException {

        String sql = null;
        // The query depends on the type: views match on TABLE_NAME, triggers on TRIGGER_NAME, and
        // routines on db, type and name in mysql.proc.
        if (StringUtils.equalsIgnoreCase(type, "view")) {
            sql = "select * from information_schema.VIEWS where TABLE_SCHEMA='%s' and TABLE_NAME ='%s'";
        } else if (StringUtils.equalsIgnoreCase(type, "trigger")) {
            sql = "select * from information_schema.`TRIGGERS`  where TRIGGER_SCHEMA='%s' and TRIGGER_NAME = '%s'";
        } else if (StringUtils.equalsIgnoreCase(type, "function")) {
            sql = "select * from mysql.proc where db ='%s' and type ='FUNCTION'  and name= '%s' ";
        } else if (StringUtils.equalsIgnoreCase(type, "procedure")) {
            sql = "select * from mysql.proc where db ='%s' and type ='PROCEDURE' and name= '%s'";
        }

        // Both names end up in single-quoted literals, which is why they get the afterWhere
        // escaping.
        String[] names = transSymbol(schemaName, objName, true);
        debug(sql, names[0], names[1]);
        return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{names[0], names[1]});

    }

    @Override
    public void drop() throws SQLException {
        // IF EXISTS lets dropping an absent object succeed without error; getTypeKeyword throws
        // before execution for an unsupported type.
        String sql = "drop %s IF EXISTS `%s`.`%s`  ";
        String keyword = getTypeKeyword();
        String[] names = transSymbol(schemaName, objName, false);
        debug(sql, keyword, names[0], names[1]);
        SqlExeUtil.executeUpdate(conn, sql, new Object[]{keyword, names[0], names[1]});
    }

    @Override
    public boolean exist() throws SQLException {
        String sql = null;
        if (StringUtils.equalsIgnoreCase(type, "view")) {
            sql = "select * from information_schema.VIEWS where TABLE_SCHEMA='%s' and TABLE_NAME ='%s'";
        } else if (StringUtils.equalsIgnoreCase(type, "trigger")) {
            sql = "select * from information_schema.`TRIGGERS`  where TRIGGER_SCHEMA='%s' and TRIGGER_NAME = '%s'";
        } else if (StringUtils.equalsIgnoreCase(type, "function")) {
            sql = "select * from mysql.proc where db ='%s' and type ='FUNCTION'  and name= '%s' ";
        } else if (StringUtils.equalsIgnoreCase(type, "procedure")) {
            sql = "select * from mysql.proc where db ='%s' and type ='PROCEDURE' and name= '%s'";
        }
        // Uses the same per-type query as getProp, and any returned row counts as existing.
        String[] names = transSymbol(schemaName, objName, true);
        debug(sql, names[0], names[1]);
        int count = SqlQueryUtil.getCountSql(conn, sql, new Object[]{names[0], names[1]});
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Lists every object of this type in the schema; objName plays no part in the query.
     */
    public List<Map<String, String>> getAllProp() throws SQLException {
        String sql = "";
        if (StringUtils.equalsIgnoreCase(type, "view")) {
            sql = "select * from information_schema.VIEWS where TABLE_SCHEMA='%s' ";
        } else if (StringUtils.equalsIgnoreCase(type, "trigger")) {
            sql = "select * from information_schema.`TRIGGERS`  where TRIGGER_SCHEMA='%s' ";
        } else if (StringUtils.equalsIgnoreCase(type, "function")) {
            sql = "select * from mysql.proc where db ='%s' and type ='FUNCTION' ";
        } else if (StringUtils.equalsIgnoreCase(type, "procedure")) {
            sql = "select * from mysql.proc where db ='%s' and type ='PROCEDURE'";
        }
        String[] names = transSymbol(schemaName, objName, true);
        // Only the schema name fills the single placeholder.
        debug(sql, names[0]);
        return SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{names[0]});
    }

    public String getType() {
        return type;
    }

    /**
     * Maps the type to VIEW, TRIGGER, PROCEDURE or FUNCTION, the keyword that SHOW CREATE and DROP
     * need.
     */
    private String getTypeKeyword() throws SQLException {
        for (String t : new String[]{"view", "trigger", "procedure", "function"}) {
            if (StringUtils.equalsIgnoreCase(type, t)) {
                return t.toUpperCase();
            }
        }
        throw new SQLException("unsupported object type: " + type);
    }

    /**
     * The escaped schema and object names, for a quoted literal (afterWhere true) or inside backquotes;
     * the fields keep the names as given, so each call escapes them once.
     */
    private String[] transSymbol(String schemaName, String objName, boolean afterWhere) {
        if (afterWhere) {
            return new String[]{StringUtil.mysqlSymbolTransAfterWhere(schemaName), StringUtil.mysqlSymbolTransAfterWhere(objName)};
        } else {
            return new String[]{StringUtil.mysqlSymbolTransBeforeWhere(schemaName), StringUtil.mysqlSymbolTransBeforeWhere(objName)};
        }
    }
}
