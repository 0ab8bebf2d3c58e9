/*
 * Reads and manages one MySQL view through the shared connection held by AbsDbObj. getProp and
 * exist query information_schema.VIEWS by schema and view name. getCreateSql rebuilds a CREATE OR
 * REPLACE statement from SHOW CREATE VIEW, and drop issues DROP VIEW IF EXISTS. Names placed
 * inside quoted literals go through mysqlSymbolTransAfterWhere, and names placed inside backticks
 * go through mysqlSymbolTransBeforeWhere.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class MysqlView extends AbsDbObj {
	
	/**
	 * Set once through getProperCase in the constructor; the setter stores its argument without
	 * that conversion.
	 */
	private String schemaName;
	
	public MysqlView(Connection conn, String schemaName, String objName, boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, false);
		// Runs after super so the case setting is already in place when getProperCase converts the
		// schema name.
		this.schemaName = this.getProperCase(schemaName);
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	
	
	@Override
	public Map<String, String> getProp() throws SQLException {
		// Returns the first matching row as column-to-string pairs, so the keys are the four
		// selected column names.
		String sql = "select check_option,is_updatable,security_type,collation_connection  from information_schema.VIEWS where TABLE_SCHEMA='%s' and TABLE_NAME ='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String viewName = StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		this.debug(sql, schName, viewName);
		return SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{schName, viewName});
	}

	@Override
	public String getCreateSql() throws SQLException {
		String sql = "SHOW CREATE VIEW `%s`.`%s`";
		String schName = StringUtil.mysqlSymbolTransBeforeWhere(this.schemaName);
		String viewName = StringUtil.mysqlSymbolTransBeforeWhere(this.objName);
		this.debug(sql, schName, viewName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{schName, viewName});
		// "Create View" is the column label that SHOW CREATE VIEW uses for the statement text.
		String text = map.get("Create View");
		// strip the DEFINER clause so the view can be recreated by another user
		String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
		// Pieces are joined with a space each, so the result ends in a trailing space. For
		// example, "CREATE ALGORITHM=UNDEFINED DEFINER=`u`@`%` SQL SECURITY DEFINER VIEW ..."
		// becomes "CREATE OR REPLACE ALGORITHM=UNDEFINED SQL SECURITY DEFINER VIEW ... ".
		String createSql = "";
		for (String s : split) {
			// Only the first piece begins with CREATE, so only that piece is rewritten; the anchor
			// keeps other CREATE text unchanged.
			s = s.replaceAll("^CREATE", "CREATE OR REPLACE");
			createSql+=s+" ";
		}
		return createSql;
	}

	@Override
	public void drop() throws SQLException {
		String sql = "drop view IF EXISTS  `%s`.`%s`";
		String schName = StringUtil.mysqlSymbolTransBeforeWhere(this.schemaName);
		String viewName = StringUtil.mysqlSymbolTransBeforeWhere(this.objName);
		this.debug(sql, schName, viewName);
		SqlExeUtil.executeUpdate(this.conn, sql, new Object[]{schName, viewName});
	}

	@Override
	public boolean exist() throws SQLException {
		String sql = "select * from information_schema.VIEWS where TABLE_SCHEMA='%s' and TABLE_NAME ='%s'";
		String schName = StringUtil.mysqlSymbolTransAfterWhere(this.schemaName);
		String viewName = StringUtil.mysqlSymbolTransAfterWhere(this.objName);
		this.debug(sql, schName, viewName);
		// True when the count of matching rows is above zero.
		return SqlQueryUtil.getCountSql(this.conn, sql, new Object[]{schName, viewName})>0;
	}

}
