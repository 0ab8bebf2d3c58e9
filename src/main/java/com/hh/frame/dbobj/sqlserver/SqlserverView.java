/*
 * Reads, scripts, checks and drops one SQL Server view. Lookups query INFORMATION_SCHEMA.VIEWS by
 * schema and view name, each passed through StringUtil.sqlQuotTrans because it is placed inside
 * single quotes. Each SQL text is sent to debug with the same arguments just before it runs.
 * Dropping uses bracket-quoted identifiers instead.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.sqlserver.util.SqlserverObjUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class SqlserverView extends AbsDbObj {
	private String schemaName;

	public SqlserverView(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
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
		// Returns the whole matching VIEWS row as strings keyed by column name.
		String sql = "SELECT * FROM INFORMATION_SCHEMA.VIEWS where table_schema='%s' and table_name='%s' ";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(objName));
	}

	@Override
	public String getCreateSql() throws SQLException {
		// The view's script is the stored VIEW_DEFINITION text.
		String sql = "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS where table_schema='%s' and table_name='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(objName));
		// The key must match the column name VIEW_DEFINITION exactly as written in the select list
		// above.
		return map.get("VIEW_DEFINITION");
	}

	@Override
	public void drop() throws SQLException {
		// Identifiers sit inside square brackets, so they are escaped with
		// SqlserverObjUtil.bracketTrans rather than the quote escaping used by the lookups.
		String sql = "drop view [%s].[%s]";
		debug(sql, SqlserverObjUtil.bracketTrans(schemaName), SqlserverObjUtil.bracketTrans(objName));
		SqlExeUtil.executeUpdate(conn, sql, SqlserverObjUtil.bracketTrans(schemaName), SqlserverObjUtil.bracketTrans(objName));
	}

	@Override
	public boolean exist() throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM INFORMATION_SCHEMA.VIEWS where table_schema='%s' and table_name='%s' ");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		int count = SqlQueryUtil.getCountSql(conn, sb.toString(), StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(objName));
		// True only when exactly one VIEWS row matches; zero rows gives false.
		return count == 1;
	}

	public Map<String, String> getMgProp() throws SQLException {
		// Narrower than getProp: returns only the definition, check option and updatable flag of
		// the view.
		String sql="SELECT VIEW_DEFINITION,CHECK_OPTION,IS_UPDATABLE FROM INFORMATION_SCHEMA.VIEWS where table_schema='%s' and table_name='%s' ";
		debug(sql,StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
	}
	
}
