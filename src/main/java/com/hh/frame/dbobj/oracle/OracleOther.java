package com.hh.frame.dbobj.oracle;

import com.hh.frame.dbobj.base.AbsDbObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Generic holder for Oracle object types without a dedicated class. Every query returns null or
 * false, and drop does nothing.
 */
public class OracleOther extends AbsDbObj {

	/**
	 * The short constructor defaults to case-insensitive names.
	 */
	public OracleOther(Connection conn, String objName, String type) {
		this(conn, objName, false, type);
	}

	public OracleOther(Connection conn, String objName,
			boolean isCaseSensitive, String type) {
		super(conn, objName, isCaseSensitive, false);
	}
	
	public String getStatus() {
		return null;
	}

	public String getCreateSql() {
		return null;
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		return null;
	}

	@Override
	public void drop() throws SQLException {
	}

	@Override
	public boolean exist() throws SQLException {
		return false;
	}


}
