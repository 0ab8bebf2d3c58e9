/*
 * Describes one column of an Oracle table, using the current user's user_tab_columns and
 * user_col_comments views. Existence, nullability and the raw property map all come from a single
 * getProp query. The bean used to build the column clause comes from an OracleTable on the same
 * connection and table. In the '%s' queries, names go through StringUtil.sqlQuotTrans first; drop
 * only wraps them in double quotes.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsColumn;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.enumerate.PropertyEnum;
import com.hh.frame.dbobj.util.DbObjUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 列
 * 
 */
public class OracleColumn extends AbsColumn {
  /**
   * @param conn 连接
   * @param tableName 表名
   * @param columnName 列名
   */
  public OracleColumn(Connection conn, String tableName, String columnName) {
    // Case-insensitive by default.
    this(conn, tableName, columnName, false);
  }

  public OracleColumn(Connection conn, String tableName, String columnName, boolean isCaseSensitive) {
    super(conn, tableName, columnName, isCaseSensitive, true);
  }

  /**
   * 获取所有配置
   * 
   * @return 所有配置
   * @throws SQLException 
   */
  @Override
  public List<Map<String, String>> getAllProp() throws SQLException {
    StringBuffer sb = new StringBuffer();

    sb.append("select t1.COLUMN_NAME,");
    sb.append("t1.DATA_TYPE,");
    sb.append("t1.DATA_LENGTH,");
    sb.append("t1.DATA_PRECISION,");
    sb.append("t1.DATA_DEFAULT,");
    sb.append("t1.DATA_SCALE,");
    sb.append("t1.NULLABLE,");
    sb.append("t2.COMMENTS,");
    sb.append("t1.DATA_TYPE_OWNER ");
    // The comma join keeps only columns that also have a user_col_comments row, and ordering by
    // column_id returns them in table definition order.
    sb.append("from user_tab_columns t1,user_col_comments t2 ");
    sb.append("where t1.table_name='%s'");
    sb.append("and t1.table_name=t2.table_name  ");
    sb.append("and t1.column_name=t2.column_name ");
    sb.append("order by t1.column_id");   
    String sql = sb.toString();
    debug(sql, tableName);
    return SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {StringUtil.sqlQuotTrans(tableName)});

  }



  @Override
  public String getComment(String colName) throws SQLException {

    String sql = "select comments from user_col_comments where table_name = '%s' and column_name = '%s'";
    debug(sql, tableName, colName);
    Map<String, String> commentMap = SqlQueryUtil.selectOneStrMap(conn,
          sql, new Object[] {StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(colName)});
    // Null when there is no such column. colName is used as given, with no case adjustment.
    return commentMap.get("COMMENTS");
  }

  @Override
  public Map<String, String> getProp() throws SQLException {
    // select * brings back every user_tab_columns field, so isNull and exist both read from this
    // one map.
    String sql = "select * from user_tab_columns where table_name = '%s' and column_name = '%s'";
    debug(sql, tableName, objName);
    return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName)});

  }

  @Override
  public boolean isNull() throws SQLException {
	  // Only N marks a NOT NULL column.
	  return !"N".equals(getProp().get("NULLABLE"));
  }

  @Override
  public ColDefineBean getBean() throws SQLException {
	  // The table builds every column's bean; this column's is picked by name, null when missing.
	  for (ColDefineBean bean : new OracleTable(conn, tableName, isCaseSensitive).getColumnBeanList()) {
		  // Exact, case-sensitive match against objName.
		  if (bean.getName().equals(objName)) {
			  return bean;
		  }
	  }
	  return null;
  }

  @Override
  public Set<String> getConsNameSet() throws SQLException {
	  // The constraints whose columns include this column.
	  String sql = "select constraint_name from user_cons_columns where table_name = ? and column_name = ?";
	  debug(sql, tableName, objName);
	  Set<String> set = new LinkedHashSet<String>();
	  // Unlike the other queries here, this one passes the names for ? markers through DbObjUtil.
	  // The LinkedHashSet drops a constraint listed twice and keeps first-seen order.
	  for (Map<String, String> map : DbObjUtil.selectStrMapList(conn, sql, tableName, objName)) {
		  set.add(map.get("CONSTRAINT_NAME"));
	  }
	  return set;
  }

  @Override
  public String getCreateSql() throws SQLException {
	  // The column clause, e.g. "NAME" VARCHAR2(20) default 'x' not null
	  ColDefineBean bean = getBean();
	  StringBuffer sb = new StringBuffer();
	  sb.append("\"").append(objName).append("\" ").append(bean.getType()).append(bean.getDefine());
	  if (StringUtils.isNotBlank(bean.getDefValue())) {
		  // Blank defaults are skipped; others are trimmed before being appended.
		  sb.append(" default ").append(bean.getDefValue().trim());
	  }
	  if ("N".equals(bean.getProp(PropertyEnum.Oracle.Column.nullable.name()))) {
		  sb.append(" not null");
	  }
	  return sb.toString();
  }

  @Override
  public void drop() throws SQLException {
	  // Dropping a column removes its data too. Names are placed inside double quotes as given, so
	  // their case must match the dictionary exactly.
	  String sql = "alter table \"%s\" drop column \"%s\"";
	  debug(sql, tableName, objName);
	  SqlExeUtil.executeUpdate(conn, sql, new Object[] {tableName, objName});
  }

  @Override
  public boolean exist() throws SQLException {
	  // An empty property map means no user_tab_columns row matched both the table and the column.
	  return !getProp().isEmpty();
  }

}
