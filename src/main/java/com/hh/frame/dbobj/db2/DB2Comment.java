/*
 * Reads and writes DB2 table and column comments within one schema. Reads go through DB2Table and
 * DB2Column or query SYSCAT.COLUMNS. Writes build a COMMENT ON statement with getCreateSql and run
 * it through SqlExeUtil, and dropping a comment writes an empty one. Table and column names are
 * folded to upper case unless the object is case-sensitive.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsComment;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class DB2Comment extends AbsComment{
    private String schemaName;
    public DB2Comment(Connection conn, String schemaName, boolean isCaseSensitive){
        // true here, so when not case-sensitive this class folds names to upper case.
        super(conn, isCaseSensitive, true);
        this.schemaName = getProperCase(schemaName);
    }

    @Override
    public String getTabComment(String tableName) throws SQLException {
        // Passes the raw table name and this object's flag to a new DB2Table on each call.
        DB2Table table = new DB2Table(conn, schemaName, tableName, isCaseSensitive);
        return table.getComment();
    }

    @Override
    public String getColComment(String tableName, String colName) throws SQLException {
        DB2Column column = new DB2Column(conn, schemaName, tableName, colName, isCaseSensitive);
        // DB2Column folds the table and column names itself; getComment gets the folded column name.
        return column.getComment(column.getName());
    }

    @Override
    public List<List<String>> getColComment(String tableName) throws SQLException {
        // Folded here because this query does not go through DB2Column.
        tableName = getProperCase(tableName);

        // Each inner list holds the name and the REMARKS value of one column of the table.
        String sql = "SELECT COLNAME, REMARKS FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s'";

        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName));

        List<List<String>> dataList = SqlQueryUtil.selectStrList(conn, sql,
                StringUtil.sqlQuotTrans(schemaName),
                StringUtil.sqlQuotTrans(tableName)
                );

        return dataList;
    }

    @Override
    public void addTabComment(String tableName, String comment) throws SQLException {
        String createSql = getCreateSql(tableName, comment);

        SqlExeUtil.executeUpdate(conn, createSql);
    }

    @Override
    public void addColComment(String tableName, String colName, String comment) throws SQLException {
        String sql = getCreateSql(tableName, colName, comment);

        SqlExeUtil.executeUpdate(conn, sql);
    }

    @Override
    public void dropTabComment(String tableName) throws SQLException {
        // Removes the comment by writing an empty string.
        String createSql = getCreateSql(tableName, "");

        SqlExeUtil.executeUpdate(conn, createSql);
    }

    @Override
    public void dropColComment(String tableName, String colName) throws SQLException {
        String createSql = getCreateSql(tableName, colName, "");

        SqlExeUtil.executeUpdate(conn, createSql);
    }

    @Override
    public String getCreateSql(String tableName, String colName, String comment) throws SQLException {
        // Example, not case-sensitive: schema APP, table emp, column name and comment Staff name
        // give comment on column "APP"."EMP"."NAME" is 'Staff name'.
        String sql = "comment on column \"%s\".\"%s\".\"%s\" is '%s'";

        // Folded here, not in the caller, so addColComment and dropColComment get the same case.
        tableName = getProperCase(tableName);
        colName = getProperCase(colName);

        // Logs the same escaped values the statement is built from.
        debug(sql, identQuotTrans(schemaName), identQuotTrans(tableName), identQuotTrans(colName),
                StringUtil.sqlQuotTrans(comment));

        // The statement is returned, not run; addColComment and dropColComment run it.
        return String.format(sql, identQuotTrans(schemaName), identQuotTrans(tableName), identQuotTrans(colName),
                StringUtil.sqlQuotTrans(comment));
    }

    @Override
    public String getCreateSql(String tableName, String comment) throws SQLException {
        String sql = "comment on table \"%s\".\"%s\" is '%s'";

        tableName = getProperCase(tableName);

        debug(sql, identQuotTrans(schemaName), identQuotTrans(tableName), StringUtil.sqlQuotTrans(comment));

        // Same quoting as the column form, with two identifiers.
        return String.format(sql, identQuotTrans(schemaName), identQuotTrans(tableName),
                StringUtil.sqlQuotTrans(comment));
    }

    /**
     * 转义双引号标识符中的双引号
     */
    private static String identQuotTrans(String name) {
        // Same rule as in DB2Column: a"b becomes a""b, so a quote stays part of the name.
        return name == null ? null : name.replace("\"", "\"\"");
    }
}
