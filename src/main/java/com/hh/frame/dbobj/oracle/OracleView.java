/*
 * Represents one Oracle view in the current user's schema on a given connection. It checks whether
 * the view exists in user_views, reads its status from user_objects, rebuilds a create statement
 * from the stored view text, and drops it. Names placed inside a quoted string literal go through
 * StringUtil.sqlQuotTrans. Names placed inside a double-quoted identifier go through quoteIdent.
 * Each method logs its template with debug before running it.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Oracle视图
 */
public class OracleView extends AbsDbObj{
	/**
	 * 构造方法
	 * @param conn 数据库连接
	 * @param objName  名称
	 * @param isCaseSensitive  true 大小敏感  false 大小写不敏感
	 */
    public OracleView(Connection conn, String objName, boolean isCaseSensitive) {
        super(conn,objName,isCaseSensitive,true);
    }
    
    /**
     * 获取视图属性
     */
	@Override
	public Map<String, String> getProp() throws SQLException {
        String sql = "select status from user_objects where object_type='VIEW' and object_name='%s'";
        debug(sql,objName);
        // The result holds only the STATUS column of the single matching user_objects row.
        return SqlQueryUtil.selectOneStrMap(conn,sql,new Object[] { StringUtil.sqlQuotTrans(objName)});
	}

	/**
	 *获取创建视图的SQL
	 */
    @Override
    public String getCreateSql() throws SQLException {
    	String sql="select TEXT from user_views where view_name='%s'";
	    debug(sql,objName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,sql,new Object[] { StringUtil.sqlQuotTrans(objName)});
        // A null or empty map means user_views has no row for this name, so the method returns
        // null instead of throwing.
        if (map != null && map.size() > 0) {
            StringBuffer sb = new StringBuffer();
            // With "force", Oracle creates the view even when objects it refers to are missing or
            // invalid. For example, view V with text "select 1 from dual" gives: create or replace
            // force view "V" as select 1 from dual.
            sb.append("create or replace force view \"");
            sb.append(quoteIdent(objName));
            sb.append("\" as ");
            sb.append(map.get("TEXT"));
            return sb.toString();
        }else{
        	return null;
        }
    }

    /**
     *删除视图
     */
    @Override
    public void drop() throws SQLException {
    	String sql="drop view \"%s\"";
    	debug(sql,objName);
    	SqlExeUtil.executeUpdate(conn, sql, new Object[] {quoteIdent(objName)});
    }

    private static String quoteIdent(String name) {
        // Doubling each embedded double quote keeps the name a single quoted identifier, e.g. a"b
        // becomes a""b, emitted as "a""b". Null passes through as null.
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * 判断视图是否存在
     */
	@Override
	public boolean exist() throws SQLException {
        String sql="select * from user_views where view_name='%s'";
        debug(sql,objName);
        //返回结果大于0  就说明存在  等于0就说明不存在。
        int count = SqlQueryUtil.getCountSql(conn,sql,new Object[] { StringUtil.sqlQuotTrans(objName)});
        // Any non-zero row count is treated as existing.
        if(count!=0){
        	return true;
        }else{
        	return false;
        }
	}
}
