/*
 * Models a SQL Server standalone default object in the schema held in schemaName. Such a default
 * is created apart from any table, so sys.objects lists it with type 'D' and parent_object_id 0.
 * exist checks the catalog for it, getCreateSql reads its source through sp_helptext, and getProp
 * reports the table columns bound to it. drop first unbinds every bound column and only then
 * issues DROP DEFAULT, since SQL Server refuses to drop a default that is still bound.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlserverDefault extends AbsDbObj {
	private String schemaName;

	public SqlserverDefault(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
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
		return this.getMgProp();
	}

	@Override
	public String getCreateSql() throws SQLException {
		// When the default is not found, null is returned and no sp_helptext call is made.
		if (this.exist()) {
			// sp_helptext returns the object's source in the "Text" column, one row per line; the
			// rows are joined in order.
			String sql = "EXECUTE sp_helptext \"%s.%s\"";
			debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
					StringUtil.sqlserverSymbolTransBeforeWhere(objName));
			List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql,
					new Object[] { StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
							StringUtil.sqlserverSymbolTransBeforeWhere(objName) });
			StringBuilder text = new StringBuilder();
			for (Map<String, String> map : mapList) {
				text.append(map.get("Text"));
			}
			return text.toString();
		} else
			return null;
	}

	@Override
	public void drop() throws SQLException {
		// Unbinding has to finish before the DROP DEFAULT below. Each statement names the column
		// as 'schema.table.column', using values from the binding query.
		List<Map<String, String>> mapList = getDefaultDefColumn();
		List<String> list = new ArrayList<String>();
		for (Map<String, String> map : mapList) {
			list.add("EXEC sp_unbindefault '" + StringUtil.sqlQuotTrans(map.get("tableSchema")) + "."
					+ StringUtil.sqlQuotTrans(map.get("tableName")) + "." + StringUtil.sqlQuotTrans(map.get("colName"))
					+ "'");
		}
		// All unbind statements go in one batch; a default bound to nothing gives an empty list
		// here.
		SqlExeUtil.batchExecute(conn, list);
		String sql = " DROP DEFAULT \"%s\".\"%s\"";
		debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
				StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		SqlExeUtil.executeUpdate(conn, sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
				StringUtil.sqlserverSymbolTransBeforeWhere(objName));
	}

	@Override
	public boolean exist() throws SQLException {
		// parent_object_id 0 excludes default constraints, which belong to a table, so only
		// standalone defaults are counted.
		String sql = " SELECT s.name FROM sys.objects o "
				+ " LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id " + " WHERE o.type='D' AND o.parent_object_id=0 "
				+ "AND s.name='%s' AND o.name='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		int count = SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(objName));
		// True when the count for the query is above zero.
		return count > 0;
	}

	/**
	 * Lists the columns bound to this default, each with its table and that table's schema.
	 */
	private List<Map<String, String>> getDefaultDefColumn() throws SQLException {
		StringBuffer querySql = new StringBuffer();
		querySql.append(" SELECT ts.name AS tableSchema,t.name AS tableName,ac.name AS colName FROM sys.objects o ");
		querySql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id  ");
		// This is an inner join, so only columns whose default_object_id points at this default
		// produce rows; a default bound to nothing returns an empty list.
		querySql.append(" JOIN sys.all_columns ac ON ac.default_object_id=o.object_id ");
		querySql.append(" LEFT JOIN sys.objects t ON ac.object_id=t.object_id ");
		querySql.append(" LEFT JOIN sys.schemas ts ON ts.schema_id=t.schema_id ");
		querySql.append(" WHERE o.type='D' AND o.parent_object_id=0 ");
		querySql.append("AND s.name='%s' AND o.name='%s' ");
		debug(querySql.toString(), new Object[] { StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(objName)});
		return SqlQueryUtil.selectStrMapList(conn, querySql.toString(),
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
	}

	/**
	 * Builds a map from table name to bound column name. A table with two columns bound to this
	 * default keeps only the column seen last: rows (T, a) then (T, b) leave T -> b.
	 */
	public Map<String, String> getMgProp() throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		List<Map<String, String>> mapList = getDefaultDefColumn();
		for (Map<String, String> m : mapList) {
			map.put(m.get("tableName"), m.get("colName"));
		}
		return map;
	}
}
