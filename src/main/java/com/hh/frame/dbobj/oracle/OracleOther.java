package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.DbObjUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic holder for Oracle object types without a dedicated class. type is the OBJECT_TYPE of
 * user_objects (e.g. JAVA SOURCE); the object is served the way OracleType serves a type.
 */
public class OracleOther extends AbsDbObj {

	private String type;

	/**
	 * The short constructor defaults to case-insensitive names.
	 */
	public OracleOther(Connection conn, String objName, String type) {
		this(conn, objName, false, type);
	}

	public OracleOther(Connection conn, String objName,
			boolean isCaseSensitive, String type) {
		super(conn, objName, isCaseSensitive, true);
		this.type = type;
	}
	
	public String getStatus() throws SQLException {
		return getProp().get("STATUS");
	}

	public String getCreateSql() throws SQLException {
		// Source lines in LINE order, behind "create or replace ", as OracleType builds it.
		String sql = "SELECT TEXT FROM USER_SOURCE WHERE TYPE = ? and name = ? ORDER BY NAME, LINE";
		debug(sql, type, objName);
		StringBuilder content = new StringBuilder("create or replace ");
		for (Map<String, String> map : DbObjUtil.selectStrMapList(conn, sql, type, objName)) {
			content.append(map.get("TEXT"));
		}
		return content.toString();
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		String sql = "select * from user_objects where object_type = ? and object_name = ?";
		debug(sql, type, objName);
		List<Map<String, String>> list = DbObjUtil.selectStrMapList(conn, sql, type, objName);
		return list.isEmpty() ? new LinkedHashMap<String, String>() : list.get(0);
	}

	@Override
	public void drop() throws SQLException {
		String sql = "drop %s \"%s\"";
		debug(sql, type, objName);
		SqlExeUtil.executeUpdate(conn, sql, type, objName);
	}

	@Override
	public boolean exist() throws SQLException {
		return !getProp().isEmpty();
	}

}
