/*
 * Represents one SQL Server trigger in a schema and hands every operation to SqlserverObjUtil with
 * the schema name and a type code: "TR" for property lookup, create script and existence check,
 * and "trigger" for dropping.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.sqlserver.util.SqlserverObjUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class SqlserverTrigger extends AbsDbObj{
	/**
	 * Schema that qualifies the trigger name in every SqlserverObjUtil call; changing it through
	 * setSchemaName retargets all later calls.
	 */
	private String schemaName;

	public SqlserverTrigger(Connection conn, String schemaName,String objName,boolean isCaseSensitive) {
		super(conn,objName,isCaseSensitive,false);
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
		return SqlserverObjUtil.getProp(this, schemaName, "TR");
	}


	@Override
	public String getCreateSql() throws SQLException {
		return SqlserverObjUtil.getCreateSql(this, schemaName, "TR");
	}


	@Override
	public void drop() throws SQLException {
		SqlserverObjUtil.drop(this, schemaName, "trigger");
	}


	@Override
	public boolean exist() throws SQLException {
		return SqlserverObjUtil.exist(this, schemaName, "TR");
	}
}
