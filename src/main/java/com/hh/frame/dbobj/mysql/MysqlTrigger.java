/*
 * Reads, scripts, drops and checks for one trigger in a schema. The property and existence lookups
 * match TRIGGER_SCHEMA and TRIGGER_NAME in information_schema.TRIGGERS, with names escaped for
 * literals. SHOW CREATE and DROP take backtick identifiers escaped by mysqlSymbolTransBeforeWhere.
 * All statements go through SqlQueryUtil or SqlExeUtil on the held connection.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class MysqlTrigger extends AbsDbObj {

  private String schemaName;

  public MysqlTrigger(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
    super(conn, objName, isCaseSensitive, false);
    this.schemaName = getProperCase(schemaName);
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    // Unlike the constructor, this setter stores the name without getProperCase, so its case is
    // kept exactly as given.
    this.schemaName = schemaName;
  }

  @Override
  public Map<String, String> getProp() throws SQLException {
    String sql =
        "select * from information_schema.`TRIGGERS`  "
            + "where TRIGGER_SCHEMA='%s' and TRIGGER_NAME = '%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String triggerName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, triggerName);
    return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {schName, triggerName});
  }

  @Override
  public String getCreateSql() throws SQLException {
    String sql = "show create trigger `%s`.`%s`";

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String triggerName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    debug(sql, schName, triggerName);
    Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {schName, triggerName});
    // SHOW CREATE TRIGGER returns the full statement in this column, DEFINER clause included.
    String text = map.get("SQL Original Statement");

    // 创建一个后续不携带 definer 的创建语句
    String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
    // Splitting on the DEFINER clause and joining the pieces with spaces removes that clause. For
    // example, CREATE DEFINER=`u`@`h` TRIGGER t ... becomes CREATE TRIGGER t ... with one trailing
    // space, because every piece, the last one included, gets a space appended.
    String createSql = "";
    for (String s : split) {
      createSql += s + " ";
    }
    return createSql;
  }

  @Override
  public void drop() throws SQLException {

    // With IF EXISTS, dropping a missing trigger does nothing instead of raising an error.
    String sql = "drop trigger IF EXISTS  `%s`.`%s`";

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String triggerName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    debug(sql, schName, triggerName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {schName, triggerName});
  }

  @Override
  public boolean exist() throws SQLException {
    String sql =
        "select * from information_schema.`TRIGGERS`  "
            + "where TRIGGER_SCHEMA='%s' and TRIGGER_NAME = '%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String triggerName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, triggerName);
    return SqlQueryUtil.getCountSql(conn, sql, new Object[] {schName, triggerName}) > 0;
  }
}
