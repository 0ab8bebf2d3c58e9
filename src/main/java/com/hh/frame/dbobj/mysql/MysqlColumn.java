/*
 * Reads and changes one MySQL column through information_schema.COLUMNS, KEY_COLUMN_USAGE and
 * TABLE_CONSTRAINTS. Query methods pass schemaName, tableName and objName through
 * StringUtil.mysqlSymbolTransAfterWhere for values placed inside '%s' string literals. drop and
 * the generated column clause use mysqlSymbolTransBeforeWhere for names placed inside backticks.
 * getProp is the shared source: getBean and getCreateSql both read its map, keyed by
 * information_schema field names. Nothing is cached, so every call runs a fresh query on the given
 * connection.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsColumn;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * mysql列对象
 */
public class MysqlColumn extends AbsColumn{
	/**
	 * Schema holding the table, normalised by getProperCase in both constructors and used in every
	 * query filter.
	 */
	private String schemaName;

	/**
	 * Shortcut for the case-insensitive form; the delegated constructor has already stored the
	 * normalised schema name before the assignment below.
	 */
	public MysqlColumn(Connection conn, String schemaName, String tableName, String columnName) {
		this(conn, schemaName, tableName, columnName, false);
		this.schemaName = getProperCase(schemaName);
	}

	public MysqlColumn(Connection conn, String schemaName, String tableName, String columnName,
                       boolean isCaseSensitive) {
		super(conn, tableName, columnName, isCaseSensitive, false);
		this.schemaName = getProperCase(schemaName);
	}

