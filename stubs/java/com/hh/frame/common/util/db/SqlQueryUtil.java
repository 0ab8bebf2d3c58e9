/*
 * Stand-in for the maker's helper library (com.hh.frame.common), which no registry serves:
 * only the query members this project calls, done with plain JDBC.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlQueryUtil {

    /** Formats sql with args only when args are given: finished SQL may hold a bare '%'. */
    static String format(String sql, Object... args) {
        return args == null || args.length == 0 ? sql : String.format(sql, args);
    }

    /**
     * Every row, each as a list of column values (as the driver's strings when asString); the
     * first list holds the column labels.
     */
    private static List<List<Object>> query(Connection conn, boolean asString, String sql, Object... args) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(format(sql, args))) {
            ResultSetMetaData md = rs.getMetaData();
            List<Object> header = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                header.add(md.getColumnLabel(i));
            }
            rows.add(header);
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= header.size(); i++) {
                    row.add(asString ? rs.getString(i) : rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static List<List<Object>> selectList(Connection conn, String sql, Object... args) throws SQLException {
        return query(conn, false, sql, args);
    }

    public static List<List<String>> selectStrList(Connection conn, String sql, Object... args) throws SQLException {
        List<List<String>> result = new ArrayList<>();
        for (List<Object> row : query(conn, true, sql, args)) {
            List<String> strRow = new ArrayList<>();
            for (Object value : row) {
                strRow.add((String) value);
            }
            result.add(strRow);
        }
        return result;
    }

    public static List<Map<String, Object>> select(Connection conn, String sql, Object... args) throws SQLException {
        return toMaps(query(conn, false, sql, args));
    }

    private static List<Map<String, Object>> toMaps(List<List<Object>> rows) {
        List<Object> header = rows.get(0);
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Object> row : rows.subList(1, rows.size())) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < header.size(); i++) {
                map.put((String) header.get(i), row.get(i));
            }
            result.add(map);
        }
        return result;
    }

    public static List<Map<String, String>> selectStrMapList(Connection conn, String sql, Object... args) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, Object> row : toMaps(query(conn, true, sql, args))) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                map.put(e.getKey(), (String) e.getValue());
            }
            result.add(map);
        }
        return result;
    }

    /** The first row, or an empty map when there is none. */
    public static Map<String, Object> selectOne(Connection conn, String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = select(conn, sql, args);
        return rows.isEmpty() ? new LinkedHashMap<String, Object>() : rows.get(0);
    }

    /** The first row as strings, or an empty map when there is none. */
    public static Map<String, String> selectOneStrMap(Connection conn, String sql, Object... args) throws SQLException {
        List<Map<String, String>> rows = selectStrMapList(conn, sql, args);
        return rows.isEmpty() ? new LinkedHashMap<String, String>() : rows.get(0);
    }

    /** The first column of every row, nulls kept. */
    public static List<String> selectOneColumn(Connection conn, String sql, Object... args) throws SQLException {
        List<List<String>> rows = selectStrList(conn, sql, args);
        List<String> result = new ArrayList<>();
        for (List<String> row : rows.subList(1, rows.size())) {
            result.add(row.get(0));
        }
        return result;
    }

    public static long getLongCountSql(Connection conn, String sql, Object... args) throws SQLException {
        return query(conn, false, sql, args).size() - 1;
    }

    public static int getCountSql(Connection conn, String sql, Object... args) throws SQLException {
        return (int) getLongCountSql(conn, sql, args);
    }

    public static boolean existData(Connection conn, String sql, Object... args) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(format(sql, args))) {
            return rs.next();
        }
    }
}
