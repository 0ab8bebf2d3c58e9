/*
 * Unique-constraint variant of the primary-key object. It keeps its own schema and key name and
 * hands create SQL and the deferrable settings to ConsUtil, tagged as kind U. Other behaviour
 * comes from HHdbPk.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 唯一约束
 * 
 *
 */
public class HHdbUk extends HHdbPk {

	/**
	 * This separate private copy is what the getter, setter and getCreateSql here use, so
	 * setSchemaName changes the schema in generated SQL.
	 */
	private String schemaName;
	private String keyname;
	
	public HHdbUk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive, String prefix) {
		super(conn, schemaName, tableName, keyName, isCaseSensitive,prefix);
		this.schemaName = getProperCase(schemaName);
		// prefix is the inherited field. It is set again after the superclass constructor.
		this.prefix = prefix;
		this.keyname = keyName;
	}
	
	@Override
	public String getSchemaName() {
		return schemaName;
	}
	
	@Override
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	
	private void LMdebug() {
		String str = "调用类" + HHdbUk.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName() + "方法" + "\n"
			+ "属性值：schemaName:" + schemaName + ","+"tableName:"+ tableName+","+"keyName:"+this.keyname+","+"prefix:" + prefix;
		LM.debug(LM.Model.DB_OBJ.name(), str);
	}
	
	@Override
	public String getCreateSql() throws SQLException {
		LMdebug();
		// ConsTypeEnum.U tells ConsUtil to build the statement as a unique constraint.
		return ConsUtil.getConsCreateSql(this, schemaName,
				ConsTypeEnum.U, isCaseSensitive,prefix);
	}
	
	@Override
	public  void setdeferrable() throws SQLException {
		LMdebug();
		ConsUtil.setdeferrable(this,this.keyname);
	}
	
	@Override
	public void deferrable() throws SQLException {
		LMdebug();
		ConsUtil.deferrable(this,this.keyname);
	}
}
