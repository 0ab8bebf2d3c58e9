/*
 * Describes and manages one tablespace, named at construction, through prefix-named catalog tables
 * and functions on one connection. Each getter looks the tablespace up by the name held in objName
 * and runs its own query, so results reflect the catalog at the time of the call. getCreateSql
 * builds a CREATE TABLESPACE statement from the quoted name, then getOwner, then getLocation.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class HHdbTabSp extends AbsDbObj{
	public String prefix="hh";
	/**
	 * Holds the same name passed to the superclass; here it only feeds the debug log, while
	 * queries read objName.
	 */
	private String spcName;
	
	public HHdbTabSp(Connection conn, String spcName, boolean isCaseSensitive,String prefix) {
		super(conn, spcName, isCaseSensitive, false);
		this.prefix=prefix;
		this.spcName=spcName;
	}

	private void LMdebug(){
		StringBuilder str=new StringBuilder();
		str.append("调用类").append(HHdbTabSp.class.getName()).append("的").append((new Exception()).getStackTrace()[1].getMethodName()).append("方法").append("\n");
		str.append("属性值：spcName:").append(this.spcName).append(",").append("prefix:").append(this.prefix);
		LM.debug(LM.Model.DB_OBJ.name(),str.toString());
	}
	
	@Override
	public Map<String, String> getProp() throws SQLException {
		LMdebug();
		// The column aliases are Chinese labels, so the returned map is keyed by those labels
		// rather than by catalog column names.
		String sql="select oid, spcname 表空间名称,"+prefix+"_get_userbyid(spcowner) 拥有者, spcacl 访问权限,spcoptions 表空间级选项, "+prefix+"_tablespace_location(oid) 位置  from "+prefix+"_tablespace where spcname='%s'";
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(objName)});
	}
	
	
	public Set<String> getDatabaseNameSet() throws SQLException {
		LMdebug();
		//依赖该表空间的数据库名称列表
		String oid=getOid();
		String sql="select datname from "+prefix+"_database where dattablespace='%s'";
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{oid}));
	}
	
	
	public String getOid() throws SQLException{
		LMdebug();
		String sql="select oid from "+prefix+"_tablespace where spcname='%s'";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn,sql, new Object[]{StringUtil.sqlQuotTrans(objName)});
		if(map!=null && map.size()>0){
			return map.get("oid");
		}
		// Unlike getOwner, a missing row yields null rather than an empty string.
		return  null;
	}

	public long getBytes() throws SQLException {
		LMdebug();
		String  sql="select "+prefix+"_tablespace_size('%s') as size";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn,sql, new Object[]{StringUtil.sqlQuotTrans(objName)});
		// The size text is parsed as a long; a null value makes Long.parseLong throw
		// NumberFormatException.
		return Long.parseLong(map.get("size"));
	}

	public String getOwner() throws SQLException {
		LMdebug();
		String sql="select "+prefix+"_get_userbyid(spcowner) usename from "+prefix+"_tablespace  where spcname='%s'";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn,sql, new Object[]{StringUtil.sqlQuotTrans(objName)});
		if(map!=null && map.size()>0){
			return map.get("usename");
		}
		return "";
	}

	@Override
	public boolean exist()throws SQLException {
		LMdebug();
		String sql="select spcname from "+prefix+"_tablespace where spcname='%s'";
		return SqlQueryUtil.existData(conn, sql, new Object[]{StringUtil.sqlQuotTrans(objName)});
	}

	public String getComment()throws SQLException {
		LMdebug();
		//select shobj_description(16385,'hh_tablespace') AS description from hh_tablespace t where spcname='test';
		String sql="select  "+this.prefix+"_catalog.shobj_description(oid, '"+this.prefix+"_tablespace') AS description from "+prefix+"_tablespace where spcname='%s' ";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn,sql, new Object[]{StringUtil.sqlQuotTrans(objName)});
		return map.get("description");
	}
	
	public String getLocation() throws SQLException {
		LMdebug();
		String sql="select "+this.prefix+"_tablespace_location(oid) as location FROM " +this.prefix+"_tablespace where  spcname='%s' ";
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn,sql, new Object[]{StringUtil.sqlQuotTrans(objName)});
		return map.get("location");
	}

	@Override
	public void drop() throws SQLException{
		LMdebug();
		// drop tablespace  tablespaceName;
		String sql="drop tablespace %s";
		// The name is wrapped in double quotes with embedded quotes doubled, so my"ts becomes
		// "my""ts" and keeps its exact case.
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{"\""+String.valueOf(objName).replace("\"", "\"\"")+"\""});
	}

	@Override
	public String getCreateSql()  throws SQLException{
		LMdebug();
		StringBuffer sb = new StringBuffer("CREATE TABLESPACE ");
		sb.append(ConsUtil.quoteIdent(objName));
		sb.append(" OWNER ");
		sb.append(ConsUtil.quoteIdent(getOwner()));
		sb.append(" LOCATION ");
		// The location goes inside single quotes, giving for example CREATE TABLESPACE name OWNER
		// owner LOCATION '/data/ts'.
		sb.append("'"+StringUtil.sqlQuotTrans(getLocation())+"'");
		return sb.toString();
	
	}	
}
