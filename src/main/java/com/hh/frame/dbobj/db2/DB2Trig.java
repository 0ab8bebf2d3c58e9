/*
 * Represents one DB2 trigger identified by schema and name, with its metadata and definition read
 * from SYSCAT.TRIGGERS. getProp supplies both the property map and the existence test.
 * getCreateSql returns the stored TEXT with the schema prefix removed, and drop issues DROP
 * TRIGGER on the quoted names. Catalog filters escape names with StringUtil.sqlQuotTrans, while
 * the identifiers in drop go through ConsUtil.identTrans.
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
 * @Description:数据库触发器对象,根据SYSCAT.TRIGGERS作为数据源
 *
 */
public class DB2Trig extends AbsDbObj {
	protected String schemaName;

	public DB2Trig( Connection conn,String schemaName, String trigName, boolean isCaseSensitive) {
		super(conn,trigName, isCaseSensitive, true);
		this.schemaName = getProperCase(schemaName);
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		String sql = "SELECT TRIGSCHEMA, TRIGNAME, OWNER, TABSCHEMA, TABNAME, VALID, REMARKS FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA='%s' AND TRIGNAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName) });
	}

	@Override
	public String getCreateSql() throws SQLException {
		String sql = "SELECT TEXT FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA='%s' AND TRIGNAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		Map<String,String> map=SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] {StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName) });
		String text=map.get("TEXT");
		// With one argument, isNoneBlank behaves like isNotBlank. Every occurrence of the schema
		// followed by a dot is removed; a null or blank text is returned unchanged.
		if(StringUtils.isNoneBlank(text)) {
			//带schema,去掉
			text = text.replace(schemaName+".", "");
		}
		return text;
	}

	@Override
	public void drop() throws SQLException {
		String dropSql = "drop trigger \"%s\".\"%s\"";
		debug(dropSql, ConsUtil.identTrans(schemaName), ConsUtil.identTrans(objName));
		SqlExeUtil.executeUpdate(conn, dropSql, new Object[] { ConsUtil.identTrans(schemaName), ConsUtil.identTrans(objName) });
	}

	@Override
	public boolean exist() throws SQLException {
		// Reuses getProp: a non-empty map means the trigger exists, and an empty map means it does
		// not.
		Map<String, String> map = getProp();
		if (map.size() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Applies the same prefix removal again to getCreateSql's result, which must not be null here.
	 */
	public String toCreateSql() throws SQLException {
		String sql = getCreateSql();
		return sql.replace(schemaName + ".", "");

	}

}
