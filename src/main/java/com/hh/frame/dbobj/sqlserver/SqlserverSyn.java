/*
 * Represents a SQL Server synonym in a given schema and hands every operation to SqlserverObjUtil,
 * passing itself and the schema name. getProp, getCreateSql and exist also pass the sysobjects
 * type code SN, while drop passes the word synonym instead.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.sqlserver.util.SqlserverObjUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class SqlserverSyn extends AbsDbObj {
	private String schemaName;
	public SqlserverSyn(Connection conn,String schemaName,String objName,boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, false);
		this.schemaName=schemaName;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public Map<String, String> getProp() throws SQLException{
		return SqlserverObjUtil.getProp(this,schemaName, "SN");
	}

	@Override
	public String getCreateSql() throws SQLException{
		return SqlserverObjUtil.getCreateSql(this,schemaName, "SN");
	}
	
	@Override
	public void drop() throws SQLException {
		SqlserverObjUtil.drop(this, schemaName, "synonym");
	}
	
	@Override
	public boolean exist() throws SQLException {
		return SqlserverObjUtil.exist(this, schemaName, "SN");
	}

}
