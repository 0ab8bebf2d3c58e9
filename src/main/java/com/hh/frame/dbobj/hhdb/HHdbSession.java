/*
 * Queries the catalog views and functions of a database whose system object names start with a
 * configurable prefix, all on one JDBC connection, to report sessions, users and per-schema
 * objects. Each catalog name is built as the prefix plus a fixed suffix, so with prefix hh the
 * activity view is hh_stat_activity. Every public method first logs its own name through LMdebug,
 * then builds SQL with %s placeholders and hands it with its arguments to SqlQueryUtil. List
 * results are gathered into sets. Sequence, routine, trigger and type lookups first resolve the
 * schema name to its oid through GetOidUtil, while table and view lookups match the schema name
 * directly.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsSession;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class HHdbSession extends AbsSession{
	/**
	 * Public and defaulting to hh, but the constructor always overwrites it, so the value passed
	 * in decides every catalog name this session queries.
	 */
	public String prefix="hh";
	
	/**
	 * Coarse session states that getState derives by substring tests on the activity view's state
	 * text.
	 */
	public enum  StateEnum{
		IDLE,IN_TRANSCTION,ABORT,ACTIVE,UNKNOWN
	}
	
	public HHdbSession(Connection conn, String prefix){
		super(conn);
		this.prefix=prefix;
	}
	
	/**
	 * Frame 1 of a fresh stack trace is the method that called LMdebug, so each log line names the
	 * public method being run together with the current prefix.
	 */
	private void LMdebug(){
		StringBuilder str=new StringBuilder();
		str.append("调用类").append(HHdbSession.class.getName()).append("的").append((new Exception()).getStackTrace()[1].getMethodName()).append("方法").append("\n");
		str.append("prefix:").append(this.prefix);
		LM.debug(LM.Model.DB_OBJ.name(),str.toString());
	}
	
	public Map<String, String> getConnProp(String pid)throws SQLException {
		//SELECT * FROM hh_stat_activity where pid='480'
		LMdebug();
		// Returns the whole activity row for one backend, with the pid compared as a quoted text
		// literal rather than a number.
		String sql="select * from " + prefix + "_stat_activity where pid='%s'";
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(pid)});
	}

	public String getPid() throws SQLException{
		LMdebug();
		// Asks for the backend pid of this session's own connection; the value can then be passed
		// to the pid-based methods below.
		String sql="select "+prefix+"_backend_pid() as pid";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sql);
		if(map!=null && map.size()>0){
			return map.get("pid");
		}
		return "";
	}
	
	/**
	 * 通过执行sql 语句：select current_user来获取当前用户
	 * @return 当前用户
	 * @throws SQLException
	 */
	public String getCurrentUser() throws SQLException {
		 // select current_user
		LMdebug();
		String sql="select current_user";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sql);
		// Like the other single-value getters, an empty string stands for a null or empty result
		// row.
		if(map!=null && map.size()>0){
			return map.get("current_user");
		}
		return "";
	}
	
	public String getSessionUser()throws SQLException {
		// select session_user
		LMdebug();
		String sql="select session_user";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sql);
		if(map!=null && map.size()>0){
			return map.get("session_user");
		}
		return "";
	}

	public String getAppName(String pid)throws SQLException {
		LMdebug();
		String sql="select application_name  from "+prefix+"_stat_activity where pid='%s'";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(pid)});
		if(map!=null && map.size()>0){
			return map.get("application_name");
		}
		return "";
	}

	public String getDbName(String pid)throws SQLException {
		LMdebug();
		String sql="select datname from "+prefix+"_stat_activity where pid='%s'";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(pid)});
		if(map!=null && map.size()>0){
			return map.get("datname");
		}
		return "";
	}
	
	public void cancelQuery(String pid)throws SQLException{
		LMdebug();
		//select hh_cancel_backend(480)
		String sql="select "+prefix+"_cancel_backend('%s')";
		SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(pid)});
	}
	
	public void endConnection(String pid)throws SQLException {
		LMdebug();
		//select hh_terminate_backend(514)
		String sql="select "+prefix+"_terminate_backend('%s')";
		SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(pid)});
		
	}

	public StateEnum getState(String pid)  throws SQLException {
		LMdebug();
		String sql="select state from "+prefix+"_stat_activity  where pid='%s'";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(pid)});
		// "abort" and "in transaction" are tested before "idle": "idle in transaction (aborted)"
		// is ABORT, "idle in transaction" IN_TRANSCTION.
		// No row (the backend is gone) or a null state gives UNKNOWN.
		String state=map.get("state");
		if(state==null){
			return StateEnum.UNKNOWN;
		}else if(state.contains("active")){
			return StateEnum.ACTIVE;
		}else if(state.contains("abort")){
			return StateEnum.ABORT;
		}else if(state.contains("in transaction")){
			return StateEnum.IN_TRANSCTION;
		}else if(state.contains("idle")){
			return StateEnum.IDLE;
		}else{
			return StateEnum.UNKNOWN;
		}
	}

	public Set<String> getPids()throws SQLException {
		LMdebug();
		String sql="select pid from "+prefix+"_stat_activity";
		// Collects the pid of every row in the activity view, including this session's own.
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql));
	}

	public Set<String> getUserDbNames(String useName) throws SQLException {
		//获得某个用户创建的数据库名控
		LMdebug();
		// Resolves the user name to its oid through HHdbUser, using this session's case flag and
		// prefix, because the database catalog records owners by oid.
		HHdbUser user = new HHdbUser(conn, useName, isCaseSensitive,prefix);
		String userid = user.getOid();
		//select datname from hh_database where datdba='16384';
		String sql="select datname from "+prefix+"_database  where datdba='%s' and datname not in('template1','template0')";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{userid}));
	}

	public Set<String> getUserDbNames() throws SQLException {
		//获得数据库名空（除去系统默认的template0 和tenplate1）
		LMdebug();
		String sql="select datname from "+prefix+"_database  where  datname not in('template1','template0')";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql));
	}

	@Override
	public Set<String> getViewNames() throws SQLException{
		LMdebug();
		//select viewname  from  hh_views  where viewowner='hh'
		String currentUser=getCurrentUser();
	    String sql="select viewname from "+prefix+"_views where viewowner='%s'";
	    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(currentUser)}));
	}

	public Set<String> getUserFunIds() throws SQLException{
		LMdebug();
		String currentUser=getCurrentUser();
		// Returns routine oids, not names, for every routine owned by the current user in any
		// schema.
		String sql="select p.oid  from "+prefix+"_proc p  inner join "+prefix+"_user u on  p.proowner=u.usesysid where usename='%s'";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(currentUser)}));
	}

	
	/**
	 * 获得特定的shema的所有表
	 * @throws SQLException 
	 */
	public Set<String> getMgTableNames(String schemaName) throws SQLException {
		LMdebug();
		String  sql="select tablename from " + prefix + "_tables where schemaname='%s'";
		 return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql,  new Object[]{StringUtil.sqlQuotTrans(schemaName)}));
	}

	
	/**
	 * 获得特定的shema的所有序列
	 * @throws SQLException 
	 */
	public Set<String> getSeqNames(String schemaName) throws SQLException {
		LMdebug();
		// Sequences are class rows with relkind 'S' in the schema's namespace, so the name must
		// first become an oid.
		String  schemaOid=GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		String  sql="select relname from "+prefix+"_class where relkind='S' and relnamespace='%s'";
		 return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql,  new Object[]{schemaOid}));
	}

	/**
	 * 获得特定的shema的所有存储过程和函数
	 * @throws SQLException 
	 */
	public Set<String> getFunNames(String schemaName) throws SQLException {
		LMdebug();
		String  schemaOid=GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		// Despite the method name, this returns oid values; only routines whose probin is null are
		// kept.
		String  sql="select oid from "+prefix+"_proc where pronamespace='%s' and probin is null ";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql,  new Object[]{schemaOid}));
	}

	/**
	 * 获得特定shema的所有触发器
	 * @throws SQLException 
	 */
	public Set<String> getTriggerNames(String schemaName) throws SQLException {
		LMdebug();
		String  schemaOid=GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		//select tgname from hh_trigger tri inner join hh_class c on tri.tgrelid=c.oid where c.relnamespace='2200' and tri.tgisinternal='f'
	    String  sql="select tgname from "+prefix+"_trigger tri inner join "+prefix+"_class c on tri.tgrelid=c.oid where c.relnamespace='%s' and tri.tgisinternal='f'";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql,  new Object[]{schemaOid}));
	}
	
	public Set<String> getMgViewNames(String schemaName) throws SQLException {
		LMdebug();
		// Unlike the oid-based lookups, the view list matches the schema by its name text.
		String  sql="select viewname from "+prefix+"_views where schemaname='%s'";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql,  new Object[]{StringUtil.sqlQuotTrans(schemaName)}));
	}
	
	public Set<String> getTypeNames(String schemaName) throws SQLException {
		LMdebug();
		String  schemaOid=GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive, prefix);
		// composite types, then domain, enum and range types
		String  sql=new StringBuilder()
		.append("SELECT t.typname as name FROM ").append(this.prefix).append("_type t, ").append(this.prefix) 
	    .append("_class c WHERE t.typnamespace = '%s' AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' ")
	    .append("UNION SELECT d.typname as name FROM ").append(this.prefix) 
	    .append("_type d  WHERE d.typnamespace = '%s' AND d.typtype IN ('d', 'e','r') ORDER BY name").toString();
		// Both %s placeholders take the same schema oid; UNION also drops duplicate names across
		// the two branches.
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql,  new Object[]{schemaOid,schemaOid}));
	}
}
