/*
 * Lists the names of objects of one kind within a single schema of a SQL Server database. Tables
 * come from getMgTableNames. The other getters each pass a sysobjects xtype code (V, FN, P, TR,
 * SN, SO, R or D) to getObjNames, which filters on that code and on the schema name and returns
 * the names as a set.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsSession;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SqlserverSession extends AbsSession{
	private String schemaName;
	public SqlserverSession(Connection conn,String schemaName) {
		super(conn);
		this.schemaName=schemaName;
	}
	
	public Set<String> getMgTableNames() throws SQLException{
		String tableSql="select obj.name from  dbo.sysobjects obj left join sys.objects o on obj.name=o.name and obj.id=o.object_id left join sys.schemas s on o.schema_id=s.schema_id WHERE obj.xtype = 'U' AND s.name='%s'";
		debug(tableSql, StringUtil.sqlQuotTrans(schemaName));
		// The schema name goes through sqlQuotTrans because it sits in a quoted literal; the
		// single column of names is then collapsed into a set.
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, tableSql,StringUtil.sqlQuotTrans(schemaName)));
	}

	
	@Override
	public Set<String> getViewNames() throws SQLException{
		return getObjNames("V");
	}
	
	public Set<String> getFunNames() throws SQLException{
		return getObjNames("FN");
	}
	
	public Set<String> getProcNames() throws SQLException{
		return getObjNames("P");
	}
	
	public Set<String> getTriggerNames()throws SQLException {
		return getObjNames("TR");
	}
	
	public Set<String> getSynNames()throws SQLException {
		return getObjNames("SN");
	}
	
	public Set<String> getSeqNames()throws SQLException {
		return getObjNames("SO");
	}
	
	public Set<String> getRuleNames()throws SQLException {
		return getObjNames("R");
	}
	
	public Set<String> getDefaultNames()throws SQLException {
		return getObjNames("D");
	}
	public Set<String> getObjNames(String objType)throws SQLException {
		String sql="select o.name from sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid where xtype='%s' AND s.name='%s' ";
		// For D, only rows with parent_obj 0 are kept. This leaves out default constraints bound
		// to a table column and lists only standalone default objects.
		if(StringUtils.equalsAnyIgnoreCase(objType, "D")){
			sql=sql+"  AND o.parent_obj=0";
		}
		debug(sql, objType,StringUtil.sqlQuotTrans(schemaName));
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, objType,StringUtil.sqlQuotTrans(schemaName)));
	}

}
