/*
 * Lists the names of one schema's views, triggers, functions, procedures, base tables and events.
 * Every method follows the same steps: take a SQL template with one %s slot, pass the schema name
 * through mysqlSymbolTransAfterWhere because it fills a single-quoted literal, log the template
 * and argument with debug, then give both to SqlQueryUtil.selectOneColumn and turn that column
 * into a Set with ListUtil.toSet. The schema name is fixed at construction, so one instance
 * answers for a single schema.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsSession;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class MysqlSession extends AbsSession {

  private String schemaName;

  public MysqlSession(Connection conn, String schemaName) {
    super(conn);
    // Case is normalized once here with the inherited getProperCase, and every query below reuses
    // this stored value.
    this.schemaName = getProperCase(schemaName);
  }

  @Override
  public Set<String> getViewNames() throws SQLException {
    String sql = "SELECT TABLE_NAME FROM information_schema.VIEWS where TABLE_SCHEMA='%s'";
    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    debug(sql, schName);
    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {schName}));
  }

  public Set<String> getTriggerNames() throws SQLException {
    String sql = "select TRIGGER_NAME from information_schema.`TRIGGERS` where TRIGGER_SCHEMA='%s'";
    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    debug(sql, schName);
    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {schName}));
  }

  public Set<String> getFunNames() throws SQLException {
    // Functions and procedures are read from mysql.proc rather than information_schema. The type
    // column alone tells them apart: FUNCTION here, PROCEDURE in getProcNames.
    String sql = "select name from mysql.proc where type='FUNCTION' and db='%s'";
    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    debug(sql, schName);
    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {schName}));
  }

  public Set<String> getProcNames() throws SQLException {
    String sql = "select name from mysql.proc where type='PROCEDURE' and db='%s'";
    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    debug(sql, schName);
    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {schName}));
  }

  public Set<String> getTableNames() throws SQLException {
    // The table_type='BASE TABLE' filter keeps views out, because information_schema.TABLES lists
    // views as well.
    String sql = "select TABLE_NAME from information_schema.`TABLES` WHERE table_schema='%s' and table_type='BASE TABLE'";
    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    debug(sql, schName);
    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {schName}));
  }

  public Set<String> getJobNames() throws SQLException {
    String sql = "select EVENT_NAME from information_schema.`EVENTS` where EVENT_SCHEMA='%s'";
    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    debug(sql, schName);
    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {schName}));
  }

}
