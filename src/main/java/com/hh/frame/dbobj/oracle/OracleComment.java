/*
 * Reads and writes Oracle table and column comments for the current user. Each method first
 * adjusts the names with getProperCase from the base class. Reads query user_tab_comments or
 * user_col_comments. Writes build a COMMENT ON statement with getCreateSql and execute it.
 * Removing a comment is done by writing an empty one through the same path.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsComment;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class OracleComment extends AbsComment {

  public OracleComment(Connection conn, boolean isCaseSensitive, boolean defaultUpperCase) {
	super(conn, isCaseSensitive, defaultUpperCase);
  }



  /**
   * 获取表注释
   * 
   * @param tableName 表名
   * @return 表注释
   * @throws SQLException 
   */
  @Override
  public  String getTabComment(String tableName) throws SQLException {
    tableName = getProperCase(tableName);
    String sqlFormat = "select comments from user_tab_comments where table_name = '%s' ";
    debug(sqlFormat,  tableName);
    Map<String, String> commentMap = SqlQueryUtil.selectOneStrMap(conn, sqlFormat,
        new Object[] {StringUtil.sqlQuotTrans(tableName)});
    // Null when the table has no row in user_tab_comments.
    return commentMap.get("COMMENTS");
  }


  /**
   * 获取列注释
   * 
   * @param tableName 表名
   * @param colName 列名
   * @return 列注释
   * @throws SQLException 
   */
  @Override
  public  String getColComment(String tableName, String colName) throws SQLException {
    tableName = getProperCase(tableName);
    colName = getProperCase(colName);

    String sqlFormat = "select "+"comments"+" from user_col_comments where table_name = '%s' and column_name='%s'";
    debug(sqlFormat,  tableName, colName);
    Map<String, String> commentMap = SqlQueryUtil.selectOneStrMap(conn, sqlFormat,
        new Object[] {StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(colName)});
    return commentMap.get("COMMENTS");
  }

  /**
   * 获取列注释
   * 
   * @param tableName 表名
   * @return 多个列注释 ，1维是列名，2维是注释
   * @throws SQLException 
   */
  @Override
  public  List<List<String>> getColComment(String tableName) throws SQLException {
    tableName = getProperCase(tableName);
    // There is no ORDER BY, so rows come back in whatever order Oracle returns them; each inner
    // list is [COLUMN_NAME, COMMENTS].
    String sqlFormat = "select column_name,comments from user_col_comments where table_name = '%s'";
    debug(sqlFormat,  tableName);
    List<List<String>> dataList = SqlQueryUtil.selectStrList(conn, sqlFormat,
        new Object[] {StringUtil.sqlQuotTrans(tableName)});
    return dataList;

  }

  /**
   * 增加表注释
   * 
   * @param tableName 表名
   * @param comment 注释
   * @throws SQLException 
   */
  @Override
  public  void addTabComment(String tableName, String comment) throws SQLException {
    // getCreateSql already adjusts the name case and escapes the comment, so the statement is
    // complete and runs with no arguments.
    String sql = getCreateSql(tableName, comment);
    debug(sql);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {});
  }

  /**
   * 增加列注释
   * 
   * @param tableName 表名
   * @param colName 列名
   * @param comment 注释
   * @throws SQLException 
   */
  @Override
  public  void addColComment(String tableName, String colName, String comment) throws SQLException {
    // Leading and trailing spaces in the comment are lost, because getCreateSql trims after
    // escaping.
    String sql = getCreateSql(tableName, colName, comment);
    debug(sql);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {});
  }

  /**
   * 删除表注释
   * 
   * @param tableName 表名
   * @throws SQLException 
   */
  @Override
  public  void dropTabComment(String tableName) throws SQLException {
    // In Oracle, setting a comment to '' removes it, so dropping reuses the create path with an
    // empty string.
    String sql = getCreateSql(tableName, "");
    debug(sql);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {});
  }

  /**
   * 删除列注释
   * 
   * @param tableName 表名
   * @param colName 列名
   * @throws SQLException 
   */
  @Override
  public  void dropColComment(String tableName, String colName) throws SQLException {
    String sql = getCreateSql(tableName, colName, "");
    debug(sql);
    SqlExeUtil.executeUpdate(conn, sql, new Object[] {});
  }

  @Override
  public String getCreateSql(String tableName, String colName, String comment) throws SQLException {
	  tableName = getProperCase(tableName);
	  colName = getProperCase(colName);
	  String sql = "comment on column \"%s\".\"%s\" is '%s'";
	  // The comment is passed through sqlQuotTrans, trimmed and put in single quotes; names go in
	  // double quotes. Example: EMP, NAME, Staff name gives comment on column "EMP"."NAME" is
	  // 'Staff name'.
	  return String.format(sql, tableName, colName, StringUtil.sqlQuotTrans(comment).trim());
  }

  @Override
  public String getCreateSql(String tableName, String comment) throws SQLException {
	  tableName = getProperCase(tableName);
	  String sql = "comment on table \"%s\" is '%s'";
	  // This is the table form of the same statement, e.g. comment on table "EMP" is 'Staff'. An
	  // empty comment yields is ''.
	  return String.format(sql, tableName, StringUtil.sqlQuotTrans(comment).trim());
  }

}
