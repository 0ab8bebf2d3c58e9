/*
 * Keeps its own schemaName field, which getSchemaName and setSchemaName override to read and
 * write. It uses that value when handing create SQL and drop to MysqlConsUtil with constraint type
 * U.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.mysql.utils.MysqlConsUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A unique key behaves like the primary key class, except its create SQL and drop use constraint
 * type U.
 */
public class MysqlUk extends MysqlPk {

  private String schemaName;

  public MysqlUk(
      Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive) {
    super(conn, schemaName, tableName, keyName, isCaseSensitive);
    // Normalized here by getProperCase, whereas setSchemaName stores its argument unchanged.
    this.schemaName = getProperCase(schemaName);
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  @Override
  public String getCreateSql() throws SQLException {
    return MysqlConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.U);
  }

  @Override
  public void drop() throws SQLException {
    MysqlConsUtil.dropCons(this, schemaName, ConsTypeEnum.U);
  }
}
