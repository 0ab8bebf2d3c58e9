/*
 * Reads and manages one SQL Server sequence that is identified by a schema name and a sequence
 * name. getProp and getMgProp query sys.sequences joined to sys.schemas on both names. getMgProp
 * also joins sys.types, so getCreateSql can rebuild a CREATE SEQUENCE statement from its row.
 * exist counts the matching rows, and drop issues DROP SEQUENCE. Each query text has %s
 * placeholders that the trailing arguments fill, and the same format and arguments go to debug
 * before the query runs.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SqlserverSeq extends AbsDbObj{
	/**
	 * Every query filters on this schema together with objName, so after setSchemaName later calls
	 * act on a different sequence.
	 */
	private String schemaName;
	public SqlserverSeq(Connection conn,String schemaName,String objName,boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, false);
		this.schemaName=schemaName;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public Map<String, String> getProp() throws SQLException{
		// sys.sequences holds the start, increment, bounds and current value as sql_variant, so
		// they are converted to varchar(500) and come back as plain text in the string map.
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT se.name,se.object_id,se.principal_id,se.schema_id,se.parent_object_id,se.TYPE,se.type_desc,");  
		sb.append(" se.create_date,se.modify_date,se.is_ms_shipped,se.is_published,se.is_schema_published,convert(varchar(500),se.start_value) as start_value,");                                                                 
		sb.append(" convert(varchar(500),se.increment) AS [increment],convert(varchar(500),se.minimum_value) AS minimum_value,");
		sb.append(" convert(varchar(500),se.maximum_value) AS maximum_value,");
		sb.append(" se.is_cycling,se.is_cached,se.cache_size,se.system_type_id,se.user_type_id,se.[precision],se.[scale],"); 
		sb.append(" convert(varchar(500),se.current_value) AS current_value,se.is_exhausted ");
		sb.append(" FROM sys.sequences se  left JOIN sys.schemas sc ON se.schema_id = sc.schema_id WHERE sc.name='%s' AND se.name='%s' ");
		// Both names go through sqlQuotTrans because they sit inside the single-quoted '%s'
		// literals of the WHERE clause.
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
	}


	@Override
	public String getCreateSql() throws SQLException{
		// Builds from the getMgProp row, which carries typeName; a map with no entries makes the
		// method return null instead of a statement.
		Map<String,String> map=getMgProp();
		if(map.size()>0){
			StringBuffer sb=new StringBuffer();
			
			String startValue=map.get("start_value");
			String increment=map.get("increment");
			String minimumValue=map.get("minimum_value");
			String maximumValue=map.get("maximum_value");
			String isCycling=map.get("is_cycling");
			String isCached=map.get("is_cached");
			String cacheSize=map.get("cache_size");
			String precision=map.get("precision");
			String scale=map.get("scale");
			String typeName=map.get("typeName");
			sb.append("CREATE SEQUENCE ").append("\"").append(schemaName).append("\"").append(".").append("\""+objName+"\" ");
			// containsIgnoreCase matches int, bigint, smallint and tinyint, which take no size.
			// decimal and numeric get precision and scale, so precision 18 and scale 0 give AS
			// decimal(18,0). Any other type name, or a null one, adds no AS clause.
			if(StringUtils.containsIgnoreCase(typeName, "int")){
				sb.append(" AS ").append(typeName);
			}else if(StringUtils.equalsAnyIgnoreCase(typeName, "decimal","numeric")){
				sb.append(" AS ").append(typeName).append("(").append(precision).append(",").append(scale).append(") ");
			}
			sb.append(" START WITH ").append(startValue).append(" INCREMENT BY ").append(increment).append(" MINVALUE ");
			sb.append(minimumValue).append(" MAXVALUE ").append(maximumValue);
			if(StringUtils.equals(isCycling, "1")){
				sb.append(" CYCLE ");
			}
			// An is_cached of "0" yields NO CACHE. A cached sequence with cache_size 50 gets CACHE
			// 50, and one with a blank cache_size gets no cache clause at all.
			if(StringUtils.equals(isCached, "0")){
				sb.append(" NO CACHE ");
			}else if(StringUtils.isNotBlank(cacheSize)){
				sb.append(" CACHE ").append(cacheSize);
			}
			return sb.toString();
		}else{
			return null;
		}
		
	}
	
	@Override
	public void drop() throws SQLException{
		// The identifiers sit between double quotes, so they go through
		// sqlserverSymbolTransBeforeWhere rather than the sqlQuotTrans used for the quoted
		// literals in the other queries.
		String sql="DROP sequence \"%s\".\"%s\"";
		debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName), StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		SqlExeUtil.executeUpdate(conn, sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
	}
	
	@Override
	public boolean exist() throws SQLException{
		String sql="SELECT se.name FROM sys.sequences se left JOIN sys.schemas sc ON se.schema_id = sc.schema_id WHERE sc.name='%s' AND se.name='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		int count=SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return count>0;
	}

	public Map<String,String> getMgProp()throws SQLException {
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT convert(varchar(500),se.start_value) as start_value,");                                                                 
		sb.append(" convert(varchar(500),se.increment) AS [increment],convert(varchar(500),se.minimum_value) AS minimum_value,");
		sb.append(" convert(varchar(500),se.maximum_value) AS maximum_value,");
		sb.append(" se.is_cycling,se.is_cached,se.cache_size,se.[precision],se.[scale],"); 
		sb.append(" convert(varchar(500),se.current_value) AS current_value,t.name AS typeName ");
		sb.append(" FROM sys.sequences se  left JOIN sys.schemas sc ON se.schema_id = sc.schema_id ");
		// sys.types is matched on both system_type_id and user_type_id because alias types can
		// share a system_type_id, and a join on that column alone could give several rows for one
		// sequence.
		sb.append(" LEFT JOIN sys.types t ON t.system_type_id=se.system_type_id AND t.user_type_id=se.user_type_id ");
		sb.append(" where sc.name='%s' AND se.name='%s' ");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
	}

}
