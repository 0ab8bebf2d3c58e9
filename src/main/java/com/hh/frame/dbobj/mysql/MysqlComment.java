/*
 * Reads and writes MySQL table and column comments, with reads taken from
 * information_schema.TABLES or COLUMNS. Writes go through the getCreateSql overloads. A table
 * comment uses ALTER TABLE ... COMMENT. A column comment needs a full MODIFY COLUMN definition,
 * which getColCreateSql rebuilds from the column's current type, charset, collation, nullability,
 * default and EXTRA before the comment is appended. Dropping a comment means writing an empty one.
 * Table and column names go through getProperCase before lookup, while schemaName is used as
 * passed to the constructor.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsComment;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * mysql注释对象
 */
public class MysqlComment extends AbsComment{
	private String schemaName;

	public MysqlComment(Connection conn, String schemaName,
                        boolean isCaseSensitive) {
		super(conn, isCaseSensitive, false);
		this.schemaName = schemaName;
	}

	/**
	 * 获取表注释
	 *
	 *@return 表注释
     */
	@Override
	public String getTabComment(String tableName)  throws SQLException {
		tableName = getProperCase(tableName);
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		tableName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
		String sql = "select TABLE_COMMENT from information_schema.`TABLES` where TABLE_SCHEMA='%s' and table_name='%s'";
		debug(sql, schName, tableName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tableName});
		return map.get("TABLE_COMMENT");
	}

	/**
	 *获取列注释
	 *@return 列注释
	 */
	@Override
	public String getColComment(String tableName, String colName)  throws SQLException {
		tableName = getProperCase(tableName);
		String sql = "select COLUMN_COMMENT from information_schema.`COLUMNS` where TABLE_SCHEMA='%s' and TABLE_NAME ='%s' and column_name='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		tableName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
		colName = StringUtil.mysqlSymbolTransAfterWhere(colName);
		debug(sql, schName, tableName, colName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tableName, colName});
		return map.get("COLUMN_COMMENT");
	}

	/**
	 * 获取表中所有列注释
	 */
	@Override
	public List<List<String>> getColComment(String tableName) throws SQLException {
		// Returns one row per column of the table, each holding the two selected fields, name then
		// comment.
		String sql = "select column_name,COLUMN_COMMENT from information_schema.`COLUMNS` where TABLE_SCHEMA='%s' and TABLE_NAME ='%s'";
		tableName = getProperCase(tableName);
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		tableName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
		debug(sql, schName, tableName);
		return SqlQueryUtil.selectStrList(conn, sql, new Object[]{schName, tableName});
	}

	/**
	 * 添加表注释
	 *
     */
	@Override
	public void addTabComment(String tableName, String comment)  throws  SQLException {
		String sql = getCreateSql(tableName, comment);
		// The statement is fully formatted already, so no arguments are passed.
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{});
	}

	/**
	 * 添加列注释
	 *
     */
	@Override
	public void addColComment(String tableName, String colName, String comment)   throws  SQLException {
		SqlExeUtil.executeUpdate(conn, getCreateSql(tableName, colName, comment), new Object[]{});
	}

	/**
	 * 删除表注释
	 *
     */
	@Override
	public void dropTabComment(String tableName) throws  SQLException {
		// There is no separate drop statement: setting COMMENT='' clears the table comment.
		String createSql = getCreateSql(tableName, "");
		SqlExeUtil.executeUpdate(conn, createSql, new Object[]{});
	}

	/**
	 * 删除列注释
	 *
     */
	@Override
	public void dropColComment(String tableName, String colName)  throws  SQLException {
		// Clears the comment by re-applying the column's full definition with comment ''.
		SqlExeUtil.executeUpdate(conn, getCreateSql(tableName, colName, ""), new Object[]{});
	}

	/**
	 * 获取添加/删除列注释的sql语句
	 *
	 *@return add/drop sql
     */
	@Override
	public String getCreateSql(String tableName, String colName, String comment)   throws  SQLException {
		String colCreateSql = getColCreateSql(tableName, colName);
		// The rebuilt definition becomes a format string a second time, so each % is doubled
		// first; a default such as '5%' would otherwise be read as a format specifier and make
		// String.format fail.
		colCreateSql=colCreateSql.replace("%", "%%") + " comment '%s' ";
		comment = StringUtil.mysqlSymbolTransAfterWhere(comment);
		debug(colCreateSql, comment);
		return String.format(colCreateSql, comment);
	}

	/**
	 * Rebuilds the column's current definition as an ALTER TABLE ... MODIFY statement without a
	 * comment, for getCreateSql to append one. Example: int NOT NULL default 0 with empty EXTRA
	 * gives alter table `s`.`t` MODIFY column `c` int  NOT NULL  DEFAULT '0' .
	 */
	public String getColCreateSql(String tableName, String colName) throws SQLException {
		String sql;
		Map<String, String> map;
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransAfterWhere(getProperCase(tableName));
		String columnName = StringUtil.mysqlSymbolTransAfterWhere(getProperCase(colName));
		sql = "select COLUMN_TYPE, CHARACTER_SET_NAME ,COLLATION_NAME,IS_NULLABLE,COLUMN_DEFAULT,EXTRA from information_schema.`COLUMNS` where TABLE_SCHEMA='%s' and TABLE_NAME ='%s' and COLUMN_NAME='%s'";
		debug(sql, schName, tabName, columnName);
		map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tabName, columnName});
		String columnType = map.get("COLUMN_TYPE");
		String characterSetName = map.get("CHARACTER_SET_NAME");
		String collationName = map.get("COLLATION_NAME");
		String isNullable = map.get("IS_NULLABLE");
		String columnDefault = map.get("COLUMN_DEFAULT");
		String extra = map.get("EXTRA");
		String nullSql;
		// Anything but YES, including a missing value, becomes NOT NULL.
		if (StringUtils.equalsIgnoreCase(isNullable,"YES")) {
			nullSql= " NULL ";
		} else {
			nullSql= " NOT NULL ";
		}
		// The default is unquoted only for time types whose default contains a letter, and for a
		// literal MariaDB gives quoted already ('a'). For example, datetime default
		// CURRENT_TIMESTAMP stays bare, while '2000-01-01 00:00:00' has no letter and is quoted.
		// The NULL that MariaDB gives for a nullable column without default adds nothing.
		if (columnDefault != null && !(nullSql.equals(" NULL ") && columnDefault.equals("NULL"))) {
			// time types with a keyword default (e.g. CURRENT_TIMESTAMP) stay unquoted
			if ((StringUtils.containsIgnoreCase(columnType,"time")
					&& Pattern.compile(".*[a-zA-Z].*").matcher(columnDefault).matches())
					|| columnDefault.startsWith("'")) {
				nullSql=nullSql+" DEFAULT " + columnDefault + " ";
			} else if (columnType != null) {
				nullSql=nullSql+ " DEFAULT '" + StringUtil.mysqlSymbolTransAfterWhere(columnDefault) + "' ";
			}
		}
		// EXTRA (e.g. on update CURRENT_TIMESTAMP) is carried over on both paths.
		nullSql=nullSql+extra;

		// Charset and collation are spliced in only when non-null, so numeric columns get neither;
		// the final %s takes nullSql, which carries the default and EXTRA.
		String createSql = "alter table `%s`.`%s` MODIFY column `%s` %s "
				+ (characterSetName == null ? "" : " CHARACTER SET " + characterSetName)
				+ (collationName == null ? "" : " COLLATE  " + collationName)+ "%s";
		// The names were translated for string literals above; here they are translated again from
		// the raw values with the backtick form, for the identifiers in the ALTER statement.
		schName = StringUtil.mysqlSymbolTransBeforeWhere(this.schemaName);
		tableName = StringUtil.mysqlSymbolTransBeforeWhere(getProperCase(tableName));
		colName = StringUtil.mysqlSymbolTransBeforeWhere(getProperCase(colName));
		debug(createSql, schName, tableName, colName, columnType, nullSql);
		return String.format(createSql, schName, tableName, colName, columnType, nullSql);
	}

	/**
	 * 获取添加/删除表注释的sql语句
	 *
	 * @return add/drop sql
     */
	@Override
	public String getCreateSql(String tableName, String comment) throws  SQLException {
		tableName = getProperCase(tableName);
		String schName = StringUtil.mysqlSymbolTransBeforeWhere(this.schemaName);
		tableName = StringUtil.mysqlSymbolTransBeforeWhere(tableName);
		comment = StringUtil.mysqlSymbolTransAfterWhere(comment);

		// Example: table orders with comment Sales gives ALTER TABLE `s`.`orders` COMMENT='Sales'.
		String createSql="ALTER TABLE `%s`.`%s` COMMENT='%s'";

		debug(createSql, schName, tableName, comment);
		return String.format(createSql, schName, tableName, comment);
	}


}
