/*
 * Unique-key constraint that reuses DB2Pk's behaviour and changes only the generated DDL:
 * getCreateSql asks ConsUtil for a type U definition over the constraint's column list.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.dbobj.db2.util.ConsUtil;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * @Description:数据库唯一约束对象
 *
 */
public class DB2Uk extends DB2Pk {

	/**
	 * Held here separately from the parent. The overridden getter and setter use this copy, which
	 * is set after the parent constructor runs.
	 */
	private String schemaName;
	

	public DB2Uk(Connection conn,String schemaName,String tableName, String keyName, boolean isCaseSensitive) {
		super(conn,schemaName,tableName,keyName,isCaseSensitive);
		this.schemaName = getProperCase(schemaName);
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
		return ConsUtil.getConsCreateSql(this, schemaName, getColumnNameList(), ConsTypeEnum.U);
	}

}
