/*
 * Looks up, checks and drops a database login by name through the prefixed user catalog. Each
 * by-name query matches usename exactly after doubling single quotes. getOid feeds ownDbNameSet,
 * and getCreateSql only builds text without touching the database.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用户类
 * 
 *
 */
public class HHdbUser extends AbsDbObj {
	public String prefix = "hh";
	
	public HHdbUser(Connection conn, String objName, boolean isCaseSensitive,String prefix) {
		super(conn, objName, isCaseSensitive, false);
		this.prefix = prefix;
	}
	
	private void LMdebug() {
		String str = "调用类" + HHdbUser.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName() + "方法" + "\n"
			+ "属性值：objName:" + objName + ","+"prefix:" + prefix;
		LM.debug(LM.Model.DB_OBJ.name(), str);
	}

	/**
	 * 获得当前数据库中的此用户的信息
	 **/
	@Override
	public Map<String, String> getProp() throws SQLException {
		LMdebug();
		// The Chinese aliases become the keys of the returned map, so callers read fields by those
		// labels.
		String sql = "select usesysid oid ,usename 用户名,usecreatedb  是否可以创建数据库,usesuper 是否是超级用户,valuntil 密码过期时间,userepl,useconfig  from "+prefix+"_user where usename='%s'";
		return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
	}

	/**
	 * 获得此用户所拥有的数据库
	 **/
	public Set<String> ownDbNameSet() throws SQLException {
		// Databases record their owner as a user oid in datdba, so the oid is fetched first. The
		// two template databases are excluded from the result.
		String userid = this.getOid();
		LMdebug();
		String sql = "select datname from "+prefix+"_database where datdba='%s'and datname "
				+ "not in('template1','template0')";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, userid));
	}
	
	/**
	 * 判断此用户是否是超级管理员
	 **/
	public boolean isSuper() throws SQLException {
		LMdebug();
		String sql = "select usesuper from "+prefix+"_user where usename='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
		if (map.get("usesuper") != null) {
			// Both textual forms "t" and "true" count as superuser. Any other value, or no
			// matching user, gives false.
			if (map.get("usesuper").equals("t")||map.get("usesuper").equals("true")) {
				return true;
			} else {
				return false;
			}
		} else
			return false;
	}

	/**
	 * 获得当前数据库中的用户oid
	 **/
	public String getOid() throws SQLException {
		LMdebug();
		String sql = "select usesysid from "+prefix+"_user where usename='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql,StringUtil.sqlQuotTrans(objName));
		return map.get("usesysid");
	}

	@Override
	public String getCreateSql() {
		LMdebug();
		// The name goes in unquoted, and the password is always written as asterisks, so the
		// statement never carries the real credential.
		return "CREATE user " + objName + " login  PASSWORD '******'  NOINHERIT  ";
	}

	@Override
	public void drop() throws SQLException {
		LMdebug();
		String sql = "DROP user %s";
		// The name is wrapped in double quotes with embedded quotes doubled, so case and special
		// characters survive.
		SqlExeUtil.executeUpdate(this.conn, sql,"\""+escapeIdent(objName)+"\"");
	}

	private static String escapeIdent(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	@Override
	public boolean exist() throws SQLException {
		LMdebug();
		String sql = "select usename from "+prefix+"_user  where usename='%s'";
		return SqlQueryUtil.existData(conn, sql,StringUtil.sqlQuotTrans(objName));
	}

	/**
	 * Lists every user in the catalog, not just objName, and reads them sorted by name.
	 */
	public Set<String> getUsers() throws SQLException {
		LMdebug();
		String userSql = "SELECT usename  " + "FROM "+prefix+"_user   " + "ORDER BY usename";
		List<String> list = SqlQueryUtil.selectOneColumn(conn, userSql);
		return ListUtil.toSet(list);
	}
}
