/*
 * Represents a default constraint on a table in schemaName. Every operation goes to ConsUtil with
 * this object and the schema; all calls except drop also pass the constraint type ConsTypeEnum.D.
 * getDefaultValue builds on getProp, so each call goes through ConsUtil.getProp again.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.sqlserver.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class SqlserverDk extends AbsCons {
	private String schemaName;

	public SqlserverDk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive) {
		super(conn, tableName, keyName, isCaseSensitive, false);
		this.schemaName = schemaName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public List<String> getColumnNameList() throws SQLException {
		return ConsUtil.getColumnNameList(this, schemaName, ConsTypeEnum.D);
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		return ConsUtil.getProp(this, schemaName, ConsTypeEnum.D);
	}

	@Override
	public String getCreateSql() throws SQLException {
		return ConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.D);
	}

	@Override
	public void drop() throws SQLException {
		// drop takes no constraint type, unlike the other ConsUtil calls in this class.
		ConsUtil.dropCons(this, schemaName);
	}

	@Override
	public boolean exist() throws SQLException {
		return ConsUtil.consExist(this, schemaName, ConsTypeEnum.D);
	}

	/**
	 * Returns whatever getProp maps to the key "definition", so it relies on that key being
	 * present in ConsUtil's property map.
	 */
	public String getDefaultValue() throws SQLException {
		return this.getProp().get("definition");
	}
}
