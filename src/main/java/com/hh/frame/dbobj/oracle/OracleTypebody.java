/*
 * Reads and manages the body of one Oracle object type of the connected user through the
 * user_objects and user_source views. getCreateSql rebuilds the body's DDL from its source lines,
 * drop issues DDL with the name's quotes doubled by escapeIdent, and the lookups escape the name
 * as a literal. dropForce gives callers the same method as OracleType but issues the plain drop.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class OracleTypebody extends AbsDbObj {
    public OracleTypebody(Connection conn, String objName, boolean isCaseSensitive) {
        super(conn, objName, isCaseSensitive, true);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        String sql = "select * from user_objects where object_type = 'TYPE BODY' and object_name = '%s'";
        debug(sql, objName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
    }

    /**
     * 获取Typebody创建语句
     * @throws SQLException
     * @return Typebody创建语句
     */
    @Override
    public String getCreateSql() throws SQLException {
        // Only TYPE BODY rows are read, in LINE order, and appended after create or replace with
        // no separator added; a body with no source yields only that prefix.
        String sql = "SELECT TEXT FROM USER_SOURCE WHERE TYPE = 'TYPE BODY' and name='%s' ORDER BY NAME, LINE";
        debug(sql, objName);
        List<String> sqlList = SqlQueryUtil.selectOneColumn(conn, sql, StringUtil.sqlQuotTrans(objName));
        StringBuilder content = new StringBuilder("create or replace ");
        for (String s : sqlList) {
            content.append(s);
        }
        return content.toString();
    }

    /**
     * 删除Typebody
     * @throws SQLException
     */
    @Override
    public void drop() throws SQLException {
        String sql = "drop type body \"%s\"";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, escapeIdent(objName));
    }

    private static String escapeIdent(String name) {
        // Each double quote is doubled so the name stays inside the quoted identifier, for example
        // a"b becomes a""b; null stays null.
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * 判断Typebody是否存在
     * @throws SQLException
     * @return 存在(true)或者不存在
     */
    @Override
    public boolean exist() throws SQLException {
        String sql = "select * from user_objects where object_type = 'TYPE BODY' and object_name = '%s'";
        debug(sql, objName);
        int count = SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(objName));
        return (count!=0);
    }

    public void dropForce() throws SQLException {
        // This issues the same drop type body statement as drop, with no force clause.
        drop();
    }
}
