/*
 * Handles one stored function in a MySQL schema. Properties and existence come from rows of
 * mysql.proc with type FUNCTION. The DDL comes from SHOW CREATE FUNCTION with its DEFINER clause
 * removed, and drop uses DROP FUNCTION IF EXISTS. Names are translated with the literal form for
 * the mysql.proc filters and with the backtick form for identifiers.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * mysql函数
 */
public class MysqlFun extends AbsDbObj {
	private String schemaName;

	public MysqlFun(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, false);
		this.schemaName = getProperCase(schemaName);
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 *获取函数属性
	 *
	 * @return db,name,type,comment,definer,param_list,returns,body,security_type,character_set_client,collation_connection,modified,created
     */
	@Override
	public java.util.Map<String, String> getProp() throws SQLException {
		// select * returns every mysql.proc field for the function, such as param_list, returns
		// and body, as listed above.
		String sql = "select * from mysql.proc where  type ='FUNCTION' and db='%s' and name ='%s'  ";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String funcName = StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		debug(sql,schName, funcName);
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, funcName});
	}

	/**
	 *获取创建函数的语句
	 *
	 *@return 函数的创建语句
     */
	@Override
	public String getCreateSql() throws SQLException {
		String sql = "show create function `%s`.`%s`";
		String schName = StringUtil.mysqlSymbolTransBeforeWhere(this.schemaName);
		String funcName = StringUtil.mysqlSymbolTransBeforeWhere(this.objName);
		debug(sql, schName, funcName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, funcName});
		String text=map.get("Create Function");
		// strip the DEFINER clause
		String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
		String createSql="";
		for(String s:split){
			createSql=createSql+s+" ";
		}
		return createSql;
	}

	/**
	 * 删除函数
	 *
     */
	@Override
	public void drop() throws SQLException {
		// IF EXISTS makes dropping an absent function a no-op rather than an error.
		String sql = "drop function IF EXISTS  `%s`.`%s`";
		String schName= StringUtil.mysqlSymbolTransBeforeWhere(this.schemaName);
		String funcName=StringUtil.mysqlSymbolTransBeforeWhere(this.objName);
		debug(sql, schName, funcName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{schName, funcName});
	}

	/**
	 * 判断函数是否存在
	 *
	 * @return true->存在 false->不存在
     */
	@Override
	public boolean exist() throws SQLException {
		String sql = "select * from mysql.proc where type='FUNCTION' and db='%s' and name ='%s' ";
		String schName=StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String funcName=StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		debug(sql, schName, funcName);
		// Schema and name identify at most one FUNCTION row, so any positive count means it
		// exists.
		return SqlQueryUtil.getCountSql(conn, sql, new Object[]{schName, funcName}) > 0;
	}
}
