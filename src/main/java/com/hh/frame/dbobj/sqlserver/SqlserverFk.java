/*
 * Represents a foreign key on a table in schemaName. Column, property, source and existence
 * lookups go to ConsUtil with the constraint type ConsTypeEnum.R. The referenced table and columns
 * come from ConsUtil's foreign-key helpers, with this object and the schema as inputs.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.base.AbsFk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.sqlserver.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlserverFk extends AbsFk {

	private String schemaName;

	public SqlserverFk(Connection conn, String schemaName, String tableName, String keyName,
			boolean isCaseSensitive) {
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
	public String getRefTabName() throws SQLException {
		// Reads the "table_name" entry of the map that ConsUtil returns for the referenced table.
		return ConsUtil.getFkeyReftable(this, schemaName).get("table_name");
	}

	@Override
	public Set<String> getRefColNameSet() throws SQLException {
		// LinkedHashSet keeps the order of ConsUtil's list and drops repeats, so [id, code, id]
		// becomes {id, code}.
		Set<String> set = new LinkedHashSet<String>();
		List<String> list = ConsUtil.getFkeyRefCol(this, schemaName);
		for (String s : list)
			set.add(s);
		return set;
	}

	@Override
	public List<String> getColumnNameList() throws SQLException {
		return ConsUtil.getColumnNameList(this, schemaName, ConsTypeEnum.R);
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		return ConsUtil.getProp(this, schemaName, ConsTypeEnum.R);
	}

	@Override
	public String getCreateSql() throws SQLException {
		return ConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.R);
	}

	@Override
	public void drop() throws SQLException {
		// Shares ConsUtil.dropCons with the default-constraint class; no constraint type is
		// passed.
		ConsUtil.dropCons(this, schemaName);
	}

	@Override
	public boolean exist() throws SQLException {
		return ConsUtil.consExist(this, schemaName, ConsTypeEnum.R);
	}

}
