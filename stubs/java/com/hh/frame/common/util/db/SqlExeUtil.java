/*
 * Stand-in for the maker's helper library (com.hh.frame.common), which no registry serves:
 * only the update members this project calls, done with plain JDBC.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class SqlExeUtil {

    /** Formats sql with args (only when given, as SqlQueryUtil does) and executes it. */
    public static int executeUpdate(Connection conn, String sql, Object... args) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(SqlQueryUtil.format(sql, args));
            return st.getUpdateCount();
        }
    }

    /** Runs the finished statements in order on this connection. */
    public static void batchExecute(Connection conn, List<String> sqls) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }
}
