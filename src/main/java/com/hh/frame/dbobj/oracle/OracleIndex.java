/*
 * Describes one Oracle index of the current user, reading user_indexes, user_ind_columns,
 * user_ind_expressions and user_segments. The create statement comes from DBMS_METADATA.GET_DDL.
 * getMgProp combines a few user_indexes fields, a cleaned copy of that statement and a
 * function-index flag, then passes the map to MapUtil.removeSameValue with the defaults from
 * DefaultPropertyEnum. Status is switched with ALTER INDEX: rebuild to enable, unusable to
 * disable.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.MapUtil;
import com.hh.frame.dbobj.base.AbsIndex;
import com.hh.frame.dbobj.enumerate.DefaultPropertyEnum;
import com.hh.frame.dbobj.enumerate.PropertyEnum;
import com.hh.frame.dbobj.util.StreamUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sql.CLOB;

import org.apache.commons.lang3.StringUtils;

/**
 * 索引
 * 
 */
public class OracleIndex extends AbsIndex {

  /**
   * @param conn 连接
   * @param tableName 表名
   * @param keyName 键名
   * @param isCaseSensitive 是否区分大小写
   */
  public OracleIndex(Connection conn, String tableName, String keyName,
      boolean isCaseSensitive) {
    super(conn, tableName, keyName, isCaseSensitive, true);
  }

  @Override
  public  long getBytes() throws SQLException {
    String sql = "select bytes from user_segments where segment_type = 'INDEX' and segment_name = '%s'";
    debug(sql, objName);
    Map<String, String> segmentMap = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    String bStr = segmentMap.get("BYTES");
    // No segment row leaves BYTES null and gives 0; otherwise text such as 65536 is parsed into a
    // long.
    if (bStr == null) {
      return 0l;
    }
    return Long.valueOf(bStr);
  }

  @Override
  public String getType() throws SQLException {
    return getProp().get("INDEX_TYPE");
  }

  @Override
  public boolean isUnique() throws SQLException{
    Map<String, String> map = getProp();
    if (StringUtils.equals(map.get("UNIQUENESS"), "UNIQUE")) {
      return true;
    }
    return false;
  }


