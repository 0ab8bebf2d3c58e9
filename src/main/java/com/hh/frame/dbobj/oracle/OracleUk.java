/*
 * Describes one unique constraint, keeping everything inherited from OraclePk and changing only
 * the DDL it builds.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.oracle.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class OracleUk extends OraclePk {
    public OracleUk(Connection conn, String tableName, String keyName, boolean isCaseSensitive) {
        super(conn, tableName, keyName, isCaseSensitive);
    }

    /**
     * 获取唯一键创建语句
     * @throws SQLException
     * @return 唯一键创建语句
     * @param consName
     * @param colNames
     */
    @Override
    public String getCreateSql(String consName, List<String> colNames) throws SQLException {
        // Passing ConsTypeEnum.U makes ConsUtil build unique-constraint DDL for the given name and
        // columns on the inherited table name.
        return ConsUtil.getConsCreateSql(tableName, consName, colNames, ConsTypeEnum.U);
    }
}
