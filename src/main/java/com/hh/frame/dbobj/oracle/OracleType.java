/*
 * Reads and manages one Oracle object type specification of the connected user through the
 * user_objects and user_source views. getCreateSql rebuilds the type's DDL from its stored source
 * lines. drop and dropForce issue DDL with the name's double quotes doubled by escapeIdent, while
 * the lookups escape the name as a string literal with StringUtil.sqlQuotTrans.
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

public class OracleType extends AbsDbObj {
    public OracleType(Connection conn, String objName, boolean isCaseSensitive) {
        super(conn, objName, isCaseSensitive, true);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        String sql = "select * from user_objects where object_type = 'TYPE' and object_name = '%s'";
        debug(sql, objName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
    }

    /**
     * 获取Type创建语句
     * @throws SQLException
     * @return Type创建语句
     */
    @Override
    public String getCreateSql() throws SQLException {
        // Only TYPE rows are read, not TYPE BODY, in LINE order. The lines are appended with no
        // separator added and prefixed with create or replace, so a type with no source yields
        // only that prefix.
        String sql = "SELECT TEXT FROM USER_SOURCE WHERE TYPE = 'TYPE' and name='%s' ORDER BY NAME, LINE";
        debug(sql, objName);
        List<String> sqlList = SqlQueryUtil.selectOneColumn(conn, sql, StringUtil.sqlQuotTrans(objName));
        StringBuilder content = new StringBuilder("create or replace ");
        for (String s : sqlList) {
            content.append(s);
        }
        return content.toString();
    }

    /**
     * 删除Type
     * @throws SQLException
     */
    @Override
    public void drop() throws SQLException {
        String sql = "drop type \"%s\"";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, escapeIdent(objName));
    }

    /**
     * 判断Type是否存在
     * @throws SQLException
     * @return 存在(true)或者不存在
     */
    @Override
    public boolean exist() throws SQLException {
        String sql = "select * from user_objects where object_type='TYPE' and object_name='%s'";
        debug(sql, objName);
        int count = SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(objName));
        return (count!=0);
    }

    public void dropForce() throws SQLException {
        // FORCE lets Oracle drop the type even when other types or tables depend on it, where
        // plain drop would fail.
        String sql = "drop type \"%s\" force";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, escapeIdent(objName));
    }

    private static String escapeIdent(String name) {
        // Doubling each double quote keeps the name one quoted identifier, for example a"b becomes
        // a""b; null stays null.
        return name == null ? null : name.replace("\"", "\"\"");
    }
}
