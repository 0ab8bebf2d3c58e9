/*
 * Stands for one named object of a table within a schema and answers every query about it by
 * delegating to ConsUtil, passing itself with the schema name, the case-sensitivity flag and the
 * catalog prefix. Each public method first writes a debug log line naming its caller and the
 * current field values, then makes exactly one ConsUtil call.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.dbobj.base.AbsCk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 检测
 * 
 * @Title: HHdbCk.java
 * 
 */
public class HHdbCk extends AbsCk {
	private String schemaName;

	private String keyName;
	public String prefix = "hh";

	public HHdbCk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive,
			String prefix) {
		super(conn, tableName, keyName, isCaseSensitive, false);
		// Only the constructor passes the schema name through getProperCase; setSchemaName stores
		// its argument as given.
		this.schemaName = getProperCase(schemaName);
		this.prefix = prefix;
		this.keyName = keyName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	private void LMdebug() {
		// Stack frame 0 is this method, so index 1 gives the name of the public method that called
		// it, e.g. exist.
		String msg = new StringBuilder().append("调用类").append(HHdbCk.class.getName()).append("的")
				.append(new Exception().getStackTrace()[1].getMethodName()).append("方法").append("\n")
				.append("属性值：schemaName:").append(schemaName).append(",").append("tableName:").append(tableName)
				.append(",").append("KeyName:").append(keyName).append(",").append("prefix:").append(prefix).toString();
		LM.debug(LM.Model.DB_OBJ.name(), msg);
	}

	@Override
	public String getCheckRule() throws SQLException {
		LMdebug();
		return ConsUtil.getCheckRule(this, schemaName, isCaseSensitive, prefix);
	}

	@Override
	public List<String> getColumnNameList() throws SQLException {
		LMdebug();
		return ConsUtil.getColumnNameList(this, schemaName, isCaseSensitive, prefix);
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		LMdebug();
		return ConsUtil.getProp(this, schemaName, isCaseSensitive, prefix);
	}

	@Override
	public String getCreateSql() throws SQLException {
		LMdebug();
		// Unlike the other queries, the create statement also passes ConsTypeEnum.C to ConsUtil.
		return ConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.C, isCaseSensitive, prefix);
	}

	@Override
	public void drop() throws SQLException {
		LMdebug();
		ConsUtil.dropCons(this, schemaName);
	}

	@Override
	public boolean exist() throws SQLException {
		LMdebug();
		return ConsUtil.consExist(this, schemaName, isCaseSensitive, prefix);
	}

}
