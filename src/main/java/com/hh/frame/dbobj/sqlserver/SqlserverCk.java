/*
 * Represents a SQL Server check constraint that belongs to a schema and table. Each operation
 * delegates to the SQL Server ConsUtil, passing this object, its schemaName and, where a type is
 * needed, ConsTypeEnum.C. The schema is held here as a field because the inherited state carries
 * only the table and constraint names.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.base.AbsCk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.sqlserver.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Sqlserver约束 检查 对象
 */
public class SqlserverCk extends AbsCk{
	//schema 的名称  
	private String schemaName;

	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		// Each delegating method reads schemaName when it is called, so a change here affects
		// every later query.
		this.schemaName = schemaName;
	}
	/**
	 * 构造
	 * @param conn 数据库连接
	 * @param schemaName  schema名称
	 * @param tableName  表名
	 * @param objName  名称
	 * @param isCaseSensitive true 大小写敏感 else 大小写不敏感
	 */
	public SqlserverCk(Connection conn,String schemaName, String tableName, String objName, boolean isCaseSensitive) {
		super(conn, tableName, objName,isCaseSensitive,false);
		// The schema name is stored as given; SqlserverColumn, by contrast, passes its schema
		// through getProperCase.
		this.schemaName=schemaName;
	}

	@Override
	public String getCheckRule() throws SQLException {
		return ConsUtil.getCheckRule(this,schemaName);
	}
	
	@Override
	public List<String> getColumnNameList() throws SQLException {
		return ConsUtil.getColumnNameList(this,schemaName,ConsTypeEnum.C);
	}
	@Override
	public Map<String, String> getProp() throws SQLException {
		return ConsUtil.getProp(this,schemaName,ConsTypeEnum.C);
	}
	@Override
	public String getCreateSql() throws SQLException {
		return ConsUtil.getConsCreateSql(this,schemaName,ConsTypeEnum.C);
	}
	@Override
	public void drop() throws SQLException {
		ConsUtil.dropCons(this,schemaName);
	}
	@Override
	public boolean exist() throws SQLException {
		return ConsUtil.consExist(this,schemaName,ConsTypeEnum.C);
	}

}
