package com.hh.frame.dbobj.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Primary key. beRef and getBeRefMap report what references it.
 */
public abstract class AbsPk extends AbsCons {

    /**
     * 创建主键
     * @param conn
     * @param tableName 表名
     * @param keyName 约束名
     * @param isCaseSensitive
     * @param defaultUpperCase 是否sql默认是大写的
     */
    public AbsPk(Connection conn, String tableName, String keyName, boolean isCaseSensitive,
                 boolean defaultUpperCase) {
        // All arguments pass unchanged to AbsCons. defaultUpperCase matters only when not
        // case-sensitive.
        super(conn, tableName, keyName, isCaseSensitive, defaultUpperCase);
    }


    /**
     * 主键是否被引用
     * @return
     * @throws SQLException
     */
    public abstract boolean beRef() throws SQLException;

    /**
     * 获取被引用关系，list的每个元素<br>
     * key是<br>
     * schemaName, refTabName, refColName
     * @return
     */
    public abstract List<Map<String, String>> getBeRefMap() throws SQLException;

}
