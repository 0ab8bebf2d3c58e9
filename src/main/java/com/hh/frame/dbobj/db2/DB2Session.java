/*
 * Lists DB2 object names by querying catalog views, with each method returning the names as a Set.
 * getViewNames uses the connection's current schema as a bound parameter. The other lookups take
 * the schema as an argument and format it, after StringUtil.sqlQuotTrans, into a quoted literal.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsSession;
import com.hh.frame.dbobj.util.DbObjUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DB2Session extends AbsSession {

 public DB2Session(Connection conn) {
  super(conn);
 }

 public Set<String> getMgTableNames(String schemaName) throws SQLException {
  // Tables come from SYSIBM.SYSTABLES, where the schema is matched against CREATOR and TYPE 'T'
  // limits the result to tables.
  String sql = "SELECT NAME FROM SYSIBM.SYSTABLES  WHERE CREATOR='%s' AND TYPE='T'";
  super.debug(sql, StringUtil.sqlQuotTrans(schemaName));
  return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName)}));
 }
 
 @Override
 public Set<String> getViewNames() throws SQLException {
  // The views of the connection's current schema; getMgViewNames takes the schema as argument.
  String sql = "SELECT VIEWNAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA=?";
  // conn.getSchema is read on each call, so switching the connection's current schema changes the
  // result.
  String schemaName = conn.getSchema();
  super.debug(sql, schemaName);
  List<String> names = new ArrayList<String>();
  for (Map<String, String> map : DbObjUtil.selectStrMapList(conn, sql, schemaName)) {
   names.add(map.get("VIEWNAME"));
  }
  return ListUtil.toSet(names);
 }
 
 public Set<String> getMgViewNames(String schemaName) throws SQLException {
  String sql = "SELECT VIEWNAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(schemaName));
  return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName)}));
 }

 public Set<String> getSeqNames(String schemaName) throws SQLException {
  // SEQTYPE 'S' applies the same sequence filter that DB2Seq uses.
  String sql = "SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQTYPE='S' AND SEQSCHEMA='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(schemaName));
  return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName)}));
 }

 public Set<String> getTriggerNames(String schemaName) throws SQLException {
  String sql = "SELECT TRIGNAME FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(schemaName));
  return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName)}));
 }

 /**
  * Procedures that share a PROCNAME within the schema appear once, because a Set holds each name
  * only once.
  */
 public Set<String> getProcedureNames(String schemaName) throws SQLException {
  String sql = "SELECT PROCNAME FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(schemaName));
  return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName)}));
 }

}
