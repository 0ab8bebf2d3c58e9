package com.hh.frame.dbobj.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Foreign key. It reports the table it references and the referenced columns.
 */
public abstract class AbsFk extends AbsCons {


    /**
     * 创建外键对象
     * @param conn
     * @param tableName 表名
     * @param keyName 外键名
     * @param isCaseSensitive
     * @param defaultUpperCase 是否sql默认是大写的
     */
    public AbsFk(Connection conn, String tableName, String keyName, boolean isCaseSensitive,
                 boolean defaultUpperCase) {
        // All arguments pass unchanged to AbsCons. defaultUpperCase matters only when the names
        // are not case-sensitive.
        super(conn, tableName, keyName, isCaseSensitive, defaultUpperCase);
    }


    /**
     * 获取外键参考表名
     * @return
     * @throws SQLException
     */
    public abstract String getRefTabName() throws SQLException;

    /**
     * 获取外键参考的列名
     * @return
     * @throws SQLException
     */
    public abstract Set<String> getRefColNameSet() throws SQLException;

}
