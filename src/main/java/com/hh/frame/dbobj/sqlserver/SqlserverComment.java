/*
 * Reads, adds and drops MS_Description extended properties on SQL Server tables and columns,
 * limited to the schema held in schemaName. Reads join the sysobjects and syscolumns catalog views
 * with sys.schemas and sys.extended_properties. A table-level property is the row with minor_id 0,
 * and a column property matches minor_id to the column's colid. Adds go through the two
 * getCreateSql overloads. Each one first drops any existing description, then returns the add
 * statement for addTabComment or addColComment to execute. Every name passes through
 * StringUtil.sqlQuotTrans before it reaches a '%s' slot.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsComment;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class SqlserverComment extends AbsComment {
	/**
	 * Schema that every query and statement here is limited to; changing it through setSchemaName
	 * retargets later calls on the same instance.
	 */
	private String schemaName;

	public SqlserverComment(Connection conn, String schemaName, boolean isCaseSensitive) {
		super(conn, isCaseSensitive, false);
		this.schemaName = schemaName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public String getTabComment(String tableName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		// Converting to varchar(500) caps the returned description at 500 characters; the two
		// column queries below cap it at 100.
		sb.append("SELECT convert(varchar(500),se.[value]) as remarks from sysobjects so ");
		sb.append("left join sys.extended_properties se on so.id=se.major_id ");
		sb.append("left join sys.schemas s  ON  s.schema_id=so.uid ");
		// Type 'U' keeps user tables, and minor_id 0 picks the property on the table itself rather
		// than one on its columns. The two '%s' slots take schema, then table, in the order of the
		// argument array.
		sb.append("where type= 'U' and se.minor_id='0' AND se.name='MS_Description'  AND s.name='%s'  and so.name='%s' ");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName));
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sb.toString(),
				new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName) });
		return map.get("remarks");
	}

	@Override
	public String getColComment(String tableName, String colName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		// ISNULL turns a null property value into an empty string, so a matched column gives ""
		// here rather than null.
		sb.append("SELECT  ep.name,ISNULL(convert(varchar(100),ep.[value]), '') as REMARKS ");
		sb.append("from dbo.syscolumns col ");
		sb.append(" LEFT JOIN dbo.systypes t ON col.xtype = t.xusertype  ");
		sb.append("  left JOIN dbo.sysobjects obj ON (col.id = obj.id  AND obj.xtype = 'U'  AND obj.status >= 0 ) ");
		sb.append("  LEFT JOIN sys.schemas s ON (s.schema_id=obj.uid) ");
		sb.append(" LEFT JOIN sys.extended_properties ep ON col.id = ep.major_id   AND col.colid = ep.minor_id  ");
		// The column is matched by name as well as by schema and table; the three values fill the
		// slots in that order.
		sb.append(" WHERE s.name='%s' AND   obj.name = '%s' AND col.name='%s'  AND ep.name='MS_Description' ");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(colName));
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sb.toString(), new Object[] {
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(colName) });
		return map.get("REMARKS");
	}

	@Override
	public List<List<String>> getColComment(String tableName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT  col.name,ISNULL(convert(varchar(100),ep.[value]), '') as REMARKS ");
		sb.append(" from dbo.syscolumns col ");
		sb.append("  LEFT JOIN dbo.systypes t ON col.xtype = t.xusertype ");
		sb.append("  left JOIN dbo.sysobjects obj ON (col.id = obj.id  AND obj.xtype = 'U'  AND obj.status >= 0 )");
		sb.append("  LEFT JOIN sys.schemas s ON (s.schema_id=obj.uid)");
		sb.append(" LEFT JOIN sys.extended_properties ep ON col.id = ep.major_id   AND col.colid = ep.minor_id ");
		// Filtering ep.name in WHERE drops columns that have no description, so only described
		// columns are listed. Each row holds the column name first and then the remark.
		sb.append(" WHERE s.name='%s' AND   obj.name = '%s'  AND ep.name='MS_Description' ");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName));
		return SqlQueryUtil.selectStrList(conn, sb.toString(),
				new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName) });
	}

	@Override
	public void addTabComment(String tableName, String comment) throws SQLException {
		// Calling getCreateSql has already removed any existing table description, so only the add
		// statement runs here.
		String createSql = getCreateSql(tableName, comment);
		debug(createSql);
		SqlExeUtil.executeUpdate(conn, createSql);
	}

	@Override
	public void addColComment(String tableName, String colName, String comment) throws SQLException {
		String sql = getCreateSql(tableName, colName, comment);
		debug(sql);
		SqlExeUtil.executeUpdate(conn, sql);
	}

	@Override
	public void dropTabComment(String tableName) throws SQLException {
		// The two trailing nulls leave the column level empty, so the drop targets the property on
		// the table itself.
		String sql = "EXEC sp_dropextendedproperty 'MS_Description' , 'schema', '%s', 'table', '%s', null,null";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName));
		SqlExeUtil.executeUpdate(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName));
	}

	@Override
	public void dropColComment(String tableName, String colName) throws SQLException {
		// Here the third level is 'column', so only that column's description is dropped and the
		// table's own stays.
		String sql = "EXEC sp_dropextendedproperty 'MS_Description' , 'schema', '%s', 'table', '%s', 'column', '%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(colName));
		SqlExeUtil.executeUpdate(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(colName));
	}

	@Override
	public String getCreateSql(String tableName, String colName, String comment) throws SQLException {
		// This runs a lookup and, when a description exists, drops it at once, before the returned
		// statement is executed, because sp_addextendedproperty rejects a property name that
		// already exists. For example, a column described "old" loses that text here, and the
		// caller's executeUpdate then adds the new one.
		if (this.getColComment(tableName, colName) != null)
			dropColComment(tableName, colName);
		String sql = "EXEC sp_addextendedproperty 'MS_Description', '%s', 'schema', '%s', 'table', '%s', 'column', '%s'";
		// Arguments follow the template order: comment, schema, table, column.
		return String.format(sql, comment == null ? null : StringUtil.sqlQuotTrans(comment),
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(colName));
	}

	@Override
	public String getCreateSql(String tableName, String comment) throws SQLException {
		// Same drop-then-add order as the column overload, checked here through getTabComment.
		if (this.getTabComment(tableName) != null)
			dropTabComment(tableName);
		String sql = "EXEC sp_addextendedproperty 'MS_Description', '%s', 'schema', '%s', 'table', '%s', null, null";
		return String.format(sql, comment == null ? null : StringUtil.sqlQuotTrans(comment),
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName));
	}

}
