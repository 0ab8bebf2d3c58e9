/*
 * Represents a SQL Server function in schemaName and passes each operation to SqlserverObjUtil
 * with this object and the schema. The property, source and existence lookups pass the object type
 * code "FN", while drop passes the keyword "function".
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.sqlserver.util.SqlserverObjUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class SqlserverFun extends AbsDbObj {
	private String schemaName;

	public SqlserverFun(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, false);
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
		return SqlserverObjUtil.getProp(this, schemaName, "FN");
	}

	@Override
	public String getCreateSql() throws SQLException {
		return SqlserverObjUtil.getCreateSql(this, schemaName, "FN");
	}

	@Override
	public void drop() throws SQLException {
		// drop receives "function" instead of the type code that the other three calls use.
		SqlserverObjUtil.drop(this, schemaName, "function");
	}

	@Override
	public boolean exist() throws SQLException {
		return SqlserverObjUtil.exist(this, schemaName, "FN");
	}

}