	/**
	 * 获取列属性
	 *
	 * @return column_name,data_type,column_type,numeric_precision,column_default,extra,
	 *                      numeric_scale,is_nullable,column_comment,character_set_name,collation_name
     */
	@Override
	public List<Map<String, String>> getAllProp() throws SQLException {
		// Filters by schema and table only, so the list holds one map per column of the table, not
		// just this column; objName plays no part here.
		String sql = "select COLUMN_NAME,DATA_TYPE,COLUMN_TYPE,NUMERIC_PRECISION,COLUMN_DEFAULT,EXTRA,NUMERIC_SCALE,IS_NULLABLE,COLUMN_COMMENT,CHARACTER_SET_NAME,COLLATION_NAME from information_schema.`COLUMNS` where TABLE_SCHEMA='%s' AND table_name='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
		debug(sql, schName, tabName);
		return SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{schName, tabName});
	}

	/**
	 * 获取列注释
	 *
	 *@return 列注释
     */
	@Override
	public String getComment(String colName) throws SQLException {
		// Looks up the column named by the argument rather than this object's objName, within this
		// object's schema and table.
		String sql = " select COLUMN_COMMENT from information_schema.columns where TABLE_SCHEMA='%s' AND table_name='%s'  and COLUMN_NAME='%s' ";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransAfterWhere(this.tableName);
		colName = StringUtil.mysqlSymbolTransAfterWhere(colName);
		debug(sql, schName, tabName, colName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tabName, colName});
		return map.get("COLUMN_COMMENT");
	}


	/**
	 * 获取列属性
	 *
	 * @return map
	 */
	@Override
	public java.util.Map<String,String> getProp() throws SQLException {
		// select * gives every information_schema.COLUMNS field for this one column, keyed by
		// field name (COLUMN_TYPE, IS_NULLABLE, CHARACTER_SET_NAME, ...); getBean and getCreateSql
		// depend on those keys.
		String sql = "select * from information_schema.`COLUMNS` where TABLE_SCHEMA = '%s'  AND TABLE_NAME='%s' AND COLUMN_NAME='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransAfterWhere(this.tableName);
		String colName = StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		debug(sql, schName, tabName, colName);
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tabName, colName});
	}

	/**
	 * 是否允许空
	 *
	 * @return true->允许空 false->不允许空
     */
	@Override
	public boolean isNull() throws SQLException {
		String sql = "select is_nullable  from information_schema.`COLUMNS` where table_schema = '%s' and TABLE_name='%s' and COLUMN_name='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransAfterWhere(this.tableName);
		String colName = StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		debug(sql, schName, tabName, colName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tabName, colName});
		// Only the text NO, in any case, makes this false; YES or a missing value counts as
		// nullable.
		return !StringUtils.equalsIgnoreCase(map.get("is_nullable"), "NO");
	}

	/**
	 * 获取列属性对象
	 *
	 * @return 列属性对象
     */
	@Override
	public ColDefineBean getBean() throws SQLException {
		java.util.Map<String, String> map = getProp();
		ColDefineBean colDefineBean = new ColDefineBean();
		colDefineBean.setName(objName);
		// COLUMN_TYPE keeps length and flags, e.g. varchar(32) or int(10) unsigned, where
		// DATA_TYPE would give only varchar or int.
		colDefineBean.setType(map.get("COLUMN_TYPE"));
		// The default is copied raw, without the quoting that getCreateSql adds.
		colDefineBean.setDefValue(map.get("COLUMN_DEFAULT"));
		return colDefineBean;
	}

	/**
	 * 获取列相关约束
	 *
	 * @return 列相关约束
     */
	@Override
	public Set<String> getConsNameSet() throws SQLException {
		Set<String> set = new HashSet<String>();
		// DISTINCT plus the HashSet mean each constraint name appears once; the set has no defined
		// order.
		StringBuffer sb = new StringBuffer(" select DISTINCT kcu.CONSTRAINT_NAME ");
		sb.append("from information_schema.KEY_COLUMN_USAGE kcu,(select * from information_schema.`TABLE_CONSTRAINTS`) tc ");
		sb.append("where kcu.CONSTRAINT_NAME=tc.CONSTRAINT_NAME AND ");
		// The join matches name, table and schema because a constraint name such as PRIMARY
		// repeats across tables.
		sb.append("kcu.TABLE_NAME=tc.TABLE_NAME AND kcu.CONSTRAINT_SCHEMA=tc.CONSTRAINT_SCHEMA  AND tc.TABLE_SCHEMA='%s' AND tc.TABLE_NAME = '%s' AND kcu.COLUMN_NAME='%s'");
		String sql = sb.toString();
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransAfterWhere(this.tableName);
		String colName = StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		debug(sql, schName, tabName, colName);
		List<java.util.Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{schName, tabName, colName});
		for (java.util.Map<String, String> map : mapList) {
			set.add(map.get("CONSTRAINT_NAME"));
		}
		return set;
	}

	/**
	 * 获取列定义语句
	 *
	 * @return 列定义语句
     */
	@Override
	public String getCreateSql() throws SQLException {
		// Produces a column definition fragment, not a full statement, e.g. `name` varchar(20)
		// CHARACTER SET utf8mb4 COLLATE utf8mb4_bin DEFAULT NULL   COMMENT 'x'.
		Map<String, String> prop = getProp();
		StringBuffer sb = new StringBuffer();
		sb.append("`" +StringUtil.mysqlSymbolTransBeforeWhere(objName)+"` ");
		sb.append(prop.get("COLUMN_TYPE") + " ");
		// Charset and collation are written only when both are non-blank; numeric columns have
		// neither, so they get no CHARACTER SET clause.
		if(StringUtils.isNotBlank(prop.get("CHARACTER_SET_NAME")) && StringUtils.isNotBlank(prop.get("COLLATION_NAME"))){
			sb.append(" CHARACTER SET " + prop.get("CHARACTER_SET_NAME") + " COLLATE " + prop.get("COLLATION_NAME"));
		}

		// CURRENT_TIMESTAMP on timestamp or datetime (MariaDB: current_timestamp()) is a keyword and
		// must stay unquoted, as must a literal MariaDB gives quoted already ('a'). Every other
		// default is quoted, so int default 0 gives DEFAULT '0'.
		String defValue = prop.get("COLUMN_DEFAULT");
		// Built before the nullability branch, but appended only on the paths that keep a real
		// default.
		String defSql = (StringUtils.equalsAnyIgnoreCase(prop.get("DATA_TYPE"), "timestamp", "datetime")
				&& StringUtils.startsWithIgnoreCase(defValue, "CURRENT_TIMESTAMP")) || StringUtils.startsWith(defValue, "'")
				? " DEFAULT " + defValue : " DEFAULT '" + StringUtil.mysqlSymbolTransAfterWhere(defValue) + "'";
		// A NOT NULL column with a blank default gets no DEFAULT clause at all, so int NOT NULL
		// auto_increment becomes `id` int  NOT NULL  auto_increment.
		if (prop.get("IS_NULLABLE").equals("NO")) {
			sb.append(" NOT NULL ");
			if (StringUtils.isNotBlank(prop.get("COLUMN_DEFAULT"))) {
				sb.append(defSql);
			}
		} else {
			// MariaDB gives the text NULL for a nullable column without default.
			if (StringUtils.isBlank(prop.get("COLUMN_DEFAULT")) || prop.get("COLUMN_DEFAULT").equals("NULL")) {
				// The explicit NULL keeps a timestamp column nullable where the server would
				// otherwise treat timestamp columns as NOT NULL by default.
				if (StringUtils.equalsIgnoreCase(prop.get("DATA_TYPE"), "timestamp")) {
					sb.append(" NULL DEFAULT NULL ");
				} else {
					sb.append(" DEFAULT NULL ");
				}
			} else {
				sb.append(defSql);
			}
		}
		// EXTRA, such as auto_increment, is appended verbatim after a space.
		sb.append(" " + prop.get("EXTRA"));
		// Only a null comment skips the clause; an empty comment still yields COMMENT ''.
		if(prop.get("COLUMN_COMMENT") != null){
			sb.append(" COMMENT '" + StringUtil.mysqlSymbolTransAfterWhere(prop.get("COLUMN_COMMENT")) + "'");
		}
		return sb.toString();
	}

	/**
	 * 删除列
	 *
     */
	@Override
	public void drop() throws SQLException {
		// Names sit inside backticks here, so they pass through the BeforeWhere translator rather
		// than the literal one.
		String sql = "alter table `%s`.`%s` drop column `%s`";
		String schName = StringUtil.mysqlSymbolTransBeforeWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransBeforeWhere(this.tableName);
		String colName = StringUtil.mysqlSymbolTransBeforeWhere(this.objName);
		debug(sql, schName, tabName, colName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{schName, tabName, colName});
	}

	/**
	 * 判断列是否存在
	 *
	 * @return true->存在 false->不存在
     */
	@Override
	public boolean exist() throws SQLException {
		String sql = "select *  from information_schema.`COLUMNS` where table_schema = '%s' and TABLE_name='%s' and COLUMN_name='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String tabName = StringUtil.mysqlSymbolTransAfterWhere(this.tableName);
		String colName = StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		debug(sql, schName, tabName, colName);
		// Schema, table and column together match at most one row, so the count is 0 or 1.
		int count = SqlQueryUtil.getCountSql(conn, sql, new Object[]{schName, tabName, colName});
		return count > 0;
	}
}
