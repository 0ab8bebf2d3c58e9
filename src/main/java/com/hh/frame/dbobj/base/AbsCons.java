package com.hh.frame.dbobj.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Constraint or index of a table: objName holds the key name, tableName the owning table, both
 * folded the same way.
 */
public abstract class AbsCons extends AbsDbObj {

    /** 表名 */
    protected String tableName;

    /**
     * @param conn
     * @param tableName 表名
     * @param keyName 约束名
     * @param isCaseSensitive
     * @param defaultUpperCase 是否sql默认是大写的
     */
    public AbsCons(Connection conn, String tableName, String keyName, boolean isCaseSensitive,
                   boolean defaultUpperCase) {
        super(conn, keyName, isCaseSensitive, defaultUpperCase);
        this.tableName = getProperCase(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * 获取约束的列名
     */
    public abstract List<String> getColumnNameList() throws SQLException;
}
