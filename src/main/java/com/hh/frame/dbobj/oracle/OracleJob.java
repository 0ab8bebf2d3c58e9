/*
 * Wraps one DBMS_JOB entry of the current schema, identified by the job number held in objName,
 * and issues dictionary queries and PL/SQL blocks for it over the shared connection. Each method
 * puts objName, after StringUtil.sqlQuotTrans, into a quoted literal in its SQL, logs the SQL
 * through debug, and runs it with SqlQueryUtil or SqlExeUtil. The PL/SQL blocks end with their own
 * COMMIT, so their effect does not wait on the caller's transaction.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class OracleJob extends AbsDbObj {

	public OracleJob(Connection conn, String objName, boolean isCaseSensitive) {
		super(conn, objName, isCaseSensitive, true);
	}

	/**
	 * Reads LAST_DATE, NEXT_DATE and BROKEN for the job from user_jobs as one string map.
	 */
	public Map<String, String> getProp() throws SQLException {
		String sql = "select LAST_DATE,NEXT_DATE,BROKEN from user_jobs where job='%s'";
		debug(sql, objName);
		return SqlQueryUtil.selectOneStrMap(conn, sql,
				new Object[] { StringUtil.sqlQuotTrans(objName) });
	}

	@Override
	public String getCreateSql() throws SQLException {
		String sql = "select * from user_jobs where job='%s'";
		debug(sql, objName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql,
				new Object[] { StringUtil.sqlQuotTrans(objName) });
		// A null or empty map means user_jobs has no such job, so null is returned instead of a
		// script.
		if (map != null && map.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("DECLARE\n");
			sb.append("\tjob number;\n");
			sb.append("BEGIN\n");
			// The script submits a new job from the stored WHAT, NEXT_DATE and INTERVAL; the local
			// job variable receives the number Oracle assigns, so the old job number is not
			// reused.
			sb.append("\tDBMS_JOB.SUBMIT(JOB => job,\n");
			sb.append(String.format("\t\tWHAT => '%s',\n", StringUtil.sqlQuotTrans(map.get("WHAT"))));
			// NEXT_DATE is inserted as the text the query returned and parsed with the yyyy-mm-dd
			// hh24:mi:ss mask, so that text must match the mask for the script to run.
			sb.append(String.format("\t\tNEXT_DATE => to_date('%s', 'yyyy-mm-dd hh24:mi:ss'),\n", map.get("NEXT_DATE")));
			sb.append(String.format("\t\tINTERVAL => '%s');\n", StringUtil.sqlQuotTrans(map.get("INTERVAL"))));
			sb.append("\tCOMMIT;\n");
			sb.append("END;");
			return sb.toString();
		}
		return null;
	}

	@Override
	public void drop() throws SQLException {
		String sql = "begin dbms_job.remove('%s'); commit; end;";
		debug(sql, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName) });
	}

	@Override
	public boolean exist() throws SQLException {
		String sql = "select 1 from user_jobs where job='%s'";
		debug(sql, objName);
		int count = SqlQueryUtil.getCountSql(conn, sql,
				new Object[] { StringUtil.sqlQuotTrans(objName) });
		if (count != 0) {
			return true;
		}
		return false;
	}
	
	public void stop() throws SQLException {
		// Sets the broken flag through DBMS_JOB.BROKEN with sysdate as the next date; the commit
		// lets the job queue see the change.
		String sql = "begin dbms_job.broken('%s', true,sysdate); commit; end;";
		debug(sql, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName) });
	}
	
	public void start() throws SQLException {
		// Executes the job immediately in this session through DBMS_JOB.RUN, then commits.
		String sql = "begin dbms_job.run('%s'); commit; end;";
		debug(sql, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName) });
	}

}
