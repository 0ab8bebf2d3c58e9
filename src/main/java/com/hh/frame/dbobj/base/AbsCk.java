package com.hh.frame.dbobj.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Check constraint whose rule text is returned by getCheckRule.
 */
public abstract class AbsCk extends AbsCons {

    /**
     * 创建字段检查约束
     * @param conn
     * @param tableName 表名
     * @param keyName 约束名
     * @param isCaseSensitive
     * @param defaultUpperCase 是否sql默认是大写的
     */
    public AbsCk(Connection conn, String tableName, String keyName, boolean isCaseSensitive,
                 boolean defaultUpperCase) {
        // All arguments are forwarded unchanged to AbsCons.
        super(conn, tableName, keyName, isCaseSensitive, defaultUpperCase);
    }

    /**
     * 获取检查约束规则
     * @return
     * @throws SQLException
     */
    public abstract String getCheckRule() throws SQLException;

}
