/*
 * Turns a list of column definitions into a CREATE TABLE statement, and runs parameterized queries
 * into lists of string-valued row maps.
 */
package com.hh.frame.dbobj.util;

import com.hh.frame.dbobj.bean.ColDefineBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DbObjUtil {
	public static String getTabCreateSql(List<ColDefineBean> colBeans,String tableName) throws SQLException {
		StringBuffer sb = new StringBuffer();
			sb.append(String.format("create table %s ( \n",tableName ));
			for (int i = 0; i < colBeans.size(); i++) {
				ColDefineBean colBean = colBeans.get(i);
				// Type and define are joined with no separator, so define must carry its own
				// leading space. Example: column id, type int, empty define and default 0 gives a
				// tab, then id int  default 0, then a comma and newline. The last column ends with
				// a newline only, and an empty list yields just the header line and the closing
				// parenthesis.
				sb.append(String.format("\t%s %s%s ", colBean.getName(), colBean.getType(), colBean.getDefine()));
				if (StringUtils.isNotBlank(colBean.getDefValue())) {
					sb.append(String.format(" default %s", colBean.getDefValue()));
				}
				if (i != colBeans.size() - 1) {
					sb.append(",\n");
				} else {
					sb.append("\n");
				}
			}
			sb.append(")");
		return sb.toString();
	}

	/**
	 * 执行带 ? 参数的查询, 每行按列标签取字符串值
	 */
	public static List<Map<String, String>> selectStrMapList(Connection conn, String sql, Object... params) throws SQLException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] binds to the first ?.
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					// LinkedHashMap keeps select-list order. If two columns share a label, only
					// the later value is kept.
					Map<String, String> map = new LinkedHashMap<String, String>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						map.put(md.getColumnLabel(i), rs.getString(i));
					}
					list.add(map);
				}
			}
		}
		return list;
	}

}
