/*
 * Handles a SQL Server rule object by schema and name. Existence comes from sys.objects type 'R',
 * and the definition text comes from sp_helptext. getRuleDefColumn finds the columns the rule is
 * bound to, and both drop and getMgProp use it. Dropping first unbinds the rule from each bound
 * column with sp_unbindrule in one batch, then issues DROP RULE.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlserverRule extends AbsDbObj {

    private String schemaName;


    public SqlserverRule(Connection conn, String schemaName, String objName, boolean isCaseSensitive)
    {
        super(conn, objName, isCaseSensitive,false);
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Properties are the table-to-column bindings from getMgProp, not catalog attributes of
        // the rule.
        return getMgProp();
    }

    @Override
    public String getCreateSql() throws SQLException {
        // Returns null when the rule does not exist, before sp_helptext is called.
        if(exist()){
            // sp_helptext returns the definition in a column named Text, one row per line; the rows
            // are joined in order.
            String sql =  "EXECUTE sp_helptext \"%s.%s\"";
            debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName), StringUtil.sqlserverSymbolTransBeforeWhere(objName));
            List<Map<String,String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{ StringUtil.sqlserverSymbolTransBeforeWhere(schemaName), StringUtil.sqlserverSymbolTransBeforeWhere(objName)});
            StringBuilder text = new StringBuilder();
            for (Map<String,String> map : mapList) {
                text.append(map.get("Text"));
            }
            return text.toString();
        }
        return null;
    }

    @Override
    public void drop() throws SQLException {
        // unbind the rule from every column before it can be dropped
        List<Map<String, String>> mapList = getRuleDefColumn();
        List<String> list = new ArrayList<>();
        for (Map<String, String> map : mapList) {
            // sp_unbindrule takes schema.table.column as one string literal, so each part goes
            // through sqlQuotTrans; a rule bound to dbo.t.c gives EXEC sp_unbindrule 'dbo.t.c'.
            list.add("EXEC sp_unbindrule '" +  StringUtil.sqlQuotTrans(schemaName)+"."+StringUtil.sqlQuotTrans(map.get("tableName"))+"."+StringUtil.sqlQuotTrans( map.get("colName")) + "'");
        }
        SqlExeUtil.batchExecute(conn, list);
        // Names are double-quoted identifiers, escaped by sqlserverSymbolTransBeforeWhere.
        String sql =  " DROP RULE \"%s\".\"%s\"";
        debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName), StringUtil.sqlserverSymbolTransBeforeWhere(objName));
        SqlExeUtil.executeUpdate(conn, sql,new Object[]{ StringUtil.sqlserverSymbolTransBeforeWhere(schemaName), StringUtil.sqlserverSymbolTransBeforeWhere(objName)});
    }

    @Override
    public boolean exist() throws SQLException {
        String sql =  " SELECT s.name FROM sys.objects o  LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id " +
                " WHERE o.type='R' AND s.name='%s' AND o.name='%s'";
        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
        int count = SqlQueryUtil.getCountSql(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName)});
        return count > 0;
    }

    /**
     * Maps table name to column name in a HashMap keyed by table, so when the rule is bound to two
     * columns of one table only the later row's column is kept.
     */
    public Map<String, String> getMgProp() throws SQLException {
        Map<String, String> map = new HashMap<>();
        List<Map<String, String>> mapList = getRuleDefColumn();
        for (Map<String, String> m : mapList) {
            map.put(m.get("tableName"),m.get("colName"));
        }
        return map;
    }

    /**
     * Finds columns whose rule_object_id points at this rule; the rule must be in the same schema
     * as the table, since the join requires ro.schema_id=o.schema_id. sys.all_columns also covers
     * columns of system objects.
     */
    private List<Map<String,String>> getRuleDefColumn() throws SQLException {
        StringBuffer querySql = new StringBuffer();
        querySql.append(" SELECT c.name AS colName,o.name AS tableName FROM sys.all_columns c LEFT JOIN sys.objects o ON c.object_id=o.object_id");
        querySql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        querySql.append(" LEFT JOIN sys.objects ro ON ro.schema_id=o.schema_id AND ro.object_id=c.rule_object_id ");
        querySql.append(" WHERE ro.[type]='R' AND  s.name='%s' AND ro.name='%s' ");
        debug(querySql.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
        return SqlQueryUtil.selectStrMapList(conn, querySql.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName)});
    }


}
