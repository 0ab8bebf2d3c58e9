/*
 * Reads one table constraint from catalog tables whose names start with the given prefix (prefix +
 * "_constraint", "_class" and so on), and builds or runs statements that add, drop or defer it.
 * Most lookups first resolve the schema and table oids through GetOidUtil, then find the
 * constraint row by namespace oid, relation oid and the AbsCons name. Column positions from conkey
 * or confkey are turned into an SQL list and mapped to names through information_schema.columns,
 * keeping key order, and getConsCreateSql joins those names into an ALTER TABLE ... ADD CONSTRAINT
 * statement. Every statement runs on base.getConn().
 */
package com.hh.frame.dbobj.hhdb.utils;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.MapUtil;
import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.enumerate.DefaultPropertyEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConsUtil {
	
	/**
	 * Returns the names of the constraint's own columns, ordered as in conkey rather than by
	 * column position; isCaseSensitive only affects the oid lookups.
	 */
	public static List<String> getColumnNameList(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix) throws SQLException {
		// conkey 为约束对应列的序号
		String indexs = getConsDepColPosition(base, schemaName, isCaseSensitive, prefix, "conkey");
		// ordered as in the key: (2,1) becomes ",2,1," and each column goes by where ",n," stands in it
		String sql = " select column_name from information_schema.columns where table_schema='%s' and table_name='%s' and ordinal_position in %s order by position(','||ordinal_position||',' in translate('%s', '()', ',,'))";

		// Escaping comes after getConsDepColPosition, which needs the raw name for its oid
		// lookups; from here on the name is used as a quoted string literal.
		schemaName = StringUtil.sqlQuotTrans(schemaName);
		// The same position list fills both the IN clause and the ordering string, e.g. "(2,1)"
		// yields the column at position 2 first, then position 1.
		return SqlQueryUtil.selectOneColumn(base.getConn(), sql, new Object[] { schemaName, StringUtil.sqlQuotTrans(base.getTableName()), indexs, indexs });
	}

	/**
	 * Returns one row with the constraint name, table name, the definition from
	 * prefix_get_constraintdef, the oid and the comment; the schema is matched by nspname text
	 * here, not through GetOidUtil, so isCaseSensitive is unused.
	 */
	public static Map<String, String> getProp(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix) throws SQLException {

		// DISTINCT is needed because the left join to prefix_depend can give several rows for one
		// constraint, while none of the selected columns come from the joined d, ci or ri tables.
		String sql = "SELECT DISTINCT "
				+ " conname as 约束名称, "
				+ " ct.relname AS  表名,"
				+prefix+"_get_constraintdef(cn.oid, TRUE) AS 定义,cn.oid as  约束id,de.description as 注解 "
				+ "FROM "
				+prefix+"_class ct,"
				+prefix+"_constraint cn  "
				+ "LEFT OUTER JOIN "+prefix+"_depend d ON (cn.oid = d.refobjid) "
				+ "LEFT OUTER JOIN "+prefix+"_class ci ON (d.objid = ci.oid) "
				+ "LEFT OUTER JOIN "+prefix+"_roles ri ON (ci.relowner = ri.oid) "
				+ "LEFT OUTER JOIN "+prefix+"_description de ON (de.objoid = cn.oid) "
				+ "WHERE cn.conrelid = ct.oid "
				+ "AND cn.conname ='%s' AND ct.relname='%s' AND ct.relnamespace=(select oid from "+prefix+"_namespace where nspname='%s')";
		return SqlQueryUtil.selectOneStrMap(base.getConn(), sql, new Object[] { StringUtil.sqlQuotTrans(base.getName()), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(schemaName) });
	}

	public static void dropCons(AbsCons base, String schemaName) throws SQLException {
		String sql = "ALTER TABLE %s.%s drop CONSTRAINT %s";
		// All three names are quoted, so they must match the stored names exactly, including case.
		SqlExeUtil.executeUpdate(base.getConn(), sql, new Object[] { quoteIdent(schemaName), quoteIdent(base.getTableName()), quoteIdent(base.getName()) });
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, e.g. a"b becomes "a""b"; a
	 * null name becomes "null" in quotes through String.valueOf.
	 */
	public static String quoteIdent(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	public static boolean consExist(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix) throws SQLException {
		String schemaOid = GetOidUtil.getSchemaOid(base.getConn(), schemaName, isCaseSensitive, prefix);
		String tableOid = GetOidUtil.getTableOid(base.getConn(), schemaName, base.getTableName(), isCaseSensitive, prefix);

		String sql = "select conname from "+prefix+"_constraint where connamespace='%s' and conrelid='%s' and conname='%s' ";
		// Any non-zero count of rows with this namespace oid, table oid and name means the
		// constraint exists.
		if (SqlQueryUtil.getCountSql(base.getConn(), sql, new Object[] { schemaOid, tableOid, StringUtil.sqlQuotTrans(base.getName()) }) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the ADD CONSTRAINT statement from the stored catalog data, e.g. ALTER TABLE "s"."t"
	 * ADD CONSTRAINT "c" primary key (a,b); the column names are joined as they come back, without
	 * quoting.
	 */
	public static String getConsCreateSql(AbsCons base, String schemaName, ConsTypeEnum cons_type, boolean isCaseSensitive, String prefix) throws SQLException {
		List<String> colNames = getColumnNameList(base, schemaName, isCaseSensitive, prefix);
		String fields = "(";
		// The list must hold at least one name: with a single name get(0) is used, and an empty
		// list makes get(0) throw.
		if (colNames.size() > 1) {
			fields += StringUtils.join(colNames, ',');
		} else {
			fields += colNames.get(0);
		}
		fields += ")";
		String keyType = "";
		if (cons_type.equals(ConsTypeEnum.P)) {
			keyType = "primary key";

		} else if (cons_type.equals(ConsTypeEnum.U)) {
			keyType = "unique";

		} else if (cons_type.equals(ConsTypeEnum.C)) {
			keyType = "check";
			// For a check constraint the column list is replaced entirely by the consrc text,
			// though the columns were still looked up above.
			fields = getCheckRule(base, schemaName, isCaseSensitive, prefix);

		}
		// For a type other than P, U, C or R, keyType stays empty, so only the name and the column
		// list follow ADD CONSTRAINT.
		String sql = String.format("ALTER TABLE %s.%s ADD CONSTRAINT %s %s %s", quoteIdent(schemaName), quoteIdent(base.getTableName()), quoteIdent(base.getName()), keyType, fields);

		// A foreign key rebuilds the whole statement; the referenced table is written in the same
		// schema as the owning table, e.g. ... foreign key (a) references "s"."t2" (id).
		if (cons_type.equals(ConsTypeEnum.R)) {
			List<String> consFkeyRefCols = getConsFkeyRefCol(base, schemaName, isCaseSensitive, prefix);
			String reftable = getFkeyReftable(base, schemaName, isCaseSensitive, prefix);

			keyType = "foreign key";

			String refFields = "(";
			// As with the own columns, at least one referenced column is needed or get(0) throws.
			if (consFkeyRefCols.size() > 1) {
				refFields += StringUtils.join(consFkeyRefCols, ',');
			} else {
				refFields += consFkeyRefCols.get(0);
			}
			refFields += ")";
			sql = String.format("ALTER TABLE %s.%s ADD CONSTRAINT %s %s %s references %s.%s %s", quoteIdent(schemaName), quoteIdent(base.getTableName()), quoteIdent(base.getName()), keyType,
					fields, quoteIdent(schemaName), quoteIdent(reftable), refFields);
		}

		return sql;
	}

	/**
	 * Returns the consrc column of the matching constraint row, which getConsCreateSql uses as the
	 * body of a check constraint.
	 */
	public static String getCheckRule(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix) throws SQLException {
		String schemaOid = GetOidUtil.getSchemaOid(base.getConn(), schemaName, isCaseSensitive, prefix);
		String tableOid = GetOidUtil.getTableOid(base.getConn(), schemaName, base.getTableName(), isCaseSensitive, prefix);
		String sql = "select consrc from "+prefix+"_constraint where connamespace='%s' and conrelid='%s' and conname='%s' ";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(base.getConn(), sql, new Object[] { schemaOid, tableOid, StringUtil.sqlQuotTrans(base.getName()) });

		return map.get("consrc");
	}

	// keyColumn: conkey for the constraint's own columns, confkey for those a foreign key references.
	private static String getConsDepColPosition(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix, String keyColumn) throws SQLException {
		String schemaOid = GetOidUtil.getSchemaOid(base.getConn(), schemaName, isCaseSensitive, prefix);
		String tableOid = GetOidUtil.getTableOid(base.getConn(), schemaName, base.getTableName(), isCaseSensitive, prefix);
		// keyColumn is placed in the SQL unescaped; within this class it is only ever "conkey" or
		// "confkey".
		String sql = "select  " + keyColumn + " from "+prefix+"_constraint where connamespace='%s' and conrelid='%s' and conname='%s'  ";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(base.getConn(), sql, new Object[] { schemaOid, tableOid, StringUtil.sqlQuotTrans(base.getName()) });
		// The array comes back as text such as "{2,1}" and ends up as "(2,1)", ready for an IN
		// clause.
		String conkey = map.get(keyColumn);
		StringBuffer sb = new StringBuffer();
		// With no array value the method returns an empty string.
		if (conkey != null) {
			// 将数组形式 {1,2} 转为 SQL 的 (1,2)，并去掉双引号
			conkey = conkey.replace("{", "(");
			conkey = conkey.replace("}", ")");
			for (int i = 0; i < conkey.length(); i++) {

				if (conkey.charAt(i) != ('"')) {
					sb.append(conkey.charAt(i));

				}

			}
		}

		return sb.toString();
	}

	/**
	 * Same ordered lookup as getColumnNameList, but positions come from confkey and names from the
	 * referenced table, looked up in the constraint's own schema.
	 */
	public static List<String> getConsFkeyRefCol(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix) throws SQLException {
		String fkeyIndexs = getConsDepColPosition(base, schemaName, isCaseSensitive, prefix, "confkey");
		String refTablename = getFkeyReftable(base, schemaName, isCaseSensitive, prefix);

		String sql = " select column_name from information_schema.columns where table_schema='%s' and table_name='%s' and ordinal_position in %s order by position(','||ordinal_position||',' in translate('%s', '()', ',,'))";

		schemaName = StringUtil.sqlQuotTrans(schemaName);
		refTablename = StringUtil.sqlQuotTrans(refTablename);
		return SqlQueryUtil.selectOneColumn(base.getConn(), sql, new Object[] { schemaName, refTablename, fkeyIndexs, fkeyIndexs });
	}

	/**
	 * Finds the referenced table's name by joining the constraint's confrelid to prefix_class.
	 */
	public static String getFkeyReftable(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix) throws SQLException {
		String schemaOid = GetOidUtil.getSchemaOid(base.getConn(), schemaName, isCaseSensitive, prefix);
		String tableOid = GetOidUtil.getTableOid(base.getConn(), schemaName, base.getTableName(), isCaseSensitive, prefix);
		String sql = "select  relname from "+prefix+"_constraint c left join "+prefix+"_class h on c.confrelid=h.oid  where connamespace='%s' and conrelid='%s' and conname='%s'  ";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(base.getConn(), sql, new Object[] { schemaOid, tableOid, StringUtil.sqlQuotTrans(base.getName()) });
		return map.get("relname");
	}

	/**
	 * Reads the deferrable, initially-deferred and validated flags, passes them with the
	 * constraint defaults from DefaultPropertyEnum to MapUtil.removeSameValue, and returns that
	 * same map.
	 */
	public static Map<String, String> getMgProp(AbsCons base, String schemaName, boolean isCaseSensitive, String prefix) throws SQLException {
		String schemaOid = GetOidUtil.getSchemaOid(base.getConn(), schemaName, isCaseSensitive, prefix);
		String tableOid = GetOidUtil.getTableOid(base.getConn(), schemaName, base.getTableName(), isCaseSensitive, prefix);

		String sql = "select condeferrable,condeferred,convalidated from "+prefix+"_constraint where connamespace='%s' and conrelid='%s' and conname='%s'  ";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(base.getConn(), sql, new Object[] { schemaOid, tableOid, StringUtil.sqlQuotTrans(base.getName()) });

		MapUtil.removeSameValue(map, DefaultPropertyEnum.Hhdb.Con.getDefaultValueMap());

		return map;
	}
	
	/**
	 * base only supplies the connection; the table comes from tableName and is matched by relname
	 * alone, and only the enum values P, U and F are mapped to a contype letter.
	 */
	public static Map<String, String> getConType(AbsCons base,  String tableName,ConsTypeEnum consType, String prefix) throws SQLException {
		String type = null;
		if (consType.equals(ConsTypeEnum.P)) {
			type = "p";
		}else if (consType.equals(ConsTypeEnum.U)) {
			type = "u";
		}else if (consType.equals(ConsTypeEnum.F)) {
			type = "f";
		}
		
		// Joining prefix_attribute on conkey[1] reports just the first column of a multi-column
		// key, with its type name.
		String sql = "select a.attname as colname,b.typname as typename,d.conname as pk_name, d.contype from "
				+prefix+"_constraint  d inner join "+prefix+"_class c "+
			"on d.conrelid = c.oid "+
			"inner join "+prefix+"_attribute a on a.attrelid = c.oid "+
			"and  a.attnum = d.conkey[1] "+
			"inner join "+prefix+"_type b on b.oid = a.atttypid "+
			"where c.relname = '%s' "+
			"and d.contype='%s'";
		// A null table name is passed on as null instead of being escaped.
		String relName = tableName == null ? null : StringUtil.sqlQuotTrans(tableName);
		return SqlQueryUtil.selectOneStrMap(base.getConn(), sql, new Object[] { relName ,type});
		}

	
	/**
	 * <p> 函数名称	 : setdeferrable
	 * <p> 函数功能	 : 当前事务约束检查(前提是约束的condeferrable为true，即是约束才可以设置延时)
	 * @throws SQLException 
	 * 
	 */
	public static void setdeferrable(AbsCons base, String keyName) throws SQLException{
		// The name goes inside the template's own double quotes, so a constraint is deferred only
		// for the current transaction and only if it was declared deferrable.
		String sql =  "set constraints \"%s\" deferred";
		SqlExeUtil.executeUpdate(base.getConn(), sql, new Object[] {quoteKeyName(keyName)});
	}
	
	/**
	 * <p> 函数名称	 : deferrable
	 * <p> 函数功能	 : 立即约束检查
	 * @throws SQLException 
	 * 
	 */
	public static void deferrable(AbsCons base, String keyName) throws SQLException{
		// Switches the named constraint back to being checked at once, after each statement, for
		// the current transaction.
		String sql =  "set constraints \"%s\" IMMEDIATE ";
		SqlExeUtil.executeUpdate(base.getConn(), sql, new Object[] {quoteKeyName(keyName)});
	}

	/**
	 * Unlike quoteIdent it adds no outer quotes, because both templates above already enclose the
	 * name in them; inner quotes are still doubled.
	 */
	private static String quoteKeyName(String keyName) {
		return String.valueOf(keyName).replace("\"", "\"\"");
	}

}
