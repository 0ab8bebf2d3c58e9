/*
 * Represents one Oracle check constraint on a table, read from the user_constraints view. The
 * condition text is read here. ConsUtil receives this object for column listing, status checks,
 * enabling, disabling, properties, dropping and existence. getCreateSql has ConsUtil assemble the
 * statement from the table name, the constraint name and the condition read here.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsCk;
import com.hh.frame.dbobj.oracle.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 检查约束
 * 
 */
public class OracleCk extends AbsCk {


  /**
   * @param conn 连接
   * @param tableName 表名
   * @param keyName 键名
   * @param isCaseSensitive 是否区分大小写
   */
  public OracleCk(Connection conn, String tableName, String keyName,
      boolean isCaseSensitive) {
    super(conn, tableName, keyName, isCaseSensitive, true);
  }

  @Override
  public  String getCheckRule() throws SQLException {
    // SEARCH_CONDITION holds the check text, such as AGE > 0. Only objName is matched, not
    // tableName, and an empty result makes get(0) throw IndexOutOfBoundsException.
    String sql = "select search_condition from user_constraints where constraint_name='%s'";
    List<String> list = SqlQueryUtil.selectOneColumn(conn, 
        sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    return list.get(0); 

  }

  @Override
  public List<String> getColumnNameList() throws SQLException{
    return ConsUtil.getColumnNameList(this);
  }

  public boolean enabled() throws SQLException{
      return ConsUtil.consEnabled(this);
  }

  public void enable() throws SQLException{
    ConsUtil.consEnable(this);
  }

  public void disable() throws SQLException{
    ConsUtil.consDisable(this);
  }

  @Override
  public Map<String, String> getProp() throws SQLException {
      return ConsUtil.getProp(this);
  }

  @Override
  public String getCreateSql() throws SQLException {
      // The condition is queried again on every call rather than cached.
      return ConsUtil.getCkCreateSql(tableName, objName, getCheckRule());
  }

  @Override
  public void drop() throws SQLException {
      ConsUtil.dropCons(this);
  }

  @Override
  public boolean exist() throws SQLException {
      return ConsUtil.consExist(this);
  }


  public Map<String, String> getMgProp() throws SQLException {
	  return ConsUtil.getMgProp(this);
  }


}
