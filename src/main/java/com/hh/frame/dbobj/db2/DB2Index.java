/*
 * Reads and drops a DB2 index through the SYSCAT.INDEXES and SYSCAT.INDEXCOLUSE catalog views.
 * getProp fetches the index's catalog row, and getType, isUnique and getCreateSql each read fields
 * from a fresh copy of it. getColumnNameList supplies the ordered, quoted column list that
 * getCreateSql splits into key and INCLUDE parts. Each catalog method runs its own query, so
 * results reflect the catalog at the moment of the call.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsIndex;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DB2Index extends AbsIndex {

	private String schemaName;

	/**
	 * The schema name goes through getProperCase like the table and index names given to super;
	 * setSchemaName later stores its argument unchanged.
	 */
	public DB2Index(Connection conn, String schemaName, String tableName, String indexName, boolean isCaseSensitive) {
		super(conn, tableName, indexName, isCaseSensitive, true);
		this.schemaName = this.getProperCase(schemaName);
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public long getBytes() throws SQLException {
		return 0;
	}

	@Override
	public String getType() throws SQLException {
		Map<String, String> map = getProp();
		return map.get("INDEXTYPE");
	}

	/**
	 * Returns the SYSCAT.INDEXES row for this schema, table and index name as a column-to-string
	 * map. getType, isUnique and getCreateSql each call it again rather than caching the row.
	 */
	@Override
	public Map<String, String> getProp() throws SQLException {
		String sql = "select * from syscat.indexes where indschema='%s' and TABNAME='%s' AND INDNAME='%s'";
		super.debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName) });
	}

	@Override
	public List<String> getColumnNameList() throws SQLException {
		// Rows come back in COLSEQ order, so list position matches key position. Each name is
		// wrapped in double quotes and a 'D' COLORDER appends DESC, so column B stored with D
		// becomes "B" DESC.
		String sql = "SELECT * FROM SYSCAT.INDEXCOLUSE WHERE INDSCHEMA='%s' AND INDNAME='%s' ORDER BY COLSEQ";
		super.debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, sql,
				new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName) });
		List<String> colList = new ArrayList<String>();
		for (Map<String, String> map : list) {
			String colName = String.format("\"%s\"", map.get("COLNAME"));
			String colOrder = map.get("COLORDER");
			// Any COLORDER other than D leaves the column without a direction keyword, which means
			// ascending.
			if (colOrder.equals("D")) {
				colName += " DESC";
			}
			colList.add(colName);
		}
		return colList;
	}

	@Override
	public String getCreateSql() throws SQLException {
		String uniqueStr = "";
		if (isUnique()) {
			uniqueStr = "unique";
		}
		// When the index is not unique the text has a double space. Example: create unique index
		// "S"."IX" on "S"."T" ("A","B" DESC). A unique index keys on its first UNIQUE_COLCOUNT
		// columns; the columns after them go into its INCLUDE list.
		List<String> cols = getColumnNameList();
		// With three columns and UNIQUE_COLCOUNT 2, the key takes columns 0 and 1 and the third
		// goes to INCLUDE. A non-unique index uses every column as key, so keyCount equals the
		// size and no INCLUDE clause is added.
		int keyCount = uniqueStr.isEmpty() ? cols.size() : Integer.parseInt(getProp().get("UNIQUE_COLCOUNT"));
		String sql = String.format("create %s index \"%s\".\"%s\" on \"%s\".\"%s\" (%s)", uniqueStr, this.schemaName,
				objName, this.schemaName, tableName, StringUtils.join(cols.subList(0, keyCount), ","));
		if (keyCount < cols.size()) {
			sql += String.format(" include (%s)", StringUtils.join(cols.subList(keyCount, cols.size()), ","));
		}
		return sql;
	}

	@Override
	public void drop() throws SQLException {
		// Schema and index name are wrapped in double quotes before formatting, while the debug
		// call logs them without quotes.
		String sql = " drop index %s.%s";
		debug(sql, this.schemaName, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[] { "\"" + this.schemaName + "\"", "\"" + objName + "\"" });
	}

	@Override
	public boolean exist() throws SQLException {
		// Runs the same query as getProp but only tests whether any row comes back.
		String sql = "select * from syscat.indexes where indschema='%s' and TABNAME='%s' AND INDNAME='%s'";
		super.debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.existData(conn, sql, new Object[] { StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName) });
	}

	@Override
	public boolean isUnique() throws SQLException {
		Map<String, String> map = getProp();
		String unique = map.get("UNIQUERULE");
		// UNIQUERULE 'U' (unique) and 'P' (the index of a primary key) count as unique; 'D' returns
		// false.
		if (unique.equals("U") || unique.equals("P")) {
			return true;
		}
		return false;
	}

	/**
	 * A narrower read than getProp that returns only owner, uniqueness rule, index type and
	 * remarks.
	 */
	public Map<String, String> getMgProp() throws SQLException {
		String sql = "select OWNER, UNIQUERULE, INDEXTYPE, REMARKS from syscat.indexes where indschema='%s' and TABNAME='%s' AND INDNAME='%s'";
		super.debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName) });
	}

}
