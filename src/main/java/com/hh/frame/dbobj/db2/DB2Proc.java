/*
 * Reads and drops a DB2 stored procedure through SYSCAT.PROCEDURES, filtering on schema and
 * procedure name. getProp supplies the property row and exist reuses it, while getCreateSql reads
 * the stored TEXT column with a separate query.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.db2.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class DB2Proc extends AbsDbObj {
 private String schemaName;

 public DB2Proc(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
  super(conn, objName, isCaseSensitive, true);
  // The schema name gets the same getProperCase handling as the procedure name passed to super.
  this.schemaName = getProperCase(schemaName);
 }

 @Override
 public Map<String, String> getProp() throws SQLException {
  String sql = "SELECT PROCNAME,VALID,LANGUAGE,REMARKS FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA='%s' AND PROCNAME='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName));
  return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName)});
 }

 @Override
 public String getCreateSql() throws SQLException {
  // The TEXT column from the catalog is returned as the create statement directly, with no
  // rebuilding from parts.
  String sql = "SELECT TEXT FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA='%s' AND PROCNAME='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName));
  Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName)});
  return map.get("TEXT");
 }

 @Override
 public void drop() throws SQLException {
  // Both names pass through ConsUtil.identTrans before they are placed inside the double quotes.
  String sql = "drop procedure \"%s\".\"%s\"";
  super.debug(sql, ConsUtil.identTrans(this.schemaName), ConsUtil.identTrans(objName));
  SqlExeUtil.executeUpdate(conn, sql, new Object[]{ConsUtil.identTrans(this.schemaName), ConsUtil.identTrans(objName)});
 }

 @Override
 public boolean exist() throws SQLException {
  // exist returns true only when the map from getProp holds at least one entry.
  Map<String, String> map = getProp();
  if(map.size() > 0){
   return true;
  }
  return false;
 }

}
