/*
 * Represents a primary key constraint of a table in the current schema, keyed by tableName and by
 * the constraint name in objName. Property lookup, column list, DDL generation, existence, enabled
 * and validated checks, enable, disable and plain drop are handed to ConsUtil together with this
 * object. Only the queries for constraints that reference this key and the cascading disable and
 * drop build their SQL here. Identifiers go through escapeIdent before being wrapped in double
 * quotes.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsPk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.oracle.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class OraclePk extends AbsPk {
	
	public OraclePk(Connection conn, String tableName, String keyName, boolean isCaseSensitive) {
		super(conn, tableName, keyName, isCaseSensitive, true);
	}

	@Override
	public List<String> getColumnNameList() throws SQLException {
		return ConsUtil.getColumnNameList(this);
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		return ConsUtil.getProp(this);
	}

	@Override
	public String getCreateSql() throws SQLException {
		// Rebuilds the DDL of this key from its own name and the column list read through
		// getColumnNameList.
		return getCreateSql(objName, getColumnNameList());
	}

    public String getCreateSql(String pName, List<String> colNames) throws SQLException {
        // Both the existing key and create use this method, so a change to the generated DDL
        // affects both.
        return ConsUtil.getConsCreateSql(tableName, pName, colNames, ConsTypeEnum.P);
    }

    @Override
    public void drop() throws SQLException {
        ConsUtil.dropCons(this);
    }
    
    /**
     * Creates a key under the given name and columns without changing objName; the generated DDL
     * runs with an empty argument array.
     */
    public void create(String pkName, List<String> colNames) throws SQLException {
        SqlExeUtil.executeUpdate(conn, getCreateSql(pkName, colNames), new Object[0]);
    }

	@Override
	public boolean exist() throws SQLException {
		return ConsUtil.consExist(this);
	}
	
    public boolean enabled() throws SQLException {
        return ConsUtil.consEnabled(this);
    }
	
	public void enable() throws SQLException {
		ConsUtil.consEnable(this);
	}

	public void disable() throws SQLException {
		ConsUtil.consDisable(this);
	}

    public Map<String, String> getMgProp() throws SQLException {
        return ConsUtil.getMgProp(this);
    }
	
	@Override
	public boolean beRef() throws SQLException {
		// Counts constraints whose R_CONSTRAINT_NAME equals this key's name, that is foreign keys
		// that point at it; one such row is enough to return true.
		String sql="select * from user_constraints where R_CONSTRAINT_NAME='%s'";
		debug(sql, StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.getCountSql(conn,sql,new Object[]{StringUtil.sqlQuotTrans(objName)})>0;
	}

	public void disableCascade() throws SQLException {
		// CASCADE also disables the foreign keys that depend on this key; a plain disable fails
		// while such keys are enabled.
		String sql="alter table \"%s\" disable  constraint \"%s\" cascade";
		debug(sql, tableName, StringUtil.sqlQuotTrans(objName));
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{escapeIdent(tableName),escapeIdent(StringUtil.sqlQuotTrans(objName))});
	}

	private static String escapeIdent(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	@Override
	public List<Map<String, String>> getBeRefMap() throws SQLException {
		// Returns one row per referencing constraint, with its state columns and its table, using
		// the same filter that beRef counts.
		String sql="select CONSTRAINT_NAME, STATUS, VALIDATED, DEFERRABLE, DEFERRED, TABLE_NAME from " +
				" user_constraints where R_CONSTRAINT_NAME='%s'";
		debug(sql, StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectStrMapList(conn,sql,new Object[]{StringUtil.sqlQuotTrans(objName)});
	}

	public boolean isValidated() throws SQLException {
		return ConsUtil.consIsValidated(this);
	}

	public void dropCascade() throws SQLException {
		// CASCADE drops the dependent foreign keys together with this key; both names pass through
		// sqlQuotTrans and then escapeIdent, which doubles any double quote.
		String sql="alter table \"%s\" drop constraint \"%s\" cascade";
		debug(sql, StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{escapeIdent(StringUtil.sqlQuotTrans(tableName)),escapeIdent(StringUtil.sqlQuotTrans(objName))});
	}

}
