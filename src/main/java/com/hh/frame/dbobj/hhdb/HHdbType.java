/*
 * Reads a user-defined type from catalog tables named with a configurable prefix and rebuilds DDL
 * for it. getProp finds the type by schema oid and name, either as a composite type backed by a
 * composite relation or as a domain, enum, range or pseudo type, and returns its name, kind letter
 * and oid. getCreateSql, drop and exist all start from that map. getCreateSql uses the kind letter
 * to pick a builder, and each builder runs its own catalog query through the matching *Rs method
 * before assembling the text. Each method logs its caller and the field values through LMdebug
 * before it queries.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Type类
 * 
 */
public class HHdbType extends AbsDbObj {

	/**
	 * Normalized by getProperCase. It resolves the namespace oid in getProp and qualifies every
	 * name the builders write.
	 */
	protected String schemaName;
	
	/**
	 * Catalog table prefix: "hh" gives hh_type, hh_class and so on. The constructor always
	 * overwrites this default.
	 */
	public String prefix = "hh";
	
	/**
	 * Kept as passed and read only by LMdebug. Lookups use the inherited objName instead.
	 */
	private String typeName;
	
	/**
	 * typeName goes to the superclass as the object name, while schemaName is case-adjusted here.
	 */
	public HHdbType(Connection conn, String schemaName, String typeName, boolean isCaseSensitive,String prefix) {
		super(conn, typeName, isCaseSensitive, false);
		this.schemaName = getProperCase(schemaName);
		this.prefix = prefix;
		this.typeName = typeName;
	}

	private void LMdebug() {
		// Frame 1 of a fresh stack trace is the method that called LMdebug, so a call from getProp
		// logs "getProp".
		String str = "调用类" + HHdbType.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName() + "方法" + "\n"
			+ "属性值：schemaName:" + schemaName + ","+"typeName:"+ typeName+","+"prefix:" + prefix;
		LM.debug(LM.Model.DB_OBJ.name(), str);
	}
	/**
	 * 获取Type基本信息
	 */
	@Override
	public Map<String, String> getProp() throws SQLException {
		LMdebug();
		// The type's namespace is matched by oid, so the schema name must be turned into an oid
		// first.
		String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		// The first branch keeps only composite types whose relation kind is also composite, so
		// table row types are left out. The second branch takes domains (d), enums (e), ranges (r)
		// and pseudo types (p). Any other kind matches neither branch.
		String sql = new StringBuilder()
				.append("SELECT t.typname as typname, t.typtype as typtype, c.oid as oid FROM ")
				.append(prefix).append("_type t, ").append(prefix).append("_class c ")
				.append("WHERE t.typnamespace = '%s' AND t.typname='%s' ")
				.append("AND t.typrelid = c.oid ")
				.append("AND t.typtype = 'c' ")
				.append("AND c.relkind = 'c' ")
				.append("UNION ")
				.append("SELECT d.typname as typname, d.typtype as typtype, d.oid as oid FROM ")
				.append(prefix).append("_type d  ")
				.append("WHERE d.typnamespace = '%s' AND d.typname='%s' ")
				.append("AND d.typtype IN ('d', 'e','r','p') ")
				.append("ORDER BY typname").toString();
		// The name sits inside single quotes in the SQL, so its own single quotes are doubled
		// first.
		String name = StringUtil.sqlQuotTrans(objName);
		// The arguments fill the four %s in order: schemaOid, name, schemaOid, name.
		return SqlQueryUtil.selectOneStrMap(conn, sql, schemaOid, name ,schemaOid, name);
	}

	/**
	 * 获取类型的创建语句
	 */
	@Override
	public String getCreateSql() throws SQLException {
		LMdebug();
		Map<String, String> map = getProp();
		String typeKind = map.get("typtype");
		String name = map.get("typname");
		String typeoid = map.get("oid");

		String result = "";
		// The kind letter from getProp picks the builder. A letter outside c, d, e, r and p leaves
		// the empty string.
		if (typeKind.equalsIgnoreCase("c")) {
			result = getCompositeCode(typeoid, name);
		} else if (typeKind.equalsIgnoreCase("d")) {
			result = getDomainCode(typeoid, name);
		} else if (typeKind.equalsIgnoreCase("e")) {
			result = getEnumCode(typeoid, name);
		} else if (typeKind.equalsIgnoreCase("r")) {
			result = getRangeCode(typeoid, name);
		} else if (typeKind.equalsIgnoreCase("p")) {
			// Pseudo types get only the bare statement with the unqualified name.
			result = "create type " + name;
		}
		return result;
	}
	
