/*
 * Handles one Oracle database link owned by the current user. Status comes from user_objects.
 * Existence and the create statement come from user_db_links, matched on DB_LINK. drop runs DROP
 * DATABASE LINK on the quoted name.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * 数据库连接
 * 
 */
public class OracleDbLink extends AbsDbObj {


  /**
   * @param conn 连接
   * @param objName 对象名
   * @param isCaseSensitive 是否区分大小写
   */
  public OracleDbLink(Connection conn, String objName, boolean isCaseSensitive) {
    super(conn, objName, isCaseSensitive, true);
  }

  @Override
  public Map<String, String> getProp() throws SQLException {
    String sql = "select status from user_objects where object_type='DATABASE LINK' and object_name='%s'";
    debug(sql, objName);
    return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
  }

  @Override
  public String getCreateSql() throws SQLException {
    String sql = "select * from user_db_links where db_link='%s'";
    debug(sql, objName);
    Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    // Rebuilds the link from the view's USERNAME and HOST. The password after identified by is the
    // fixed literal below, not a value from the view. If no row matches, the method returns null.
    if (map != null && map.size() > 0) {
      String userName = map.get("USERNAME");
      String host = map.get("HOST");
      StringBuffer sb = new StringBuffer();
      sb.append("create database link \"");
      sb.append(objName);
      sb.append("\" connect to ");
      sb.append(userName);
      sb.append(" identified by abc");
      sb.append(" using ");
      // HOST goes in single quotes as the connect string, e.g. using 'DB1'.
      sb.append("'" + host + "'");
      return sb.toString();
    }

    return null;
  }

  @Override
  public void drop() throws SQLException {
    String sql = "drop database link \"%s\"";
    debug(sql, objName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {objName});
  }

  @Override
  public boolean exist() throws SQLException {
    String sql = "select * from user_db_links where db_link='%s'";
    debug(sql, objName);
    // Counts the matching rows instead of reading them, so objName must match DB_LINK exactly as
    // stored.
    int count = SqlQueryUtil.getCountSql(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    if (count != 0) {
      return true;
    }
    return false;
  }

}
