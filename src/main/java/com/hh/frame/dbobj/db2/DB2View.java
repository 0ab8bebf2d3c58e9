/*
 * Represents one DB2 view, read from SYSCAT.VIEWS by schema and name. getProp returns the catalog
 * row, and exist treats a non-empty row as present. getCreateSql takes the TEXT column from
 * getProp and strips the schema prefix, while drop runs DROP VIEW on names passed through
 * ConsUtil.identTrans.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.db2.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:数据库视图对象,根据SYSCAT.VIEWS作为数据源
 *
 */
public class DB2View extends AbsDbObj {
	/**
	 * The constructor normalizes it with getProperCase; setSchemaName stores its argument
	 * unchanged.
	 */
	protected String schemaName; // 视图用户名

	public DB2View( Connection conn,String schemaName, String viewName, boolean isCaseSensitive) {
		super(conn,viewName, isCaseSensitive, true);
		this.schemaName = getProperCase(schemaName);
	}
	
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	
	public String getSchemaName() {
		return schemaName;
	}
	

	@Override
	public Map<String, String> getProp() throws SQLException {
		String sql = "SELECT VIEWSCHEMA, VIEWNAME, OWNER, VIEWCHECK, READONLY, VALID, TEXT FROM SYSCAT.VIEWS WHERE VIEWSCHEMA='%s' AND VIEWNAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName)});
	}



	@Override
	public void drop() throws SQLException {
		String sql="drop view \"%s\".\"%s\"";
		debug(sql, ConsUtil.identTrans(schemaName), ConsUtil.identTrans(objName));
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{ConsUtil.identTrans(schemaName), ConsUtil.identTrans(objName)});
	}



	@Override
	public boolean exist() throws SQLException {
		Map<String, String> map = getProp();
		if(map.size()!=0) {
			return true;
		}
		return false;
	}



	@Override
	public String getCreateSql() throws SQLException {
		// The definition is the TEXT column already fetched by getProp, so no separate query runs.
		Map<String, String> map = getProp();
		String text=map.get("TEXT");
		if(StringUtils.isNoneBlank(text)) {
			//带schema,去掉
			text = text.replace(schemaName+".", "");
		}
		return text;
	}

	/**
	 * Removes the schema prefix a second time; getCreateSql must return non-null text here.
	 */
	public String toCreateSql() throws SQLException {
		String text = getCreateSql();
		return text.replace(schemaName + ".", "");
	}

	
}
