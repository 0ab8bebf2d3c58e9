/*
 * Reads and changes one column of a table in a schema on a database whose system catalogs carry a
 * configurable name prefix (default hh). Simple lookups query information_schema.columns by
 * schema, table and column name; catalog queries first resolve schema or table oids through
 * GetOidUtil and then join prefix-named catalog tables such as prefix_attribute and
 * prefix_constraint. getBean builds on getProp, getCreateSql builds on getBean, and getConsNameSet
 * builds on getColPosition. Every public method logs its caller and field values before querying.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsColumn;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 列
 * 
 * @Title: HHdbColumn.java
 * 
 */
public class HHdbColumn extends AbsColumn {
	private String schemaName;
	public String prefix = "hh";

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	private String columnName;

	public HHdbColumn(Connection conn, String schemaName, String tableName, String columnName, boolean isCaseSensitive,
			String prefix) {
		super(conn, tableName, columnName, isCaseSensitive, false);
		// The schema name is normalised once here through getProperCase; columnName is read only
		// by the debug log, while the queries use the inherited objName.
		this.schemaName = getProperCase(schemaName);
		this.prefix = prefix;
		this.columnName = columnName;
	}

	private void LMdebug() {
		String msg = new StringBuilder().append("调用类").append(HHdbColumn.class.getName()).append("的")
				.append(new Exception().getStackTrace()[1].getMethodName()).append("方法").append("\n")
				.append("属性值：schemaName:").append(schemaName).append(",").append("tableName:").append(tableName)
				.append(",").append("columnName:").append(columnName).append(",").append("prefix:").append(prefix)
				.toString();
		LM.debug(LM.Model.DB_OBJ.name(), msg);
	}

	/**
	 * 获取列属性相关信息
	 */
	@Override
	public Map<String, String> getProp() throws SQLException {
		LMdebug();
		// Values are passed through StringUtil.sqlQuotTrans before going between single quotes,
		// and SqlQueryUtil fills the %s markers with those arguments in order.
		String sql = "select * from information_schema.columns where table_schema='%s' and table_name = '%s' and column_name='%s'";
		return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
	}

	public String getColType() throws SQLException {
		LMdebug();

		String sql = "select udt_name from information_schema.columns where table_schema='%s' and table_name = '%s' and column_name='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
		return map.get("udt_name");
	}

	public List<Map<String, String>> getAllColumnp() throws SQLException {
		LMdebug();

		String tableOid = GetOidUtil.getTableOid(conn, schemaName, tableName, isCaseSensitive, prefix);
		// format_type renders each type with its modifier, the default expression is cut to its
		// first 128 characters, primary_key is true when the column's attnum appears in the conkey
		// array of a constraint with contype 'p', and distribution_key is always FALSE; attnum > 0
		// skips system columns and attisdropped hides dropped ones.
		String sql = "SELECT a.attname AS name, " + prefix + "_catalog.format_type (a.atttypid, a.atttypmod) AS datatype,\t"
				+ "   a.attnotnull AS NULLABLE," + "a.attnum AS id," + "(SELECT SUBSTRING (" + prefix + "_catalog."
				+ prefix + "_get_expr (d.adbin, d.adrelid) FOR 128) AS default_value FROM " + prefix + "_catalog."
				+ prefix + "_attrdef d WHERE d.adrelid = a.attrelid AND d.adnum = a.attnum AND a.atthasdef) AS default_value,"
				+ "EXISTS (SELECT 1 FROM (SELECT unnest(conkey) attnum FROM " + prefix + "_constraint WHERE conrelid = a.attrelid AND contype = 'p') c"
				+ " WHERE c.attnum =a.attnum) AS primary_key, FALSE AS distribution_key, d.description AS COMMENT \tFROM "
				+ prefix + "_attribute a LEFT OUTER JOIN " + prefix + "_description d " + "ON (a.attrelid = d.objoid AND d.objsubid = a.attnum)"
				+ "WHERE a.attrelid ='%s' AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
		return SqlQueryUtil.selectStrMapList(conn, sql, tableOid);
	}

