/*
 * Represents an exclusion constraint on a table. Existence, column list, properties and drop are
 * all delegated to ConsUtil, passing this object with its schema. The create statement is rebuilt
 * as ALTER TABLE … ADD CONSTRAINT, using the definition text from getProp.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

//排他约束
public class HHdbXk extends AbsCons {

	/**
	 * Case-adjusted by getProperCase and passed to every ConsUtil call.
	 */
	private String schemaName;
	public String prefix = "hh";

	public HHdbXk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive,String prefix) {
		super(conn, tableName, keyName, isCaseSensitive, false);
		this.schemaName = getProperCase(schemaName);
		this.prefix = prefix;
	}

	private void LMdebug() {
		String msg = new StringBuilder().append("调用类").append(HHdbXk.class.getName()).append("的")
				.append(new Exception().getStackTrace()[1].getMethodName()).append("方法").append("\n")
				.append("属性值：schemaName:").append(schemaName).append(",").append("tableName:").append(tableName)
				.append(",").append("KeyName:").append(objName).append(",").append("prefix:").append(prefix).toString();
		LM.debug(LM.Model.DB_OBJ.name(), msg);
	}

	@Override
	public void drop() throws SQLException {
		LMdebug();
		// Only the schema is passed, so ConsUtil reads the table and constraint names from this
		// object.
		ConsUtil.dropCons(this, this.schemaName);

	}

	@Override
	public boolean exist() throws SQLException {
		LMdebug();
		return ConsUtil.consExist(this, schemaName, isCaseSensitive, prefix);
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
		// Every identifier goes through ConsUtil.quoteIdent. The getProp call runs another catalog
		// query to fetch the definition.
		LMdebug();
		// 定义 holds the constraint text, e.g. EXCLUDE USING gist (r WITH &&).
		return String.format("ALTER TABLE %s.%s ADD CONSTRAINT %s %s", ConsUtil.quoteIdent(schemaName),
				ConsUtil.quoteIdent(tableName), ConsUtil.quoteIdent(objName), getProp().get("定义"));
	}

}
