/*
 * Handles one stored function of the current user. Status and existence come from user_objects
 * with object type FUNCTION. The create statement is rebuilt from USER_SOURCE. drop runs DROP
 * FUNCTION on the quoted name.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 函数
 * 
 */
public class OracleFun extends AbsDbObj {

  /**
   * @param conn 连接
   * @param objName 对象名
   * @param isCaseSensitive 是否区分大小写
   */
  public OracleFun(Connection conn, String objName, boolean isCaseSensitive) {
    super(conn, objName, isCaseSensitive, true);
  }

  @Override
  public Map<String, String> getProp() throws SQLException {
    String sql = "select status from user_objects where object_type='FUNCTION' and object_name = '%s'";
    debug(sql, objName);
    return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
  }

  @Override
  public String getCreateSql() throws SQLException {
    // USER_SOURCE stores the code one row per LINE, starting with FUNCTION and the name. Ordering
    // by LINE and prefixing create or replace therefore gives a complete statement.
    String sql = "SELECT TEXT FROM USER_SOURCE WHERE TYPE = 'FUNCTION' and name='%s' ORDER BY NAME, LINE";
    debug(sql, objName);
    StringBuffer content = new StringBuffer();
    List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    // No source rows gives an empty string rather than null.
    if (mapList != null && mapList.size() > 0) {
      content.append("create or replace ");
      for (Map<String, String> map : mapList) {
        content.append(map.get("TEXT"));
      }
    }
    return content.toString();
  }

  @Override
  public void drop() throws SQLException {
    String sql = "DROP FUNCTION \"%s\"";
    debug(sql, objName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {objName});
  }

  @Override
  public boolean exist() throws SQLException {
    String sql = "select * from user_objects where object_type='FUNCTION' and object_name='%s'";
    debug(sql, objName);
    // objName must match the stored name exactly, which is upper case unless the function was
    // created with a quoted name.
    if (SqlQueryUtil.getCountSql(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)}) > 0) {
      return true;
    }
    return false;
  }



}
