/*
 * Reads and manages one MySQL table, identified by a schema name and the inherited objName. Each
 * method fills a %s SQL template. Names that go into backtick identifiers (count, drop, truncate,
 * row paging, the create DDL) pass through mysqlSymbolTransBeforeWhere. Names that go into
 * single-quoted literals against information_schema pass through mysqlSymbolTransAfterWhere. The
 * template and its arguments are logged with debug before SqlQueryUtil or SqlExeUtil runs them on
 * the held connection. getIndexNameSet depends on getConsNameSet, and getCreateSql builds its DDL
 * from getColumnBeanList, so a change to either one carries through.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsTable;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.util.DbObjUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MysqlTable extends AbsTable {

  /**
   * Stored in case-normalized form by getProperCase at construction.
   */
  private String schemaName;

  public MysqlTable(Connection conn, String schemaName, String tableName) {
    // Passes isCaseSensitive as false.
    this(conn, schemaName, tableName, false);
  }

  public MysqlTable(Connection conn, String schemaName, String tableName, boolean isCaseSensitive) {
    super(conn, tableName, isCaseSensitive, false);
    this.schemaName = getProperCase(schemaName);
  }

  @Override
  public long countLineNum() throws SQLException {
    // count(*) counts the rows instead of reading the estimated TABLE_ROWS from
    // information_schema. The value is exact, but on a large table it costs a full count. The
    // alias table_rows is the key read back below.
    String sql = "select count(*) as table_rows from `%s`.`%s`";

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    debug(sql, schName, tabName);
    Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql, new Object[] {schName, tabName});
    // MySQL returns count(*) as BIGINT, which the JDBC driver maps to Long, hence the cast.
    Long count = (Long) map.get("table_rows");
    return count;
  }

  @Override
  public String getComment() throws SQLException {
    String sql =
        "select TABLE_COMMENT from information_schema.`TABLES` where TABLE_SCHEMA='%s'  and TABLE_NAME='%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {schName, tabName});
    return map.get("TABLE_COMMENT");
  }

  @Override
  public void drop() throws SQLException {
    String sql = "drop table `%s`.`%s` ";

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    debug(sql, schName, tabName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {schName, tabName});
  }

  @Override
  public void truncate() throws SQLException {
    String sql = "truncate table `%s`.`%s` ";

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    debug(sql, schName, tabName);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {schName, tabName});
  }

  @Override
  public boolean exist() throws SQLException {
    String sql =
        "select * from information_schema.`TABLES` where TABLE_SCHEMA='%s' and TABLE_NAME = '%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    // Schema plus name match at most one row in TABLES, so any positive count means the table
    // exists.
    int count = SqlQueryUtil.getCountSql(conn, sql, new Object[] {schName, tabName});
    return count > 0;
  }

  @Override
  public Map<String, String> getProp() throws SQLException {
    // The LEFT JOIN adds the character set that belongs to the table's collation and keeps the row
    // even when no collation matches. The map therefore holds every TABLES column plus
    // CHARACTER_SET_NAME.
    String sql =
        " select t.*,c.CHARACTER_SET_NAME from information_schema.`TABLES`  t "
            + "LEFT JOIN  information_schema.COLLATIONS c on t.TABLE_COLLATION = c.COLLATION_NAME "
            + " where TABLE_SCHEMA='%s' and TABLE_NAME='%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {schName, tabName});
  }

  @Override
  public void dropCascade() throws SQLException {
    List<String> list = new ArrayList<>();

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    // Foreign-key checks are turned off for the session so that a table still referenced by other
    // tables' foreign keys can be dropped, then turned back on. The three statements must run in
    // this order in one batch on the same connection. Without the first, the drop fails; without
    // the last, checks stay off.
    String sql1 = "SET FOREIGN_KEY_CHECKS = 0";
    // Formatted here directly because the statement goes into the batch list rather than through a
    // template-plus-arguments call. With IF EXISTS, dropping a missing table does nothing.
    String sql2 = String.format("drop table IF EXISTS  `%s`.`%s` ", schName, tabName);
    String sql3 = "SET FOREIGN_KEY_CHECKS = 1";

    debug(sql1, "");
    list.add(sql1);
    debug(sql2, "");
    list.add(sql2);
    debug(sql3, "");
    list.add(sql3);

    SqlExeUtil.batchExecute(conn, list);
  }

  @Override
  public List<List<String>> selectRowStr(long offset, long limit) throws SQLException {
    // Uses MySQL's LIMIT offset, count: an offset of 20 and a limit of 10 return rows 21 through
    // 30.
    String sql = "select * from `%s`.`%s` limit %d , %d";

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    debug(sql, schName, tabName, offset, limit);
    return SqlQueryUtil.selectStrList(conn, sql, new Object[] {schName, tabName, offset, limit});
  }

  @Override
  public List<List<Object>> selectRow(long offset, long limit) throws SQLException {
    // Same paging as selectRowStr. Only the value form differs: raw objects here, strings there.
    String sql = "select * from `%s`.`%s` limit %d , %d";

    String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    debug(sql, schName, tabName, offset, limit);
    return SqlQueryUtil.selectList(conn, sql, new Object[] {schName, tabName, offset, limit});
  }

  @Override
  public long getBytes() throws SQLException {
    // The size is data bytes plus index bytes as information_schema reports them. SUM comes back
    // as DECIMAL, which is why it is read as BigDecimal below.
    String sql =
        "select sum(DATA_LENGTH)+sum(INDEX_LENGTH) as bytes "
            + "from information_schema.`TABLES` "
            + "where table_schema='%s' AND table_name='%s' ";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);

    Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql, new Object[] {schName, tabName});
    return ((BigDecimal) map.get("bytes")).longValue();
  }

  /** index names, excluding those that belong to constraints */
  @Override
  public Set<String> getIndexNameSet() throws SQLException {
    Set<String> set = new HashSet<>();

    String sql =
        "select DISTINCT INDEX_NAME from information_schema.STATISTICS "
            + "where TABLE_SCHEMA='%s' and table_name='%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    // STATISTICS holds one row per indexed column, so DISTINCT collapses a multi-column index to a
    // single name.
    List<String> list = SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {schName, tabName});
    for (String name : list) {
      if (name != null) {
        set.add(name);
      }
    }
    // An index that backs a constraint shares the constraint's name (the primary key index is
    // PRIMARY). Removing the constraint names therefore leaves only plain indexes. For example,
    // indexes {PRIMARY, uk_email, idx_age} minus constraints {PRIMARY, uk_email} gives {idx_age}.
    Set<String> conSet = getConsNameSet();
    for (String conName : conSet) {
      set.remove(conName);
    }
    return set;
  }

  @Override
  public List<String> getColumnNameList() throws SQLException {
    List<String> list = new ArrayList<>();

    // ORDER BY ORDINAL_POSITION returns the columns in definition order, the same order that
    // select * in selectRow yields its values.
    String sql =
        "SELECT COLUMN_NAME from information_schema.`COLUMNS` "
            + "where  TABLE_SCHEMA='%s' AND TABLE_NAME ='%s' ORDER BY ORDINAL_POSITION";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    List<Map<String, String>> mapList =
        SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {schName, tabName});
    for (Map<String, String> map : mapList) {
      list.add(map.get("COLUMN_NAME"));
    }
    return list;
  }

  /** unique && primary && foreign && check */
  @Override
  public Set<String> getConsNameSet() throws SQLException {
    Set<String> set = new HashSet<>();

    // There is no CONSTRAINT_TYPE filter, so primary, unique, foreign and check constraints all
    // appear. A HashSet holds them, so the result has no order.
    String sql =
        "SELECT DISTINCT CONSTRAINT_NAME "
            + "FROM information_schema.`TABLE_CONSTRAINTS` "
            + "where CONSTRAINT_SCHEMA='%s' AND TABLE_NAME='%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    List<Map<String, String>> mapList =
        SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {schName, tabName});
    for (Map<String, String> map : mapList) {
      set.add(map.get("CONSTRAINT_NAME"));
    }
    return set;
  }

  @Override
  public String getPkName() throws SQLException {
    // A table has at most one primary key, and MySQL always names it PRIMARY, so at most one row
    // comes back.
    String sql =
        "SELECT  CONSTRAINT_NAME "
            + "FROM information_schema.`TABLE_CONSTRAINTS` "
            + "WHERE CONSTRAINT_SCHEMA='%s' AND TABLE_NAME='%s' and CONSTRAINT_TYPE = 'PRIMARY KEY'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {schName, tabName});
    return map.get("CONSTRAINT_NAME");
  }

  @Override
  public Set<String> getFkNameSet() throws SQLException {
    Set<String> set = new HashSet<>();

    String sql =
        "SELECT  CONSTRAINT_NAME "
            + "FROM information_schema.`TABLE_CONSTRAINTS`  "
            + "WHERE   CONSTRAINT_SCHEMA='%s' AND TABLE_NAME='%s' "
            + "and CONSTRAINT_TYPE = 'FOREIGN KEY'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    List<Map<String, String>> mapList =
        SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {schName, tabName});
    for (Map<String, String> map : mapList) {
      set.add(map.get("CONSTRAINT_NAME"));
    }
    return set;
  }

  @Override
  public Set<String> getUkNameSet() throws SQLException {
    Set<String> set = new HashSet<>();

    String sql =
        "SELECT  CONSTRAINT_NAME "
            + "FROM information_schema.`TABLE_CONSTRAINTS` "
            + "WHERE  CONSTRAINT_SCHEMA='%s' AND TABLE_NAME='%s' "
            + "and CONSTRAINT_TYPE ='UNIQUE'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    List<Map<String, String>> mapList =
        SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {schName, tabName});
    for (Map<String, String> map : mapList) {
      set.add(map.get("CONSTRAINT_NAME"));
    }
    return set;
  }

  @Override
  public Set<String> getCkNameSet() throws SQLException {
    Set<String> set = new HashSet<>();

    // Unlike the other lookups, this one uses ? placeholders and passes the raw schemaName and
    // objName to DbObjUtil.selectStrMapList, so no mysqlSymbolTrans step is applied.
    String sql =
        "SELECT CONSTRAINT_NAME FROM information_schema.`TABLE_CONSTRAINTS` "
            + "WHERE CONSTRAINT_SCHEMA=? AND TABLE_NAME=? and CONSTRAINT_TYPE ='CHECK'";

    debug(sql, schemaName, objName);
    for (Map<String, String> map : DbObjUtil.selectStrMapList(conn, sql, schemaName, objName)) {
      set.add(map.get("CONSTRAINT_NAME"));
    }
    return set;
  }

  @Override
  public List<ColDefineBean> getColumnBeanList() throws SQLException {
    List<ColDefineBean> list = new ArrayList<>();
    String sql =
        "select COLUMN_NAME,DATA_TYPE,COLUMN_TYPE,COLUMN_DEFAULT,EXTRA,COLUMN_COMMENT,"
            + "IS_NULLABLE,CHARACTER_SET_NAME,COLLATION_NAME,CHARACTER_SET_NAME,COLLATION_NAME "
            + "from information_schema.`COLUMNS` "
            + "where TABLE_SCHEMA='%s' AND table_name='%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    List<Map<String, String>> allProp =
        SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {schName, tabName});
    for (Map<String, String> map : allProp) {
      ColDefineBean colDefineBean = new ColDefineBean();
      String dataType = map.get("DATA_TYPE");
      String columnType = map.get("COLUMN_TYPE");
      String columnDefault = map.get("COLUMN_DEFAULT");
      // COLUMN_TYPE starts with DATA_TYPE, so cutting off that prefix leaves the length and
      // modifiers. For example, varchar with varchar(32) gives (32), int with int(11) unsigned
      // gives (11) unsigned, and date with date gives an empty string.
      String define = columnType.substring(dataType.length());
      String comment = map.get("COLUMN_COMMENT");

      // Both values are null for columns that hold no text, which is why they are added only when
      // present.
      String characterSetName = map.get("CHARACTER_SET_NAME");
      String collationName = map.get("COLLATION_NAME");

      // 字符集与排序规则仅在有值时记录
      colDefineBean.addProp("isNull", map.get("IS_NULLABLE"));
      if (characterSetName != null) {
        colDefineBean.addProp("characterSetName", characterSetName);
      }
      if (collationName != null) {
        colDefineBean.addProp("collationName", collationName);
      }

      colDefineBean.setName(map.get("COLUMN_NAME"));
      colDefineBean.setType(dataType);
      colDefineBean.setDefine(define);
      // COLUMN_DEFAULT is kept exactly as the server reports it, so its quoting depends on the
      // server; getCreateSql makes up for that.
      colDefineBean.setDefValue(columnDefault);
      colDefineBean.setComment(comment);
      colDefineBean.addProp("extra", map.get("EXTRA")); // auto_increment

      list.add(colDefineBean);
    }

    return list;
  }

  @Override
  public String getCreateSql() throws SQLException {
    // The statement carries only the unqualified table name and each column's name, type with its
    // length detail, and default.
    StringBuffer sb = new StringBuffer();
    String tabName = StringUtil.mysqlSymbolTransBeforeWhere(objName);

    // Backticks around the transformed name allow reserved words and special characters to serve
    // as the table name.
    sb.append(String.format("create table `%s` ( \n", tabName));

    List<ColDefineBean> list = getColumnBeanList();
    for (int i = 0; i < list.size(); i++) {
      ColDefineBean colBean = list.get(i);
      // Each column is written as its name, then type and define run together, for example `age`
      // int(11) unsigned.
      sb.append(
          String.format(
              "\t`%s` %s%s ",
              StringUtil.mysqlSymbolTransBeforeWhere(colBean.getName()), colBean.getType(),
              colBean.getDefine()));
      // The default is appended as stored. Null or blank defaults add nothing.
      String defValue = colBean.getDefValue();
      if (StringUtils.isNotBlank(defValue)) {
        // MariaDB stores a text default as a literal ('abc'), MySQL bare (abc): quote a bare one
        if (StringUtils.containsAny(colBean.getType(), "char", "text", "enum", "set")
            && !defValue.startsWith("'") && !defValue.equals("NULL")) {
          // For example, a varchar column whose stored default is abc becomes 'abc'. A stored
          // 'abc' or NULL is left alone, and a non-text type such as int keeps 0 bare. containsAny
          // matches substrings, so varchar, mediumtext and enum all count as text.
          defValue = "'" + StringUtil.mysqlSymbolTransAfterWhere(defValue) + "'";
        }
        sb.append(String.format(" default %s", defValue));
      }

      // Every column except the last ends with a comma, so the list closes cleanly before the
      // final parenthesis. With no columns, the output is just the create line followed by ).
      if (i != list.size() - 1) {
        sb.append(",\n");
      } else {
        sb.append("\n");
      }
    }

    sb.append(")");

    return sb.toString();
  }

  @Override
  public Map<String, String> getMgProp() throws SQLException {
    // Returns the engine, the auto_increment counter, the collation and the create options, plus
    // the character set found by joining COLLATIONS on the collation name. getProp returns every
    // TABLES column instead.
    String sql =
        "select t.engine,t.auto_increment,t.table_collation,t.create_options,"
            + "c.character_set_name "
            + "from information_schema.`TABLES`  t "
            + "LEFT JOIN  information_schema.COLLATIONS c "
            + "on t.TABLE_COLLATION = c.COLLATION_NAME  "
            + "where TABLE_SCHEMA='%s' and TABLE_NAME='%s'";

    String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
    String tabName = StringUtil.mysqlSymbolTransAfterWhere(objName);

    debug(sql, schName, tabName);
    return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {schName, tabName});
  }
}
