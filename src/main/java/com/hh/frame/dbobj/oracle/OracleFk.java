/*
 * Represents one Oracle foreign key on a table. The referenced side is found in two steps. First,
 * getRefConsName reads R_CONSTRAINT_NAME, the key constraint this one points to. Then that
 * constraint's table and ordered columns are looked up in user_constraints and user_cons_columns.
 * ConsUtil handles column listing, status changes, properties, dropping and existence.
 * getCreateSql joins ConsUtil's constraint clause with its REFERENCES part.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsFk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.oracle.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 外键
 * 
 */
public class OracleFk extends AbsFk {


  /**
   * @param conn 连接
   * @param tableName 表名
   * @param keyName 键名
   * @param isCaseSensitive 是否区分大小写
   */
  public OracleFk(Connection conn, String tableName, String keyName,
	      boolean isCaseSensitive) {
	  super(conn, tableName, keyName, isCaseSensitive, true);
  }

  @Override
  public String getRefTabName() throws SQLException {
    // Each call repeats the R_CONSTRAINT_NAME lookup, so getCreateSql runs that query twice.
    String refConsName = getRefConsName();
    String sql = "select table_name from user_constraints where constraint_name='%s'";
    debug(sql, refConsName);
    List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {StringUtil.sqlQuotTrans(refConsName)});
    return list.get(0);
  }

  @Override
  public Set<String> getRefColNameSet() throws SQLException {
    String refConsName = getRefConsName();
    // Ordering by POSITION and the insertion-ordered LinkedHashSet keep the referenced columns in
    // key order, e.g. A then B for a two-column key.
    String sql = "select COLUMN_NAME from user_cons_columns where constraint_name='%s' order by POSITION";
    debug(sql, refConsName);
    List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {StringUtil.sqlQuotTrans(refConsName)});
    Set<String> set = new LinkedHashSet<String>();
    for (String colName : list) {
      set.add(colName);
    }
    return set;    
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
      // alter table "T" add constraint "C" foreign key("A") references "R"("B")
      return ConsUtil.getConsCreateSql(tableName, objName, getColumnNameList(), ConsTypeEnum.R)
              + ConsUtil.getRefSql(getRefTabName(), getRefColNameSet());
  }

  @Override
  public void drop() throws SQLException {
      ConsUtil.dropCons(this);
  }

  @Override
  public boolean exist() throws SQLException {
      return ConsUtil.consExist(this);
  }

  private String getRefConsName() throws SQLException {
    String sql = "select R_constraint_name from user_constraints where constraint_name='%s'";
    debug(sql, objName);
    List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName)});
    // For a foreign key this value is the name of the referenced primary or unique key. It throws
    // IndexOutOfBoundsException when no constraint is named objName.
    return list.get(0);
  }


  public Map<String, String> getMgProp() throws SQLException {
	  return ConsUtil.getMgProp(this);
  }

}