	/**
	 * Returns one row per live attribute in column order. attnum > 0 skips system columns, and
	 * dropped attributes are filtered out. format_type renders each type together with its
	 * modifier.
	 */
	protected List<Map<String, Object>> getCompositeRs(String typeoid) throws SQLException{
		LMdebug();
		String cSql = new StringBuilder()
			.append("SELECT a.attname, ")
			.append(prefix).append("_catalog.format_type(a.atttypid, a.atttypmod) as datatype ")
			.append("FROM ") 
			.append(prefix).append("_type t, ")
			.append(prefix).append("_class c, ")
			.append(prefix).append("_attribute a ")
			.append("WHERE t.typrelid = c.oid ")
			.append("AND c.reltype=t.oid ")
			.append("AND c.oid = a.attrelid ")
			.append("AND t.typtype = 'c' ")
			.append("AND c.relkind = 'c' ")
			.append("AND c.oid = '%s' ")
			.append("AND a.attnum > 0 ")
			.append("AND NOT a.attisdropped ")
			.append("ORDER BY a.attnum").toString();
		return SqlQueryUtil.select(conn,cSql, typeoid);
	}
	
	/**
	 * 获取Composite类型语句
	 */
	protected String getCompositeCode(String typeoid, String name) throws SQLException {
		LMdebug();
		List<Map<String, Object>> rs = getCompositeRs(typeoid);
		// The drop statement is written as a SQL comment, so running the script never drops
		// anything.
		String result = "-- DROP TYPE " + schemaName+"."+name + ";\n";
		result += "\n";
		String atts = ""; // attribute of the type
		for (Map<String, Object> map : rs) {
			atts += "\t" + map.get("attname") + "\t" + map.get("datatype") + ",\n";
		}

		if (!atts.equals("")) {
			// Removes the final ",\n". Attributes a integer and b text give
			// "\ta\tinteger,\n\tb\ttext" followed by "\n)". With no attributes, only the drop
			// comment is returned.
			atts = atts.substring(0, atts.length() - 2);
			result += "CREATE TYPE " + schemaName+"."+name + " AS ( \n";
			result += atts + "\n)";
		}
		return result;
	}
	
	protected List<Map<String, Object>> getDomainRs(String typeoid) throws SQLException{
		LMdebug();
		// Yields the base type with its modifier, every constraint definition on the domain joined
		// by spaces into check, the default expression and the not-null flag.
		String dSql = new StringBuilder().append("SELECT ")
				.append(prefix).append("_catalog.format_type(t.typbasetype, t.typtypmod) as base_type,")
				.append(prefix).append("_catalog.array_to_string(ARRAY(SELECT ")
				.append(prefix).append("_catalog.").append(prefix).append("_get_constraintdef(r.oid, true) FROM ")
				.append(prefix).append("_catalog.").append(prefix).append("_constraint r WHERE t.oid = r.contypid), ' ') as check, ")
				.append("typdefault, ").append("typnotnull ").append("FROM ")
				.append(prefix).append("_type t ").append("WHERE t.typtype = 'd' ")
				.append("AND t.oid = '%s'").toString();
		return SqlQueryUtil.select(conn, dSql, typeoid);
	}

	/**
	 * 获取Domain类型语句
	 */
	protected String getDomainCode(String typeoid, String name) throws SQLException {
		LMdebug();
		List<Map<String, Object>> rs = getDomainRs(typeoid);
		String result = "-- DROP DOMAIN " + schemaName+"."+name + ";\n";
		result += "\n";
		
		for (Map<String, Object> map : rs) {
			// The query filters on one oid, so this loop sees at most one domain. DEFAULT, NOT
			// NULL and the constraints follow on tab-indented lines.
			result += "CREATE DOMAIN " + schemaName +"."+name + " AS " + map.get("base_type") + "\n";

			if (map.get("typdefault") != null && map.get("typdefault") != "") {
				result += "\tDEFAULT " + map.get("typdefault") + "\n";
			}

			// typnotnull is cast to Boolean, so the driver must return it as a boolean value.
			if ((Boolean) map.get("typnotnull")) {
				result += "\tNOT NULL\n";
			}

			if (map.get("check") != null && map.get("check") != "") {
				result += "\t" + map.get("check");
			}
		}
		return result;
	}
	
