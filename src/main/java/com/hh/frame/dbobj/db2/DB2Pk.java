/*
 * Represents a DB2 primary key constraint. The column list, properties, create statement, drop and
 * existence checks all delegate to ConsUtil with this object's schema. getCreateSql passes
 * getColumnNameList to ConsUtil with constraint type P. beRef and getBeRefMap query
 * SYSCAT.REFERENCES for foreign keys that name this table and key as their parent.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsPk;
import com.hh.frame.dbobj.db2.util.ConsUtil;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DB2Pk extends AbsPk {

 private String schemaName;

 /**
  * The schema is normalised by getProperCase here; setSchemaName later stores its value as given.
  */
 public DB2Pk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive) {
  super(conn, tableName, keyName, isCaseSensitive, true);
  this.schemaName = this.getProperCase(schemaName);
 }

 public String getSchemaName() {
  return schemaName;
 }

 public void setSchemaName(String schemaName) {
  this.schemaName = schemaName;
 }

 @Override
 public List<String> getColumnNameList() throws SQLException {
  return ConsUtil.getColumnNameList(this,this.schemaName);
 }

 @Override
 public Map<String, String> getProp() throws SQLException {
  return ConsUtil.getProp(this,this.schemaName);
 }

 @Override
 public String getCreateSql() throws SQLException {
  return ConsUtil.getConsCreateSql(this,this.schemaName,getColumnNameList(),ConsTypeEnum.P);
 }

 @Override
 public void drop() throws SQLException {
  ConsUtil.dropCons(this,this.schemaName);
 }

 @Override
 public boolean exist() throws SQLException {
  return ConsUtil.consExist(this,this.schemaName);
 }

 @Override
 public boolean beRef() throws SQLException {
  // True when at least one foreign key references this key. The filter is on the parent columns
  // REFTABSCHEMA, REFTABNAME and REFKEYNAME, so child tables in any schema count.
  String sql = "SELECT 1 FROM SYSCAT.REFERENCES WHERE REFTABSCHEMA='%s' AND REFTABNAME='%s' AND REFKEYNAME='%s'";
  super.debug(sql,StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
  return SqlQueryUtil.existData(conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
 }

 @Override
 public List<Map<String, String>> getBeRefMap() throws SQLException {
  // Returns one map per referencing REFERENCES row, each widened by the matching TABCONST columns
  // through the left join. The parent-side filter is the same one beRef uses.
  String sql = "select * from syscat.REFERENCES r "
   +"left join SYSCAT.TABCONST c "
   +"on r.tabschema=c.tabschema and r.tabname=c.tabname and r.constname=c.constname "
   +"WHERE  R.REFTABSCHEMA='%s' AND R.REFTABNAME='%s' AND R.REFKEYNAME='%s'";
  super.debug(sql,StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
  return SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName)});
 }

 public Map<String, String> getMgProp() throws SQLException {
  return ConsUtil.getMgProp(this,this.schemaName);
 }

}
