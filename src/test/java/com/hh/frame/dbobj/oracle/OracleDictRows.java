package com.hh.frame.dbobj.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

/** Input rows for the stand-in dictionary, and a look at H2's own catalog. */
final class OracleDictRows {

    static void insert(Connection conn, String table, Object... values) throws SQLException {
        String marks = String.join(",", Collections.nCopies(values.length, "?"));
        try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** Whether H2 holds a real object of that name, e.g. has(conn, "views", "table_name", "V1"). */
    static boolean has(Connection conn, String view, String column, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select 1 from information_schema." + view + " where " + column + " = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