	protected List<Map<String, Object>> getEnumRs(String typeoid) throws SQLException{
		LMdebug();
		// Labels come back in enumsortorder, so the recreated enum keeps the original ordering.
		String eSql = new StringBuilder().append("SELECT e.enumlabel FROM ")
				.append(prefix).append("_type t, ")
				.append(prefix).append("_enum e ").append("WHERE t.oid = e.enumtypid ")
				.append("AND t.typtype = 'e' ").append("AND t.oid = '%s' ")
				.append("ORDER BY e.enumsortorder ").toString();
		return SqlQueryUtil.select(conn, eSql, typeoid);
	}

	/**
	 * 获取Enum类型语句
	 */
	protected String getEnumCode(String typeoid, String name) throws SQLException {
		LMdebug();
		List<Map<String, Object>>rs = getEnumRs(typeoid);
		String result = "-- DROP TYPE " + schemaName+"."+name + ";\n";
		result += "\n";
		
		String enums = ""; // value of Enum
		for (Map<String, Object> map : rs) {
			enums += "'" + StringUtil.sqlQuotTrans((String) map.get("enumlabel")) + "',";
		}

		if (!enums.equals("")) {
			// Drops the trailing comma. Labels a and b give 'a','b'. Quotes inside a label are
			// doubled.
			enums = enums.substring(0, enums.length() - 1);

			result += "CREATE TYPE " + schemaName+"."+name + " AS ENUM \n";
			result += "\t(" + enums + ")";
		}
		return result;
	}
	
	protected List<Map<String, Object>> getRangeRs(String typeoid) throws SQLException{
		LMdebug();
		// For the range's oid, fetches the subtype name, the subtype difference function and the
		// subtype operator class name.
		String rSql = new StringBuilder().append("select t1.typname,r.rngsubdiff,o.opcname from ")
				.append(prefix).append("_range r, ")
				.append(prefix).append("_type t, ")
				.append(prefix).append("_opclass o, ")
				.append(prefix).append("_type t1 ")
				.append("where r.rngtypid=t.oid ")
				.append("and r.rngsubopc=o.oid ")
				.append("and r.rngsubtype=t1.oid ")
				.append("and r.rngtypid='%s'").toString();
		return SqlQueryUtil.select(conn, rSql, typeoid);
	}

	/**
	 * 获取range类型语句
	 */
	protected String getRangeCode(String typeoid, String name) throws SQLException {
		LMdebug();
		List<Map<String, Object>>rs = getRangeRs(typeoid);
		
		StringBuilder content = new StringBuilder();
		content.append("-- DROP TYPE ").append(schemaName).append(".").append(name).append(";\n");
		
		// Each row appends SUBTYPE, SUBTYPE_OPCLASS and any SUBTYPE_DIFF. With no rows the result is
		// "as range ()".
		content.append("create type " ).append(schemaName).append(".").append(name).append(" as range (");
		for (Map<String, Object> map : rs) {
			// The subtype is written by its bare type name, without a schema.
			content.append("SUBTYPE=").append(map.get("typname")).append(",");
			content.append("SUBTYPE_OPCLASS = ").append(map.get("opcname"));
			// the catalog gives "-" for a range without a subtype_diff function
			if (!"-".equals(String.valueOf(map.get("rngsubdiff")))) {
				content.append(",SUBTYPE_DIFF = ").append(map.get("rngsubdiff"));
			}
		}
		content.append(")");
		return content.toString();
	}

	@Override
	public void drop() throws SQLException {
		LMdebug();
		Map<String, String> map = this.getProp();
		String typeKind = map.get("typtype");
		String sql;
		// Domains need DROP DOMAIN; every other kind uses DROP TYPE. Both add cascade, so
		// dependent objects are dropped too.
		if (typeKind.equals("d")) {
			sql = "drop domain \"%s\".\"%s\" cascade";
		} else {
			sql = "drop type \"%s\".\"%s\" cascade";
		}
		// Both identifiers sit inside double quotes, with any embedded double quotes doubled.
		SqlExeUtil.executeUpdate(this.conn, sql,escapeIdent(schemaName),escapeIdent(this.objName));
	}

	/**
	 * Doubles embedded double quotes so the name stays a single quoted identifier: a"b becomes
	 * a""b. Null is returned unchanged.
	 */
	private static String escapeIdent(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	@Override
	public boolean exist() throws SQLException {
		LMdebug();
		Map<String, String> map = this.getProp();
		// The type counts as present when getProp returns any column, meaning one of the two union
		// branches matched.
		if (map.size() != 0) {
			return true;
		}
		return false;
	}
}
