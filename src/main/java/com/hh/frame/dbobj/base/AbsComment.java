package com.hh.frame.dbobj.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Comment operations take table and column names on each call instead of holding one object name,
 * so implementations fold the names per call.
 */
public abstract class AbsComment extends AbsBase{

    public AbsComment(Connection conn, boolean isCaseSensitive, boolean defaultUpperCase){
        // defaultUpperCase only has an effect when isCaseSensitive is false.
        super(conn, isCaseSensitive, defaultUpperCase);
    }

    /**
     * 获取表说明
     * @param tableName
     * @return
     */
    public abstract String getTabComment(String tableName) throws SQLException;


    /**
     * 获取列说明
     * @param tableName
     * @param colName
     * @return
     */
    public abstract String getColComment(String tableName, String colName) throws SQLException;

    /**
     * 获取表全部列说明
     * @param tableName
     * @return 列说明列表,每个元素第一列是列名，第二列是列说明
     */
    public abstract List<List<String>> getColComment(String tableName) throws SQLException;

    /**
     * 添加表说明
     * @param tableName
     * @param comment
     */
    public abstract void addTabComment(String tableName, String comment) throws SQLException;

    /**
     * 添加列说明
     * @param tableName
     * @param colName
     * @param comment
     */
    public abstract void addColComment(String tableName, String colName, String comment) throws SQLException;

    /**
     * 删除表说明
     * @param tableName
     */
    public abstract void dropTabComment(String tableName) throws SQLException;

    /**
     * 删除列说明
     * @param tableName
     * @param colName
     */
    public abstract void dropColComment(String tableName, String colName) throws SQLException;

    /**
     * 生成添加列说明的sql语句
     * @param tableName
     * @param colName
     * @param comment
     * @return
     */
    public abstract  String getCreateSql(String tableName, String colName, String comment) throws SQLException;

    /**
     * 生成添加表说明的sql语句
     * @param tableName
     * @param comment
     * @return
     */
    public abstract  String getCreateSql(String tableName, String comment) throws SQLException;

    /**
     *  得到合适的sql大小写字符串
     */
    protected String getProperCase(String name) {
        // Gives the same result as the base version, using an early return. A null name passes
        // only when case-sensitive; otherwise it throws NullPointerException.
        if (isCaseSensitive) {
            return name;
        }else{
            if (defaultUpperCase) {
                name = name.toUpperCase();
            } else {
                name = name.toLowerCase();
            }
            return name;
        }

    };
}
