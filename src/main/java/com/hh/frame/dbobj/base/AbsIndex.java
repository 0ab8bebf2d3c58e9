package com.hh.frame.dbobj.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Index on a table. It reports the index size in bytes, its type and whether it is unique.
 */
public abstract class AbsIndex extends AbsCons {

    /**
     * 创建索引对象
     * @param conn
     * @param tableName 表名
     * @param keyName 索引名
     * @param isCaseSensitive
     * @param defaultUpperCase 是否sql默认是大写的
     */
    public AbsIndex(Connection conn, String tableName, String keyName, boolean isCaseSensitive,
                    boolean defaultUpperCase) {
        // All arguments are forwarded unchanged to AbsCons, and keyName is the index name.
        super(conn, tableName, keyName, isCaseSensitive, defaultUpperCase);
    }


    /**
     * 获取索引占用字节数
     * @return
     * @throws SQLException
     */
    public abstract long getBytes() throws SQLException;

    /**
     * 获取索引类型
     * @return
     * @throws SQLException
     */
    public abstract String getType() throws SQLException;

    /**
     * 是否唯一性索引
     * @return
     * @throws SQLException
     */
    public abstract boolean isUnique() throws SQLException;
}
