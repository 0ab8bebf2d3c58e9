/*
 * Reads a view's definition, owner, comment and oid from the prefixed catalogs and rebuilds a
 * CREATE OR REPLACE script. Lookups by name go through the _views catalog on schema and view name.
 * Comment and oid go through _class, using the schema's oid. getProp merges the view row with the
 * comment and oid under Chinese keys. getCreateSql makes separate queries for the definition,
 * owner and comment.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class HHdbView extends AbsDbObj{
	protected String schemaName;
	/**
	 * Kept as passed and read only by the debug log. Queries use objName.
	 */
	private String viewName;
	public String prefix = "hh";
	
	public HHdbView(Connection conn, String schemaName, String viewName,
			boolean isCaseSensitive,String prefix) {
		super(conn,viewName,isCaseSensitive,false);
		this.schemaName=getProperCase(schemaName);
		this.prefix = prefix;
		this.viewName = viewName;
	}
	 public void setSchemaName(String schemaName) {
			this.schemaName = schemaName;
		}
		public String getSchemaName() {
			return schemaName;
		}
	private void LMdebug() {
			String str = "调用类" + HHdbView.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName() + "方法" + "\n"
				+ "属性值：schemaName:" + schemaName + ","+"viewName:"+viewName+","+"prefix:" + prefix;
			LM.debug(LM.Model.DB_OBJ.name(), str);
		}
	

	/**
	 * 获得视图属性信息map
	 * 
	 * @throws SQLException
	 */
	@Override
	public Map<String, String> getProp() throws SQLException {
		LMdebug();
		// The Chinese aliases are the map keys that callers see.
		String sql="select schemaname 模式 ,viewname 视图名称, "
				+ "viewowner 所有者,definition 定义 from "+prefix+"_views  where schemaname='%s' and  viewname='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		// Each of these calls makes its own schema-oid lookup and catalog query.
		map.put("注释", this.getComment());
		map.put("视图id", this.getOid());
		return map;
	}
	/**
	 * 获得视图所有者
	 * @throws SQLException 
	 */
	public String getOwner() throws SQLException {
		LMdebug();
		String sql ="select viewowner from "+prefix+"_views where schemaname='%s' and  viewname='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		// A missing view yields null here, whereas getComment falls back to the empty string.
		if(map!=null && map.size()>0)
			return map.get("viewowner");
		return null;
	}
	/**
	 * 获得视图的描述
	 * @throws SQLException 
	 */
	public String getComment() throws SQLException{
		LMdebug();
		// Comments are stored against the relation, so the view is found in _class by namespace
		// oid and name. obj_description returns null when no comment is set.
		String schemaOid = GetOidUtil.getSchemaOid(conn,schemaName,isCaseSensitive,prefix);
		String sql ="select obj_description(oid,'"+prefix+"_class') as comment  from "+prefix+"_class where relnamespace='%s' and  relname='%s'";
		String name = StringUtil.sqlQuotTrans(objName);
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql,schemaOid,name);
		if(map!=null && map.size()>0)
			return map.get("comment");
		return "";
	}
	/**
	 * 获得当前视图的oid
	 * @throws SQLException 
	 */
	public String getOid() throws SQLException{
		LMdebug();
		String schemaOid = GetOidUtil.getSchemaOid(conn,schemaName,isCaseSensitive,prefix);
		String sql="select oid from "+prefix+"_class where relname='%s' and relnamespace='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql,StringUtil.sqlQuotTrans(objName),schemaOid);
		if(map != null && map.size() > 0){
			return map.get("oid");
		}
		return null;
	}
	@Override
	public void drop() throws SQLException {
		LMdebug();
		// Schema and view are each double-quoted with inner quotes doubled. No cascade is given.
		String sql="drop view %s.%s";
		SqlExeUtil.executeUpdate(this.conn, sql,"\""+escapeIdent(schemaName)+"\"","\""+escapeIdent(objName)+"\"");
	}

	private static String escapeIdent(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	@Override
	public boolean exist() throws SQLException {
		LMdebug();
		String sql = "select viewname from "+prefix+"_views where schemaname='%s' and viewname='%s'";
		return SqlQueryUtil.existData(conn, sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
	}

	@Override
	public String getCreateSql() throws SQLException {
		LMdebug();
		String sql = "select definition from "+prefix+"_views where schemaname='%s' and  viewname='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		String definition = map.get("definition");
		StringBuffer sb = new StringBuffer();
		// The drop hint is written as a SQL comment and names the view without its schema.
		sb.append(String.format("-- DROP VIEW \"%s\" ;",objName));sb.append("\n");
		sb.append("\n");
		sb.append(String.format("CREATE OR REPLACE VIEW \"%s\".\"%s\" AS \n",schemaName,objName));
		// The catalog definition is the query body that follows AS.
		sb.append(definition+"\n\n");
		String owner = this.getOwner();
		// Owner changes for views are written as ALTER TABLE, which the database accepts for
		// views. The owner name is quoted like the view's.
		sb.append(String.format("ALTER TABLE \"%s\".\"%s\"  OWNER TO \"%s\";\n",schemaName,objName,escapeIdent(owner)));
		String comment = this.getComment();
		// COMMENT ON is emitted only for a non-empty comment, and the text is placed inside single
		// quotes with its own quotes doubled.
		if(comment != null && !"".equals(comment)){
			sb.append(String.format("COMMENT ON VIEW %s.%s  \n  IS '%s';\n","\""+schemaName+"\"","\""+objName+"\"",StringUtil.sqlQuotTrans(comment)));
		}
		
		return sb.toString();
	}
	
}
