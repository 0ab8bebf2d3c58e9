/*
 * Static helpers that read and rebuild MySQL constraints (primary, unique and foreign keys) from
 * information_schema. Each takes the AbsCons to supply the connection, table name and constraint
 * name, plus the schema name. getConsCreateSql combines the column list, the index prefix lengths
 * and, for foreign keys, the referenced table and columns into one ALTER TABLE ... ADD statement.
 * dropCons checks consExist first and then emits the DROP form that fits the type.
 */
package com.hh.frame.dbobj.mysql.utils;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class MysqlConsUtil {
	
	//获取当前约束所有列名
	public static List<String> getColumnNameList(AbsCons absCons, String schemaName) throws SQLException {
		// Ordered by ordinal_position so the columns come back in key order, which
		// getConsCreateSql relies on to pair them with getKeyLength.
		String sql = "select COLUMN_NAME from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where CONSTRAINT_SCHEMA='%s' and table_name='%s' and constraint_name='%s' ORDER BY ordinal_position";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
		String tableName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName());
		String keyName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getName());
		absCons.debug(sql, schName, tableName, keyName);
		return SqlQueryUtil.selectOneColumn(absCons.getConn(), sql, new Object[]{schName, tableName , keyName});
	}
	
	//获取当前约束属性
	public static Map<String, String> getProp(AbsCons absCons, String schemaName) throws SQLException {
	    // Returns every column of the first matching TABLE_CONSTRAINTS row as strings.
	    String sql = "SELECT * FROM information_schema.`TABLE_CONSTRAINTS` where TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND CONSTRAINT_NAME='%s' ";
	    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
	    String tableName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName());
	    String keyName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getName());
		absCons.debug(sql, schName, tableName, keyName);
	    return SqlQueryUtil.selectOneStrMap(absCons.getConn(), sql, new Object[]{schName, tableName , keyName});
	 }
	
	//获取约束属性和表名
	public static Map<String ,String> getMgProp(AbsCons absCons,String schemaName) throws SQLException{
		// Same row as getProp but limited to the names and CONSTRAINT_TYPE.
		String sql="SELECT CONSTRAINT_SCHEMA,CONSTRAINT_NAME,TABLE_SCHEMA,TABLE_NAME,CONSTRAINT_TYPE FROM information_schema.`TABLE_CONSTRAINTS` where TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND CONSTRAINT_NAME='%s' ";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
		String tableName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName());
		String keyName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getName());
		absCons.debug(sql, schName, tableName, keyName);
		return SqlQueryUtil.selectOneStrMap(absCons.getConn(), sql, new Object[]{schName, tableName , keyName});
	}

	//删除约束
	public static void dropCons(AbsCons absCons, String schemaName, ConsTypeEnum cons_type) throws SQLException {
		// Nothing happens when the constraint is not found, so dropping twice is harmless.
		// consExist matches on the name alone and ignores cons_type.
		if (consExist(absCons, schemaName, cons_type)) {
			String schName=StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
			String tableName=StringUtil.mysqlSymbolTransBeforeWhere(absCons.getTableName());
			String keyName=StringUtil.mysqlSymbolTransBeforeWhere(absCons.getName());
			// MySQL drops a primary key without a name, so this path needs only the schema and
			// table.
			if(cons_type.equals(ConsTypeEnum.P)){
				String sql = "ALTER TABLE `%s`.`%s` DROP PRIMARY KEY";
				absCons.debug(sql, schName, tableName);
				SqlExeUtil.executeUpdate(absCons.getConn(), sql, new Object[]{schName, tableName});
				return;
			}
			String keyType = "";
		    // A unique constraint in MySQL is backed by an index of the same name, so it is
		    // dropped as an INDEX.
		    if (cons_type.equals(ConsTypeEnum.U)) 
		       keyType = "INDEX";
		    else if(cons_type.equals(ConsTypeEnum.R)){
		       keyType = "FOREIGN KEY";
		    }
			// For example, foreign key fk1 on s.t gives "ALTER TABLE `s`.`t` DROP FOREIGN KEY
			// `fk1`".
			String sql = "ALTER TABLE `%s`.`%s` DROP %s `%s`";
			absCons.debug(sql, schName, tableName, keyType, keyName);
			SqlExeUtil.executeUpdate(absCons.getConn(), sql, new Object[]{schName, tableName, keyType, keyName});	
		}
	}

	//判断当前约束是否存在
	public static boolean consExist(AbsCons absCons, String schemaName, ConsTypeEnum cons_type) throws SQLException {
		String sql = "SELECT * FROM information_schema.`TABLE_CONSTRAINTS` where TABLE_SCHEMA='%s' AND TABLE_NAME='%s' and CONSTRAINT_NAME='%s' ";
		absCons.debug(sql,StringUtil.mysqlSymbolTransAfterWhere(schemaName),StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName()),StringUtil.mysqlSymbolTransAfterWhere(absCons.getName()));
		// The same three converted names are passed both to debug and to the query; any matching
		// row counts as existing.
		return SqlQueryUtil.getCountSql(absCons.getConn(), sql, new Object[]{StringUtil.mysqlSymbolTransAfterWhere(schemaName), StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName()), StringUtil.mysqlSymbolTransAfterWhere(absCons.getName())})>0;
	}

	//获取约束建立sql
	public static String getConsCreateSql(AbsCons absCons, String schemaName, ConsTypeEnum cons_type) throws SQLException {
		String tableName=StringUtil.mysqlSymbolTransBeforeWhere(absCons.getTableName());
		String keyName=StringUtil.mysqlSymbolTransBeforeWhere(absCons.getName());
		// Both lists are ordered by key position (ordinal_position and SEQ_IN_INDEX), so entry i
		// of each belongs to the same column. keyLength is empty when no index has the
		// constraint's name (an FK's index may be named otherwise); then no length is written.
		List<String> columnNameList = getColumnNameList(absCons,schemaName);
		List<String> keyLength = getKeyLength(absCons, schemaName);
		StringBuffer columns =new StringBuffer();
		// Builds a comma-separated list in key order. For example, columns a and b with lengths
		// ["10", null] give "`a`(10),`b`".
		for (int i = 0; i < columnNameList.size(); i++) {
			columns.append("`"+StringUtil.mysqlSymbolTransBeforeWhere(columnNameList.get(i))+"`");
			//如果该列有索引长度，组装
			if (i < keyLength.size() && keyLength.get(i) != null) {
				columns.append("(").append(keyLength.get(i)).append(")");					
			}
			if(i!=columnNameList.size()-1){
				columns.append(",");
			}
		}
		String createSql;
		if (cons_type.equals(ConsTypeEnum.R)) {
			String sql = "ALTER TABLE `%s`.`%s` ADD CONSTRAINT `%s` FOREIGN KEY(%s) REFERENCES `%s`(%s)";
			// DISTINCT collapses the per-column rows of the constraint into one referenced table
			// name.
			String fkeyReftable = getFkeyReftable(absCons, schemaName);
			List<String> fkeyRefCol = getFkeyRefCol(absCons, schemaName);
			StringBuffer refColumns=new StringBuffer();
			for (String refColName : fkeyRefCol) {
				// Each name is followed by a comma; the substring in the format call removes the
				// last one.
				refColumns .append( "`"+StringUtil.mysqlSymbolTransBeforeWhere(refColName)+"`,");
			}
			// For example, the result is "ALTER TABLE `s`.`t` ADD CONSTRAINT `fk1` FOREIGN
			// KEY(`a`) REFERENCES `p`(`id`)"; the referenced table is written without a schema.
			createSql=String.format(sql, StringUtil.mysqlSymbolTransBeforeWhere(schemaName),tableName,keyName,columns.toString(),fkeyReftable,refColumns.substring(0,refColumns.length()-1));
		}else {
			String keyType = "";
			if (cons_type.equals(ConsTypeEnum.P)) 
				keyType = "PRIMARY KEY";
			else if (cons_type.equals(ConsTypeEnum.U))
				keyType = "UNIQUE";
			// The constraint name is not written here. For example, a primary key on id gives
			// "ALTER TABLE `s`.`t` ADD PRIMARY KEY(`id`)".
			String sql = "ALTER TABLE `%s`.`%s` ADD %s(%s)";
			createSql=String.format(sql,StringUtil.mysqlSymbolTransBeforeWhere(schemaName),tableName,keyType,columns.toString());
		}
		return createSql;
	}

	//获取外键约束依赖的表
	public static String getFkeyReftable(AbsCons absCons, String schemaName) throws SQLException {
		String sql = "select DISTINCT REFERENCED_TABLE_NAME from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where CONSTRAINT_SCHEMA='%s' and table_name='%s' and CONSTRAINT_NAME='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
		String tableName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName());
		String keyName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getName());
		absCons.debug(sql, schName, tableName, keyName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(absCons.getConn(), sql, new Object[]{schName, tableName , keyName});
		// Reads the referenced table name from the first row.
		return map.get("REFERENCED_TABLE_NAME");
	}

	//获取外键约束依赖的表的列
	public static List<String> getFkeyRefCol(AbsCons absCons, String schemaName) throws SQLException {
		// Ordered like getColumnNameList, so the referenced columns line up one-to-one with the
		// local key columns.
		String sql = "select REFERENCED_COLUMN_NAME from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where CONSTRAINT_SCHEMA='%s' and table_name='%s' and CONSTRAINT_NAME='%s' ORDER BY ordinal_position";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
		String tableName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName());
		String keyName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getName());
		absCons.debug(sql, schName, tableName, keyName);
		return SqlQueryUtil.selectOneColumn(absCons.getConn(), sql, new Object[]{schName, tableName , keyName});
	}
	
	//根据主键约束获取列名 
	public static List<String> getColnmnNameByPk(AbsCons absCons, String schemaName) throws SQLException {
		// USING joins on constraint name, schema and table, so only key columns of this table's
		// PRIMARY KEY constraint are returned. The constraint name of absCons is not used.
		String sql = "SELECT k.column_name FROM information_schema.table_constraints t JOIN information_schema.key_column_usage k USING (constraint_name,table_schema,table_name)\n" +
				"WHERE t.constraint_type='PRIMARY KEY' AND t.table_schema='%s' AND t.table_name='%s' ORDER BY k.ordinal_position";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
		String tableName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName());
		absCons.debug(sql, schName, tableName);
		return SqlQueryUtil.selectOneColumn(absCons.getConn(), sql, new Object[]{schName, tableName });
	}
	
	//获取约束的列的索引长度
	public static List<String> getKeyLength(AbsCons absCons, String schemaName) throws SQLException {
		// SUB_PART is the indexed prefix length and is null when the whole column is indexed.
		// Ordering by SEQ_IN_INDEX keeps the entries aligned with the key columns.
		String sql = "SELECT SUB_PART FROM information_schema.STATISTICS WHERE TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND INDEX_NAME='%s'  ORDER BY SEQ_IN_INDEX";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
		String tableName = StringUtil.mysqlSymbolTransAfterWhere(absCons.getTableName());
		String conName=StringUtil.mysqlSymbolTransAfterWhere(absCons.getName());
		absCons.debug(sql, schName, tableName,conName);
		return SqlQueryUtil.selectOneColumn(absCons.getConn(), sql, new Object[]{schName, tableName ,conName});
	}
}
