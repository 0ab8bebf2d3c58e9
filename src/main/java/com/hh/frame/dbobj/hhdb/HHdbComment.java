/*
 * Reads and writes comments on tables and columns of one schema, with the table and column chosen
 * per call. Single-comment reads are handed to new HHdbTable or HHdbColumn objects built with the
 * same connection, schema, case flag and prefix, while the whole-table column read queries
 * prefix-named catalogs with the schema oid. Writes and drops first build a COMMENT ON statement
 * through the matching getCreateSql overload and then run it with SqlExeUtil.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsComment;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 表的备注（注释）
 * 
 * @Title: HHdbComment.java 
 *
 */
public class HHdbComment extends AbsComment {
	private String schemaName;
	public String prefix = "hh";

	public HHdbComment(Connection conn, String schemaName,boolean isCaseSensitive,String prefix) {
		super(conn,isCaseSensitive, false);
		this.schemaName = getProperCase(schemaName);
		this.prefix = prefix;
	}
	
	private void LMdebug(){
		String msg = new StringBuilder().append("调用类").append(HHdbComment.class.getName()).append("的")
				.append(new Exception().getStackTrace()[1].getMethodName()).append("方法").append("\n")
				.append("属性值：schemaName:").append(schemaName).append(",").append("prefix:").append(prefix)
				.toString();
		LM.debug(LM.Model.DB_OBJ.name(), msg);
	}

	@Override
	public String getTabComment(String tableName) throws SQLException {
		LMdebug();
		// A new HHdbTable is built on every call, and its getComment does the actual lookup.
		HHdbTable table = new HHdbTable(conn, schemaName, tableName,isCaseSensitive, prefix);
		table.prefix = prefix;
		return table.getComment();
	}

	@Override
	public String getColComment(String tableName, String colName) throws SQLException {
		LMdebug();
		HHdbColumn column = new HHdbColumn(conn, schemaName, tableName, colName,isCaseSensitive, prefix);
		column.prefix = prefix;
		// colName goes both to the constructor and to getComment, which matches on its argument.
		return column.getComment(colName);
	}

	@Override
	public List<List<String>> getColComment(String tableName) throws SQLException {
		LMdebug();
		String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		// The table name is case-adjusted here because it is compared directly with relname, while
		// the schema is matched by oid.
		tableName=getProperCase(tableName);
		String sql = "SELECT a.attname as colName,col_description(a.attrelid,a.attnum) as comment FROM " + prefix + "_class as c," + prefix + "_attribute as a where a.attrelid = c.oid and a.attnum>0 and  c.relnamespace='%s' and c.relname = '%s'";
		// One row per column with attnum > 0, each holding the column name and its col_description
		// value.
		return SqlQueryUtil.selectStrList(conn, sql,schemaOid , StringUtil.sqlQuotTrans(tableName));
	}

	@Override
	public void addTabComment(String tableName, String comment) throws SQLException {
		LMdebug();
		SqlExeUtil.executeUpdate(conn, getCreateSql(tableName, comment));
	}

	@Override
	public void addColComment(String tableName, String colName, String comment) throws SQLException {
		LMdebug();
		SqlExeUtil.executeUpdate(conn, getCreateSql(tableName, colName, comment));
	}

	@Override
	public void dropTabComment(String tableName) throws SQLException {
		LMdebug();
		// Dropping reuses the create statement with an empty comment string; no separate statement
		// is built.
		String createSql = getCreateSql(tableName, "");
		SqlExeUtil.executeUpdate(conn, createSql);
	}

	@Override
	public void dropColComment(String tableName, String colName) throws SQLException {
		LMdebug();
		String createSql = getCreateSql(tableName, colName, "");
		SqlExeUtil.executeUpdate(conn, createSql);

	}

	@Override
	public String getCreateSql(String tableName, String colName, String comment) throws SQLException {
		LMdebug();
		String sql = "comment on column %s.%s.%s is '%s'";
		// Table and column names are case-adjusted before quoting, and the comment goes through
		// StringUtil.sqlQuotTrans between single quotes, e.g. schema s, table t, column c gives
		// comment on column "s"."t"."c" is '...'.
		tableName=getProperCase(tableName);
		colName=getProperCase(colName);
		return String.format(sql, quoteIdent(this.schemaName), quoteIdent(tableName), quoteIdent(colName),StringUtil.sqlQuotTrans(comment));
	}

	@Override
	public String getCreateSql(String tableName, String comment) throws SQLException {
		LMdebug();
		String sql = "comment on table %s.%s is '%s'";
		tableName= getProperCase(tableName);
		return String.format(sql, quoteIdent(this.schemaName), quoteIdent(tableName), StringUtil.sqlQuotTrans(comment));
	}

	private static String quoteIdent(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

}
