/*
 * Represents one MySQL foreign key and hands every lookup, DDL generation, drop and existence
 * check to MysqlConsUtil. Each call passes the key itself and its schema, plus ConsTypeEnum.R
 * where the helper needs the constraint type.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.dbobj.base.AbsFk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.mysql.utils.MysqlConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * mysql外键
 */
public class MysqlFk extends AbsFk {
	private String schemaName;

	public MysqlFk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive) {
		super(conn, tableName, keyName, isCaseSensitive, false);
		this.schemaName = getProperCase(schemaName);
	}

	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Stores the name as given, without the getProperCase step the constructor applies.
	 */
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * 获取表名，即外键的父表
	 *
	 *@return 表名
     */
	@Override
	public String getRefTabName() throws SQLException {
		return MysqlConsUtil.getFkeyReftable(this, this.schemaName);
	}

	/**
	 * 获取列名，即主表中被引用的列名
	 *
	 * @return 列名
     */
	@Override
	public Set<String> getRefColNameSet() throws SQLException {
		// LinkedHashSet keeps the referenced columns in the order the helper returns them while
		// dropping repeats.
		Set<String> set = new LinkedHashSet<String>();
		List<String> list = MysqlConsUtil.getFkeyRefCol(this, this.schemaName);
		for(String s : list){
			set.add(s);
		}
		return set;
	}

	/**
	 * 获取外键所在表中各列名
	 */
	@Override
	public List<String> getColumnNameList() throws SQLException {
		// Columns of the child table that make up the key, as returned by the helper.
		return MysqlConsUtil.getColumnNameList(this, this.schemaName);
	}

	/**
	 * 获取外键属性
	 */
	@Override
	public Map<String, String> getProp() throws SQLException {
		return MysqlConsUtil.getProp(this,this.schemaName);
	}

	/**
	 * 获取外键建表语句
	 *
	 * @return 外键建表语句
     */
	@Override
	public String getCreateSql() throws SQLException {
		return MysqlConsUtil.getConsCreateSql(this, this.schemaName, ConsTypeEnum.R);
	}

	/**
	 * 删除外键
	 *
     */
	@Override
	public void drop() throws SQLException {
		MysqlConsUtil.dropCons(this,this.schemaName, ConsTypeEnum.R);
	}

	/**
	 * 判断外键是否存在
	 *
	 * @return true->存在 false->不存在
     */
	@Override
	public boolean exist() throws SQLException {
		return MysqlConsUtil.consExist(this, this.schemaName, ConsTypeEnum.R);
	}
}
