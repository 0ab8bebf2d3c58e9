/*
 * Builds and runs queries against SQL Server catalog views for one named object in a schema, given
 * its type code. Each query method escapes single quotes in the schema and object names. It sends
 * the same SQL and values first to the object's debug call, then to the query helper, using the
 * object's connection. getCreateSql and drop first call the object's own exist check. The static
 * exist here instead counts matching catalog rows, and getProp returns the matching row's type
 * columns.
 */
package com.hh.frame.dbobj.sqlserver.util;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.SQLException;
import java.util.Map;

public class SqlserverObjUtil {
	public static String getCreateSql(AbsDbObj absDbObj, String schemaName, String objType) throws SQLException {
		// When the object's own exist check fails, no query runs and null is returned.
		if(absDbObj.exist()) {
			StringBuffer sb = new StringBuffer();
			// The type code SN is handled apart: the statement is rebuilt from sys.synonyms rather
			// than read from sys.sql_modules.
			if(objType.equalsIgnoreCase("SN")){
				sb.append(" SELECT sy.base_object_name , sc.name FROM sys.synonyms sy  ");
				sb.append(" LEFT JOIN sys.schemas sc ON sy.schema_id=sc.schema_id ");
				sb.append(" WHERE sc.name='%s' AND sy.name='%s'");
				absDbObj.debug(sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName()));
				Map<String,String> map = SqlQueryUtil.selectOneStrMap(absDbObj.getConn(), sb.toString(),
						new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName())});
				// The schema comes from the query result, not from the argument. Both identifiers
				// are wrapped in double quotes with embedded quotes doubled, while the base object
				// name is appended as stored.
				String sql=" CREATE SYNONYM ";
				sql+="\""+ StringUtil.sqlserverSymbolTransBeforeWhere(map.get("name")) + "\".\"" + 
						StringUtil.sqlserverSymbolTransBeforeWhere(absDbObj.getName()) +"\" ";
				sql+="FOR "+map.get("base_object_name");
				return sql;
			}else{
				// Other types return the stored module text from sys.sql_modules, matched by xtype
				// code, schema name and object name.
				sb.append("select m.definition from  sysobjects obj ");
				
				sb.append(" left join sys.objects o on (obj.name=o.name and obj.id=o.object_id) ");
				sb.append(" left join sys.schemas s on o.schema_id=s.schema_id ");
				sb.append(" left join sys.sql_modules m on m.object_id=obj.id ");
				
				// The schema test in WHERE drops rows where the left join to sys.schemas found
				// nothing, so only objects with a matching schema qualify.
				sb.append("WHERE  obj.xtype = '%s' AND s.name='%s' AND obj.name='%s'");
				absDbObj.debug(sb.toString(),objType,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName()));
				Map<String,String> map = SqlQueryUtil.selectOneStrMap(absDbObj.getConn(), sb.toString(),
						new Object[]{objType,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName())});
				return map.get("definition");
			}
		}
		return null;
	}
	public static void drop(AbsDbObj absDbObj, String schemaName, String objKeyword) throws SQLException {
		if(absDbObj.exist()) {
			// drop <type> [schema].[name]
			String sql="drop %s [%s].[%s]"; 
			
			absDbObj.debug(sql, objKeyword,bracketTrans(schemaName),bracketTrans(absDbObj.getName()));
			SqlExeUtil.executeUpdate(absDbObj.getConn(), sql, new Object[]{objKeyword,bracketTrans(schemaName),bracketTrans(absDbObj.getName())});
		}
	}
	public static String bracketTrans(String name) {
		// Example: a]b becomes a]]b, which reads back as a]b inside [ ].
		return name==null?null:name.replace("]", "]]");
	}
	public static boolean exist(AbsDbObj absDbObj, String schemaName, String objType) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select obj.name from  sysobjects obj ");
		
		sb.append("left join sys.objects o on (obj.name=o.name and obj.id=o.object_id) ");
		sb.append(" left join sys.schemas s on o.schema_id=s.schema_id ");
		
		sb.append(" WHERE  obj.xtype = '%s' AND s.name='%s' AND obj.name='%s'");
		absDbObj.debug(sb.toString(), objType,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName()));
		int count = SqlQueryUtil.getCountSql(absDbObj.getConn(), sb.toString(),
				new Object[]{objType,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName())});
		// Only exactly one matching row counts as existing; zero or several rows give false.
		return count==1 ? true : false;
	}
	public static Map<String,String> getProp(AbsDbObj absDbObj, String schemaName, String objType) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select obj.type,o.type_desc,o.name from  sysobjects obj ");
		
		sb.append("  left join sys.objects o on (obj.name=o.name and obj.id=o.object_id) ");
		sb.append(" left join sys.schemas s on o.schema_id=s.schema_id ");
		sb.append("  left join sys.sql_modules m on m.object_id=obj.id ");
		
		sb.append(" WHERE  obj.xtype = '%s' AND s.name='%s' AND obj.name='%s'");
		absDbObj.debug(sb.toString(), objType,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName()));
		return SqlQueryUtil.selectOneStrMap(absDbObj.getConn(), sb.toString(),
			new Object[]{objType,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(absDbObj.getName())});
	}
}
