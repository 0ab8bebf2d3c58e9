package com.hh.frame.dbobj.hhdb;

import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

//排他约束
public class HHdbXk extends AbsCons {

	private String schemaName;

	public HHdbXk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive,String prefix) {
		super(conn, tableName, keyName, isCaseSensitive, false);
		// The schema name is case-adjusted here before ConsUtil uses it in drop.
		this.schemaName = getProperCase(schemaName);
	}

	@Override
	public void drop() throws SQLException {
		// drop is the only operation that issues a statement. exist always returns false and the
		// getters return null.
		ConsUtil.dropCons(this, this.schemaName);

	}

	@Override
	public boolean exist() throws SQLException {
		return false;
	}

	@Override
	public List<String> getColumnNameList() throws SQLException {
		return null;
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		return null;
	}

	@Override
	public String getCreateSql() throws SQLException {
		return null;
	}

}
