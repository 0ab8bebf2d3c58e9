/*
 * Base for one column of one table: the column name becomes the object name and the table name is
 * kept beside it, both folded to the database's case. Subclasses read the column's properties,
 * comment, nullability, definition bean and constraint names from the catalog.
 */
package com.hh.frame.dbobj.base;

import com.hh.frame.dbobj.bean.ColDefineBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbsColumn extends AbsDbObj {

    public static final int UNKNOW_LEN = -1000;
    /** 表名 */
    protected String tableName;

    /**
     * 列对象
     * @param conn
     * @param tableName 表名
     * @param colName 列名
     * @param isCaseSensitive
     */
    public AbsColumn(Connection conn, String tableName, String colName, boolean isCaseSensitive,
                     boolean defaultUpperCase) {
        super(conn, colName, isCaseSensitive, defaultUpperCase);
        // Folded with the flags the super constructor has just set.
        this.tableName = getProperCase(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Stored as given, without case folding.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 获得所有属性
     */
    public abstract List<Map<String, String>> getAllProp() throws SQLException;

    /**
     * 获取列说明
     */
    public abstract String getComment(String colName) throws SQLException;

    /**
     * 列是否为空
     * return true 允许为空
     */
    public abstract boolean isNull() throws SQLException;

    /**
     * 根据表名和列名获取字段Bean
     */
    public abstract ColDefineBean getBean() throws SQLException;

    /**
     * 获取约束名称
     */
    public abstract Set<String> getConsNameSet() throws SQLException;
}
