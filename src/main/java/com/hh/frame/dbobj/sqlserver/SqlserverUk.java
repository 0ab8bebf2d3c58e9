/*
 * Models a SQL Server unique constraint by reusing the primary-key class and changing only the
 * generated script, which ConsUtil builds with type U as an alter table ... add constraint ...
 * unique (columns) statement.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.sqlserver.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class SqlserverUk extends SqlserverPk {
	/**
	 * This class's own copy of the schema; getCreateSql and the overridden accessors read and
	 * write this field.
	 */
	private String schemaName;
	
	
	public SqlserverUk(Connection conn, String schemaName,String tableName, String keyName, boolean isCaseSensitive) {
		super(conn, schemaName,tableName, keyName, isCaseSensitive);
		this.schemaName = schemaName;
	}
	

	@Override
	public String getSchemaName() {
		return schemaName;
	}


	@Override
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}




	@Override
	public String getCreateSql() throws SQLException {
		return ConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.U);
	}
	
}
