package com.hh.frame.dbobj.hhdb.utils;

import com.hh.frame.dbobj.hhdb.HHdbSchema;
import com.hh.frame.dbobj.hhdb.HHdbTable;

import java.sql.Connection;
import java.sql.SQLException;

public class GetOidUtil {
	/**
	 * <p> 函数名称	 : getSchemaOid
	 * <p> 函数功能	 : 获取schemaOid
	 * @param conn
	 * @param schemaName
	 * @param isCaseSensitive
	 * @param prefix
	 * @return
	 * @throws SQLException
	 */
	public static String getSchemaOid(Connection conn, String schemaName, boolean isCaseSensitive,String prefix) throws SQLException {
		HHdbSchema schema = new HHdbSchema(conn, schemaName, isCaseSensitive,prefix);
		schema.prefix = prefix;
		return schema.getOid();
	}

	/**
	 * <p> 函数名称	 : getTableOid
	 * <p> 函数功能	 : 获取TableOid
	 * @param conn
	 * @param schemaName
	 * @param tableName
	 * @param isCaseSensitive
	 * @param prefix
	 * @return
	 * @throws SQLException
	 */
	public static String getTableOid(Connection conn, String schemaName, String tableName, boolean isCaseSensitive,String prefix)
			throws SQLException {
		HHdbTable table = new HHdbTable(conn, schemaName, tableName, isCaseSensitive,prefix);
		table.prefix = prefix;
		return table.getOid();
	}
}
