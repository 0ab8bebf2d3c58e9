/*
 * Handles one sequence of the current schema. getProp reads its status from user_objects, exist
 * checks user_sequences, drop issues DROP SEQUENCE on the quoted name, and getCreateSql rebuilds a
 * CREATE SEQUENCE statement from the sequence's user_sequences row. Literal values pass through
 * StringUtil.sqlQuotTrans and identifiers through escapeIdent.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class OracleSeq extends AbsDbObj{
	public OracleSeq(Connection conn, String objName, boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, true);
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		String sql = "select status from user_objects where object_type='SEQUENCE'" +
         		" and object_name='%s'";
		debug(sql, objName);
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName) });
	}

	@Override
	public String getCreateSql() throws SQLException {
		String sql="select * from user_sequences where sequence_name='%s'";
		debug(sql, objName);
		Map<String,String> map=SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
		// With no row the method returns null rather than a statement.
		if(map!=null && map.size()>0){
			//获取结构
			String minvalue=map.get("MIN_VALUE");
			String maxvalue=map.get("MAX_VALUE");
			String increment=map.get("INCREMENT_BY");
			String cycle=map.get("CYCLE_FLAG");
			String order=map.get("ORDER_FLAG");
			String cache=map.get("CACHE_SIZE");
			// LAST_NUMBER becomes the start value, so the recreated sequence continues from the
			// last number Oracle recorded instead of from its original start.
			String start=map.get("LAST_NUMBER");
			//拼sql语句
			StringBuffer sb=new StringBuffer();
			sb.append("create sequence \"");
			sb.append(escapeIdent(objName));
			sb.append("\" minvalue ");
			sb.append(minvalue);
			sb.append(" maxvalue ");
			sb.append(maxvalue);
			sb.append(" start with ");
			sb.append(start);
			sb.append(" increment by ");
			sb.append(increment);
			// A CACHE_SIZE of exactly "0" maps to nocache; any other value is written as cache
			// followed by that value.
			if("0".equals(cache)){
				sb.append(" nocache ");
			}else{sb.append(" cache ");
				sb.append(cache);
			}
			// A flag other than N or Y adds no clause, which leaves Oracle's default in effect;
			// ORDER_FLAG below is handled the same way.
			if("N".equals(cycle)){
				sb.append(" nocycle ");
			}else if("Y".equals(cycle)){
				sb.append(" cycle");
			}
			if("N".equals(order)){
				sb.append(" noorder ");
			}else if("Y".equals(order)){
				sb.append(" order");
			}
			// For sequence S with MIN_VALUE 1, MAX_VALUE 9999, LAST_NUMBER 41, INCREMENT_BY 1,
			// CACHE_SIZE 20 and both flags N, this returns create sequence "S" minvalue 1 maxvalue
			// 9999 start with 41 increment by 1 cache 20 nocycle  noorder.
			return sb.toString();
		}
		return null;
	
	}

	@Override
	public void drop() throws SQLException {
		String sql = "drop sequence \"%s\"";
		debug(sql, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{escapeIdent(objName)});
	}

	private static String escapeIdent(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}
	
	@Override
	public boolean exist() throws SQLException {
		String sql = "select * from user_sequences where sequence_name='%s'";
		debug(sql, objName);
    	// Any nonzero count from user_sequences means the sequence exists.
    	if(SqlQueryUtil.getCountSql(conn, sql, new Object[]{StringUtil.sqlQuotTrans(objName)})!=0){
    		return true;
    	}else{
    		return false;
    	}
	}

}
