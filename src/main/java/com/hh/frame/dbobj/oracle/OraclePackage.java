/*
 * Handles one PACKAGE specification of the current schema: getProp and exist query user_objects,
 * getCreateSql rebuilds the spec from user_source, and drop issues DROP PACKAGE. Names go into
 * quoted literals after StringUtil.sqlQuotTrans and into quoted identifiers after escapeIdent.
 * Each statement is logged through debug before it runs on the shared connection.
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

public class OraclePackage extends AbsDbObj {
	public OraclePackage(Connection conn, String objName, boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, true);
	}

	public Map<String, String> getProp() throws SQLException {
		String sql = "select status from user_objects where object_type='PACKAGE'" +
         		" and object_name = '%s'";
		debug(sql, objName);
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName) });
	}


	public String getCreateSql() throws SQLException {
		String sql="select TEXT from user_source where type='PACKAGE' and name " +
				"='%s' order by name,line";
		debug(sql, objName);
		StringBuffer content = new StringBuffer();
		List<Map<String,String>> list=SqlQueryUtil.selectStrMapList(conn,sql,new Object[]{StringUtil.sqlQuotTrans(objName)});
		// A null or empty result gives an empty string, not a bare prefix; otherwise "create or
		// replace " is written once and the TEXT values follow in line order with no separator
		// added.
		if(list!=null && list.size()>0){
			content.append("create or replace ");
			for(Map<String,String> map:list){
	   			content.append(map.get("TEXT"));
	   		}
		}
   		return content.toString();
	}

	public void drop() throws SQLException {
		String sql = "DROP PACKAGE \"%s\"";
		debug(sql, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{escapeIdent(objName)});
	}

	/**
	 * Doubles each double quote so the name stays a single quoted identifier, for example a"b
	 * becomes a""b; null is returned as null.
	 */
	private static String escapeIdent(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	public boolean exist() throws SQLException {
		String sql = "select * from user_objects where object_type='PACKAGE' and object_name='%s'";
		debug(sql, objName);
    	// Any matching user_objects row counts as existing.
    	if(SqlQueryUtil.getCountSql(conn, sql, new Object[]{StringUtil.sqlQuotTrans(objName)})>0){
    		return true;
    	}else{
    		return false;
    	}
	}
}