  @Override
  public List<String> getColumnNameList() throws SQLException{
    // The left join pairs each indexed column with its expression, if any, by position.
    // Function-based entries therefore carry COLUMN_EXPRESSION, and plain ones have only
    // COLUMN_NAME.
    String sql = "select a.COLUMN_NAME, a.DESCEND, b.COLUMN_EXPRESSION from user_ind_columns a LEFT JOIN user_ind_expressions b ON a.index_name = b.index_name AND a.column_position = b.column_position WHERE a.index_name = '%s' order by a.COLUMN_POSITION";
    debug(sql, objName);
    List<Map<String, Object>> resultList = SqlQueryUtil.select(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});    
    List<String> columnNameList = new ArrayList<String> ();
    for (Map<String, Object> result : resultList) {
    	StringBuilder sb = new StringBuilder();
    	Object columnExpression = result.get("COLUMN_EXPRESSION");
    	// Expression entries are written as the expression, with DESC added when descending, e.g.
    	// UPPER("NAME") DESC. Plain columns are only quoted, e.g. "NAME", and never get DESC.
    	if (columnExpression != null) {
    		sb.append(columnExpression.toString());
    		String descend = result.get("DESCEND").toString();
    		if (descend.equals("DESC")) {
    			sb.append(" DESC");
    		}
    	} else {
    		sb.append("\"").append(result.get("COLUMN_NAME").toString()).append("\"");
    	}
    	columnNameList.add(sb.toString());
    }
    return columnNameList;      
    
  }

  public boolean enabled() throws SQLException{
    String sql = "select STATUS from user_indexes where index_name ='%s'";
    debug(sql, StringUtil.sqlQuotTrans(objName));
    Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    String status = map.get("STATUS");
    // VALID gives true and any other STATUS, such as UNUSABLE, gives false. A null STATUS makes
    // equals throw NullPointerException.
    if (status.equals("VALID")) {
      return true;
    }
    return false;
  }

  public void enable() throws SQLException{
    // Rebuilding makes an unusable index usable again, which is how it is enabled.
    String sql = "alter index \"%s\" rebuild";
    debug(sql, objName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {objName});
  }

  public void disable() throws SQLException{
    String sql = "alter index \"%s\" unusable";
    debug(sql, objName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {objName});
  }

  @Override
  public Map<String, String> getProp() throws SQLException {
    String sql = "select * from user_indexes where index_name = '%s'";
    debug(sql, StringUtil.sqlQuotTrans(objName));
    return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
  }

  @Override
  public String getCreateSql() throws SQLException {
    // user_indexes limited by rownum=1 serves as a one-row source for calling GET_DDL. If the user
    // owns no index at all, the query returns no row.
    String sql = "select DBMS_METADATA.get_ddl('INDEX', '%s') as CREATE_SQL,rownum from user_indexes where rownum=1";
    debug(sql, objName);
    Map<String, Object> result = SqlQueryUtil.selectOne(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    // GET_DDL returns a CLOB, which is read as an ASCII stream and turned into a string by
    // StreamUtil.
    InputStream inputStream = ((CLOB)result.get("CREATE_SQL")).getAsciiStream();
    return StreamUtil.parseStreamToString(inputStream);
  }

  @Override
  public void drop() throws SQLException {
    String sql = " drop index \"%s\"";
    debug(sql, objName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {objName});
  }

  @Override
  public boolean exist() throws SQLException {
    // Unlike getProp, existence also requires the index to belong to tableName.
    String sql = "select * from user_indexes where index_name='%s' and table_name ='%s'";
    debug(sql, objName, tableName);
    return SqlQueryUtil.getCountSql(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName), StringUtil.sqlQuotTrans(tableName)}) > 0;
  }


  public Map<String, String> getMgProp() throws SQLException {
	  String sql = "select INDEX_NAME, INDEX_TYPE, UNIQUENESS, STATUS from user_indexes where index_name = '%s'";
	  debug(sql, StringUtil.sqlQuotTrans(objName));
	  Map<String, String> mgProp = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
	  String oracleCreateSql = getCreateSql();
	  oracleCreateSql = dealOracleCreateSql(oracleCreateSql);
	  mgProp.put(PropertyEnum.Oracle.Index.oracleCreateSql.name(), oracleCreateSql);
	  
	  // The flag is added only for function-based indexes; other indexes have no isFuncIndex
	  // entry.
	  if (isFuncIndex()) {
		  mgProp.put(PropertyEnum.Oracle.Index.isFuncIndex.name(), "TRUE");
	  }
	  
	  Map<String, String> defaultValueMap = DefaultPropertyEnum.Oracle.Index.getDefaultValueMap();
	  MapUtil.removeSameValue(mgProp, defaultValueMap);
	  
	  return mgProp;
  }
  
  private boolean isFuncIndex() throws SQLException {
	  String sql = "select * from user_ind_expressions where index_name = '%s'";
	  debug(sql, StringUtil.sqlQuotTrans(objName));
	  return (SqlQueryUtil.getCountSql(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)}) > 0) ? true : false;
  }
  
  /**
   * 去掉换行和用户名前缀，截掉TABLESPACE及之后的部分
   */
  private String dealOracleCreateSql(String oracleCreateSql) throws SQLException {
	  // Example for connection user U: CREATE INDEX "U"."IX" ON "U"."T" ("A") PCTFREE 10 ...
	  // TABLESPACE "USERS" becomes CREATE INDEX "IX" ON "T" ("A") PCTFREE 10 ...
	  oracleCreateSql = oracleCreateSql.replaceAll("\n", "");
	  // The user name is used inside a regular expression, where the trailing dot matches any
	  // single character after the closing quote.
	  oracleCreateSql = oracleCreateSql.replaceAll("\"" + conn.getMetaData().getUserName() + "\".", "");
	  // A statement without TABLESPACE makes indexOf return -1, and substring then throws
	  // StringIndexOutOfBoundsException.
	  oracleCreateSql = oracleCreateSql.substring(0, oracleCreateSql.indexOf("TABLESPACE"));
	  return oracleCreateSql.trim();
  }

}
