/*
 * Builds catalog queries and DDL text for SQL Server table constraints described by an AbsCons,
 * which supplies the connection, table name and constraint name, while the schema is passed
 * separately. Default constraints (type D) are read from sys.default_constraints joined to
 * schemas, tables and columns; foreign keys (R) from sys.foreign_keys; other types from
 * sys.key_constraints or INFORMATION_SCHEMA views. getConsCreateSql combines the column,
 * check-rule, default and referenced-table lookups into one alter table ... add constraint
 * statement. Every query is logged through absCons.debug with the same arguments right before it
 * runs.
 */
package com.hh.frame.dbobj.sqlserver.util;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ConsUtil {
	/**
	 * Returns the constraint's column names. For a default constraint the joins lead from the
	 * constraint to its parent table and then to the column it belongs to; for other types
	 * key_column_usage rows are sorted by ordinal_position so composite keys keep their declared
	 * order.
	 */
	public static List<String> getColumnNameList(AbsCons absCons,String schemaName,ConsTypeEnum cons_type) throws SQLException {
		StringBuffer sb= new StringBuffer();
		if (cons_type.equals(ConsTypeEnum.D)) {
			sb.append("SELECT c.name FROM sys.default_constraints d ");
			sb.append(" LEFT JOIN sys.schemas s ON d.schema_id=s.schema_id ");
			sb.append(" LEFT JOIN sys.tables t ON (d.schema_id = t.schema_id AND  t.object_id=d.parent_object_id) ");
			sb.append(" LEFT JOIN  sys.columns c ON (c.object_id=t.object_id  AND d.parent_column_id=c.column_id) ");
			sb.append("  WHERE s.name='%s' AND t.name='%s' AND d.name='%s'");
		}else {
			sb.append(" SELECT k.column_name FROM information_schema.key_column_usage k ");
			sb.append(" WHERE k.table_schema='%s' AND k.table_name='%s' AND k.constraint_name='%s' ORDER BY k.ordinal_position ");
		}
		// Both query shapes take the same three placeholders in the same order: schema, table,
		// constraint name, each escaped with sqlQuotTrans because it lands inside single quotes.
		absCons.debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
		return SqlQueryUtil.selectOneColumn(absCons.getConn(), sb.toString(),
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
	}

	
	/**
	 * Checks whether the named constraint exists on the table: default constraints in
	 * sys.default_constraints, every other type in INFORMATION_SCHEMA.TABLE_CONSTRAINTS. Any
	 * positive count gives true.
	 */
	public static boolean consExist(AbsCons absCons,String schemaName,ConsTypeEnum cons_type) throws SQLException {
		StringBuffer sb= new StringBuffer();
		if (cons_type.equals(ConsTypeEnum.D)) {
			sb.append("SELECT d.name FROM sys.default_constraints d ");
			sb.append(" LEFT JOIN sys.schemas s ON d.schema_id=s.schema_id ");
			sb.append(" LEFT JOIN sys.tables t ON (d.schema_id = t.schema_id AND  t.object_id=d.parent_object_id) ");
			sb.append(" LEFT JOIN  sys.columns c ON (c.object_id=t.object_id  AND d.parent_column_id=c.column_id) ");
			sb.append("  WHERE s.name='%s' AND t.name='%s' AND d.name='%s'");
		}else {
			sb.append( "SELECT * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE constraint_schema='%s' AND table_name='%s' AND constraint_name='%s' ");
		}
		absCons.debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
		int count = SqlQueryUtil.getCountSql(absCons.getConn(), sb.toString(),
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
		return count > 0;
	}


	/**
	 * Returns the full catalog row as strings: sys.default_constraints for D, sys.foreign_keys for
	 * R, sys.key_constraints for every other type. The row is found by schema name, parent table
	 * name and constraint name.
	 */
	public static Map<String, String> getProp(AbsCons absCons,String schemaName, ConsTypeEnum cons_type) throws SQLException {
		StringBuffer sb = new StringBuffer();
		if (cons_type.equals(ConsTypeEnum.D)) {
			sb.append("SELECT * FROM sys.default_constraints d ");
			sb.append("LEFT JOIN sys.schemas s ON d.schema_id=s.schema_id ");
			sb.append("LEFT JOIN sys.tables t ON (d.schema_id = t.schema_id AND  t.object_id=d.parent_object_id) ");
			sb.append("LEFT JOIN  sys.columns c ON (c.object_id=t.object_id  AND d.parent_column_id=c.column_id) ");
			sb.append("WHERE s.name='%s' AND t.name='%s' AND d.name='%s'");
		} else if (cons_type.equals(ConsTypeEnum.R)) {
			sb.append("select * from sys.foreign_keys f ");
			sb.append("LEFT JOIN sys.objects o ON f.parent_object_id=o.object_id  ");
			sb.append("LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
			sb.append("WHERE s.name='%s' AND o.name='%s' and f.name='%s' ");
		} else {
			sb.append("select * from sys.key_constraints k ");
			sb.append("LEFT JOIN sys.objects o ON k.parent_object_id=o.object_id ");
			sb.append("LEFT JOIN sys.schemas s ON k.schema_id = s.schema_id ");
			sb.append("WHERE s.name='%s' AND  o.name='%s' AND k.name='%s' ");
		}
		absCons.debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
		return SqlQueryUtil.selectOneStrMap(absCons.getConn(),  sb.toString(), 
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
	}
	
	/**
	 * Same lookup as getProp but with a fixed column list per type; getConsCreateSql relies on the
	 * D branch returning the keys definition and name, the latter being the column the default
	 * applies to.
	 */
	public static Map<String, String> getMgProp(AbsCons absCons,String schemaName, ConsTypeEnum cons_type) throws SQLException {
		StringBuffer sb = new StringBuffer();
		if (cons_type.equals(ConsTypeEnum.D)) {
			sb.append("SELECT d.definition,d.is_system_named,c.name FROM sys.default_constraints d ");
			sb.append("LEFT JOIN sys.schemas s ON d.schema_id=s.schema_id ");
			sb.append("LEFT JOIN sys.tables t ON (d.schema_id = t.schema_id AND  t.object_id=d.parent_object_id) ");
			sb.append("LEFT JOIN  sys.columns c ON (c.object_id=t.object_id  AND d.parent_column_id=c.column_id) ");
			sb.append("WHERE s.name='%s' AND t.name='%s' AND d.name='%s'");
		} else if (cons_type.equals(ConsTypeEnum.R)) {
			
			sb.append("select f.key_index_id,f.is_disabled,f.delete_referential_action_desc,f.update_referential_action_desc  from sys.foreign_keys f ");
			sb.append("LEFT JOIN sys.objects o ON f.parent_object_id=o.object_id  ");
			sb.append("LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
			sb.append("WHERE s.name='%s' AND o.name='%s' and f.name='%s' ");
		} else {
			sb.append("select  k.name,k.TYPE,k.unique_index_id,o.name from sys.key_constraints k ");
			sb.append("LEFT JOIN sys.objects o ON k.parent_object_id=o.object_id ");
			sb.append("LEFT JOIN sys.schemas s ON k.schema_id = s.schema_id ");
			sb.append("WHERE s.name='%s' AND  o.name='%s' AND k.name='%s' ");
		}
		absCons.debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
		return SqlQueryUtil.selectOneStrMap(absCons.getConn(),  sb.toString(), 
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getTableName()),
				StringUtil.sqlQuotTrans(absCons.getName()));
	}
	

	/**
	 * Drops the constraint with alter table; the three identifiers sit inside double quotes, so
	 * they are escaped with sqlserverSymbolTransBeforeWhere rather than sqlQuotTrans.
	 */
	public static void dropCons(AbsCons absCons,String schemaName) throws SQLException {
		String sql="alter table \"%s\".\"%s\" drop constraint \"%s\"";

		absCons.debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName), StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getTableName()),
				StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getName()));
		SqlExeUtil.executeUpdate(absCons.getConn(), sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
				StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getTableName()),
				StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getName()));
	}

	/**
	 * Rebuilds the add constraint statement from catalog data. The base text takes schema, table
	 * and constraint name; each type appends its own clause with further placeholders, and the
	 * matching String.format call supplies them in that order.
	 */
	public static String getConsCreateSql(AbsCons absCons,String schemaName,ConsTypeEnum cons_type) throws SQLException {
		String sql = "alter table \"%s\".\"%s\" add constraint \"%s\"";
		String createSql;

		if (cons_type.equals(ConsTypeEnum.C)) {
			// The check clause from INFORMATION_SCHEMA is inserted as returned, right after the
			// word check.
			String checkRule = getCheckRule(absCons,schemaName);
			sql += " check %s";
			createSql = String.format(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
					StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getTableName()), StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getName()), checkRule);
		} else if (cons_type.equals(ConsTypeEnum.D)) {
			// The definition is inserted as returned; name is the target column and goes in double
			// quotes after for.
			Map<String,String>  map = getMgProp( absCons, schemaName, ConsTypeEnum.D);
			sql += " default %s for \"%s\"";
			createSql = String.format(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
					StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getTableName()), StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getName()),
					map.get("definition"), StringUtil.sqlserverSymbolTransBeforeWhere(map.get("name")));

		} else {
			// Column names are escaped, double-quoted and comma-joined with no trailing comma:
			// columns a and b give "a","b". An empty list yields an empty string.
			List<String> columnNameList = getColumnNameList( absCons,schemaName, cons_type);
			
			StringBuffer columnName= new StringBuffer();
			for (int i = 0; i < columnNameList.size(); i++) {
				columnName.append("\"" + StringUtil.sqlserverSymbolTransBeforeWhere(columnNameList.get(i)) + "\"");
				if (i < columnNameList.size() - 1) {
					columnName.append(",");
				}
			}

			// A foreign key needs two more lookups; both column lists are sorted by
			// ordinal_position so the Nth local column pairs with the Nth referenced column.
			if (cons_type.equals(ConsTypeEnum.R)) {
				Map<String, String> fkeyReftableMap = getFkeyReftable( absCons, schemaName);
				List<String> fkeyRefCol = getFkeyRefCol( absCons, schemaName);
				StringBuffer refColumnName= new StringBuffer();
				for (int i = 0; i < fkeyRefCol.size(); i++) {
					refColumnName.append("\"" + StringUtil.sqlserverSymbolTransBeforeWhere(fkeyRefCol.get(i)) + "\"");
					if (i < fkeyRefCol.size() - 1) {
						refColumnName.append(",");
					}
				}
				// Referenced schema and table come from the table_schema and table_name keys of
				// getFkeyReftable's result.
				sql += " foreign key(%s) references \"%s\".\"%s\"(%s)";
				createSql = String.format(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
						StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getTableName()), StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getName()),
						columnName.toString(),
						StringUtil.sqlserverSymbolTransBeforeWhere(fkeyReftableMap.get("table_schema")),
						StringUtil.sqlserverSymbolTransBeforeWhere(fkeyReftableMap.get("table_name")), refColumnName.toString());
			} else {
				// Only P and U append a clause here; any other type leaves the statement ending at
				// the constraint name, and String.format ignores the unused column argument.
				if (cons_type.equals(ConsTypeEnum.P)) {
					sql += " primary key (%s)";
				} else if (cons_type.equals(ConsTypeEnum.U)) {
					sql += " unique (%s)";
				}
				createSql = String.format(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),
						StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getTableName()), StringUtil.sqlserverSymbolTransBeforeWhere(absCons.getName()),
						columnName.toString());
			}
		}
		return createSql;
	}

	/**
	 * Finds the table holding the key a foreign key references: referential_constraints gives the
	 * referenced constraint name, and table_constraints in the same constraint schema gives its
	 * table. Only schema and constraint name filter the query; the table name is not used.
	 */
	public static Map<String, String> getFkeyReftable(AbsCons absCons,String schemaName) throws SQLException {
		StringBuffer sb= new StringBuffer();
		sb.append("select t.table_name,t.table_schema from information_schema.referential_constraints  r ");
		sb.append("LEFT JOIN information_schema.table_constraints t ");
		sb.append("ON (r.constraint_schema=t.constraint_schema AND  r.unique_constraint_name=t.constraint_name) ");
		sb.append("WHERE r.CONSTRAINT_schema='%s'  AND  r.constraint_name='%s'");
		absCons.debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName),  StringUtil.sqlQuotTrans(absCons.getName()));
		return SqlQueryUtil.selectOneStrMap(absCons.getConn(),  sb.toString(),
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getName()));
	}

	/**
	 * Lists the referenced key's columns through the same referential_constraints join against
	 * key_column_usage, sorted to line up with getColumnNameList's local columns.
	 */
	public static List<String> getFkeyRefCol(AbsCons absCons,String schemaName) throws SQLException {
		StringBuffer sb= new StringBuffer();
		sb.append("select t.column_name from information_schema.referential_constraints  r ");
		sb.append("LEFT JOIN information_schema.key_column_usage t ");
		sb.append("ON (r.constraint_schema=t.constraint_schema AND  r.unique_constraint_name=t.constraint_name) ");
		sb.append("WHERE r.CONSTRAINT_schema='%s'  AND  r.constraint_name='%s' ORDER BY t.ordinal_position ");
		absCons.debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName),  StringUtil.sqlQuotTrans(absCons.getName()));
		return SqlQueryUtil.selectOneColumn(absCons.getConn(),sb.toString(), 
				StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getName()));
	}

	/**
	 * Fetches the check clause by schema and constraint name; the alias check_rule is the key read
	 * from the returned map.
	 */
	public static String getCheckRule(AbsCons absCons,String schemaName) throws SQLException {
		String sql="select check_clause AS check_rule from information_schema.check_constraints WHERE constraint_schema='%s' AND constraint_name='%s'";
		absCons.debug(sql,   StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(absCons.getName()));
		return SqlQueryUtil.selectOneStrMap(absCons.getConn(), sql, StringUtil.sqlQuotTrans(schemaName),
		StringUtil.sqlQuotTrans(absCons.getName())).get("check_rule");
	}
}