	/**
	 * 获取所有列信息
	 */
	@Override
	public List<Map<String, String>> getAllProp() throws SQLException {
		LMdebug();
		// character_maximum_length is aliased to 长度, so callers find the length under that key
		// rather than under the column's own name.
		String sql = "select column_name,udt_name,data_type,character_maximum_length  长度,numeric_scale,is_nullable,ordinal_position ,column_default  from information_schema.columns"
				+ " where table_schema='%s' and table_name = '%s'";
		List<Map<String, String>> selectStrMapList = SqlQueryUtil.selectStrMapList(conn, sql,
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName));
		// Each row costs further lookups through getComment, stored under the key comment, so a
		// table with 10 columns needs at least 11 queries.
		for (Map<String, String> map : selectStrMapList) {
			map.put("comment", getComment(map.get("column_name")));
		}
		return selectStrMapList;
	}

	public List<Map<String, String>> getConstraints() throws SQLException {
		LMdebug();
		String tableOid = GetOidUtil.getTableOid(conn, schemaName, tableName, isCaseSensitive, prefix);
		// DISTINCT drops identical rows that the outer joins can repeat; the depend and class
		// joins supply the backing index name and its owner role, and the description join the
		// constraint's comment.
		String sql = "SELECT DISTINCT conname as name, contype, condeferrable, condeferred, ci.relname AS indexname,ct.relname AS tablename,ri.rolname AS indexowner,cn.confdeltype, cn.confupdtype,"
				+ prefix + "_get_constraintdef(cn.oid, TRUE) AS condef,cn.oid,cn.oid as id,de.description" + " FROM " + prefix + "_class ct," + prefix + "_constraint cn "
				+ "LEFT OUTER JOIN " + prefix + "_depend d ON (cn.oid = d.refobjid) " + "LEFT OUTER JOIN "
				+ prefix + "_class ci ON (d.objid = ci.oid) " + "LEFT OUTER JOIN " + prefix + "_roles ri ON (ci.relowner = ri.oid) "
				+ "LEFT OUTER JOIN " + prefix + "_description de ON (de.objoid = cn.oid) " + "WHERE cn.conrelid = ct.oid "
				+ "AND ct.oid ='%s'";

		return SqlQueryUtil.selectStrMapList(conn, sql, tableOid);
	}

	@Override
	public String getComment(String colName) throws SQLException {
		LMdebug();
		// Matches on relname plus relnamespace rather than a table oid, and uses the colName
		// argument instead of objName, so one instance can read comments of other columns in the
		// same table.
		String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		String sql = "SELECT col_description(a.attrelid,a.attnum) as comment FROM " + prefix + "_class as c," + prefix
				+ "_attribute as a where a.attrelid = c.oid and a.attnum>0 and c.relname = '%s' and c.relnamespace='%s' and a.attname='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(tableName),
				schemaOid, StringUtil.sqlQuotTrans(colName));
		// A missing or empty result yields an empty string rather than null.
		if (map != null && map.size() > 0) {
			return map.get("comment");
		}
		return "";
	}

	@Override
	public boolean isNull() throws SQLException {
		LMdebug();
		String sql = "select is_nullable from information_schema.columns where table_schema='%s' and table_name='%s' and column_name='%s' ";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
		String flag = map.get("is_nullable");
		// Only the exact string YES counts as nullable; NO or any other value gives false.
		if ("YES".equals(flag)) {
			return true;
		}
		return false;
	}

	@Override
	public ColDefineBean getBean() throws SQLException {
		LMdebug();
		Map<String, String> map = this.getProp();
		ColDefineBean bean = new ColDefineBean();
		bean.setName(map.get("column_name"));
		bean.setType(map.get("data_type"));
		// A length such as 20 becomes the define (20), while a blank length gives an empty define;
		// getCreateSql appends this directly to the type.
		String define = map.get("character_maximum_length");
		if (StringUtils.isBlank(define)) {
			bean.setDefine("");
		} else {
			bean.setDefine(String.format("(%s)", define));
		}
		bean.setDefValue(map.get("column_default"));
		bean.setComment(this.getComment(this.objName));
		// isNull keeps the raw information_schema text, YES or NO, not a boolean.
		bean.addProp("isNull", map.get("is_nullable"));
		return bean;
	}

	@Override
	public void drop() throws SQLException {
		LMdebug();
		String sql = "ALTER TABLE %s.%s DROP COLUMN %s";
		// Identifiers are double-quoted by quoteIdent, so names keep their exact case and may
		// contain spaces or quotes.
		SqlExeUtil.executeUpdate(conn, sql, quoteIdent(schemaName), quoteIdent(tableName), quoteIdent(objName));

	}

	@Override
	public boolean exist() throws SQLException {
		LMdebug();
		String sql = "select column_name from information_schema.columns where table_schema='%s' and table_name='%s' and column_name='%s' ";
		return SqlQueryUtil.existData(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),
				StringUtil.sqlQuotTrans(objName));
	}

	public String getColPosition() throws SQLException {
		LMdebug();
		String sql = "select ordinal_position from information_schema.columns where table_schema='%s' and table_name='%s' and column_name='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
				StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
		return map.get("ordinal_position");
	}

	@Override
	public Set<String> getConsNameSet() throws SQLException {
		LMdebug();
		// The column's ordinal position is matched against each constraint's key array: for
		// position 3 the filter is conkey @> '{3}', true for every constraint whose conkey
		// contains 3, multi-column ones included.
		String colPosition = this.getColPosition();
		String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		String tableOid = GetOidUtil.getTableOid(conn, schemaName, tableName, isCaseSensitive, prefix);

		String sql = "select conname from " + prefix + "_constraint WHERE connamespace='%s' and conrelid='%s' and conkey @>'{%s}'";
		List<String> consList = SqlQueryUtil.selectOneColumn(conn, sql, schemaOid, tableOid, colPosition);
		return ListUtil.toSet(consList);
	}

	@Override
	public String getCreateSql() throws SQLException {
		LMdebug();
		StringBuffer sb = new StringBuffer();
		ColDefineBean bean = getBean();
		String colType = bean.getType();
		String define = bean.getDefine();
		// For schema public, table t, column name with type character varying and define (20),
		// this yields alter table "public"."t" add column "name" character varying(20); the bean's
		// default value, nullability and comment are not included.
		sb.append(String.format("alter table %s.%s add column %s %s", quoteIdent(schemaName),
				quoteIdent(tableName), quoteIdent(objName), colType + define));
		return sb.toString();
	}

	private static String quoteIdent(String name) {
		// Embedded double quotes are doubled, e.g. a"b becomes "a""b"; String.valueOf turns a null
		// name into the quoted word null.
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
}
