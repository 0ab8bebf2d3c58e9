/*
 * Models one column of a SQL Server table, identified by schema, table and column name (objName).
 * It reads metadata from sys.schemas, sys.tables and sys.columns, from the older dbo.syscolumns
 * and dbo.sysobjects views, and from information_schema, and it can drop the column. Values placed
 * in string literals go through sqlQuotTrans; identifiers placed in square brackets go through
 * quoteIdent, which doubles ]. getCreateSql builds the column clause from getBean, which loads the
 * column's definition through a new SqlserverTable.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsColumn;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Sqlserver字段
 */
public class SqlserverColumn extends AbsColumn{

	//schema 的名称
	private String schemaName;
	
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	
	/**
	 * 构造函数
	 * @param conn 数据库连接
	 * @param schemaName   schemaName
	 * @param tableName   表名
	 * @param actColName  字段名
	 * @param isCaseSensitive true 大小写敏感 else 大小写不敏感
	 */
	public SqlserverColumn(Connection conn,String schemaName, String tableName, String actColName,boolean isCaseSensitive) {
		super(conn, tableName, actColName,isCaseSensitive,false);
		// The schema name is adjusted by getProperCase before storing; setSchemaName later stores
		// a value unchanged.
		this.schemaName=getProperCase(schemaName);
	}
	@Override
	public List<Map<String,String>> getAllProp() throws SQLException{
		// The query ignores objName and returns one map per column of the table. Joining through
		// sys.schemas keeps only tables in this schema.
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT  * FROM sys.schemas s ");
		sb.append("LEFT JOIN  sys.tables t ON s.schema_id= t.schema_id ");
		sb.append(" INNER JOIN sys.columns  AS c ON t.object_id = c.object_id  ");
		sb.append(" where s.name='%s' and t.name='%s' ");
		debug(sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName));
		return SqlQueryUtil.selectStrMapList(conn, sb.toString(),new Object[] {StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName)});
	}
	/**
	 * 根据字段获取描述
	 * @param colName 字段名称
	 * @return 字段描述
	 */
	@Override
	public String getComment(String colName)  throws SQLException{
		StringBuffer sb=new StringBuffer();
		// The description is converted to varchar(100), so longer text is cut to 100 characters,
		// and ISNULL turns a null value into an empty string.
		sb.append("SELECT  ep.name,ISNULL(convert(varchar(100),ep.[value]), '') as REMARKS ");
		sb.append("from dbo.syscolumns col ");
		sb.append(" LEFT JOIN dbo.systypes t ON col.xtype = t.xusertype  ");
		sb.append("  left JOIN dbo.sysobjects obj ON (col.id = obj.id  AND obj.xtype = 'U'  AND obj.status >= 0 ) ");
		sb.append("  LEFT JOIN sys.schemas s ON (s.schema_id=obj.uid) ");
		sb.append(" LEFT JOIN sys.extended_properties ep ON col.id = ep.major_id   AND col.colid = ep.minor_id  ");
		// Only the MS_Description extended property is read, which holds the column description.
		sb.append(" WHERE s.name='%s' AND   obj.name = '%s' AND col.name='%s'  AND ep.name='MS_Description' ");
		debug(sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(colName));
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sb.toString(),new Object[] {StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(colName)});
		// colName is taken from the parameter and not from objName, so any column of the same
		// table can be looked up.
		return map.get("REMARKS");
	}

	/**
	 * 是否可以为空
	 * 查询字段的可以为空属性
	 */
	@Override
	public boolean isNull()  throws SQLException{
		StringBuffer sb=new StringBuffer();
		sb.append("select  col.isnullable from dbo.syscolumns col ");
		sb.append("  LEFT JOIN dbo.systypes t ON col.xtype = t.xusertype  ");
		sb.append("inner JOIN dbo.sysobjects obj ON (col.id = obj.id   AND obj.xtype = 'U'  AND obj.status >= 0) ");
		sb.append(" LEFT JOIN sys.schemas s  ON  s.schema_id=obj.uid ");
		sb.append("  WHERE s.name='%s' AND  obj.name = '%s' AND col.name='%s'"); 
		debug(sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sb.toString(), new Object[] {StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
		// An isnullable value of 0 means NOT NULL and gives false; any other number gives true.
		// Non-numeric text throws NumberFormatException.
		return Integer.parseInt(map.get("isnullable"))==0?false:true;
	}
	
	/**
	 * 获取字段信息
	 */
	@Override
	public ColDefineBean getBean() throws SQLException{
		SqlserverTable table=new SqlserverTable(conn,schemaName, tableName,true);
		// The column name is passed already escaped, and only the first bean is used. An empty
		// list makes iterator().next() throw NoSuchElementException.
		List<ColDefineBean> beanList=table.getColumnBeanList(StringUtil.sqlQuotTrans(objName));
		return beanList.iterator().next();
	}
	
	/**
	 * 获取关联的约束名称集合
	 * @return  约束名称集合
	 */
	@Override
	public Set<String> getConsNameSet() throws SQLException {
		// information_schema.key_column_usage lists only primary key, unique and foreign key
		// columns, so check constraints on this column do not appear.
		String sql="select constraint_name from information_schema.key_column_usage WHERE table_schema='%s' AND table_name='%s' AND  column_name='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
		// ListUtil.toSet collapses duplicate constraint names.
		return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn,sql, new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)}));
	}
	
	@Override
	public Map<String, String> getProp() throws SQLException{
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT  * FROM sys.schemas s ");
		sb.append("LEFT JOIN  sys.tables t ON s.schema_id= t.schema_id ");
		sb.append(" INNER JOIN sys.columns  AS c ON t.object_id = c.object_id  ");
		sb.append(" where s.name='%s' and t.name='%s' and c.name='%s'");
		debug(sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sb.toString(),new Object[] {StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
	}
	@Override
	public String getCreateSql() throws SQLException {
		// The column clause, e.g. [c] varchar(20) not null
		ColDefineBean bean=getBean();
		// The type and its define part are joined with no space, e.g. varchar plus (20) gives
		// varchar(20). A name a]b becomes [a]]b].
		String sql="["+quoteIdent(bean.getName())+"] "+bean.getType()+bean.getDefine();
		// The default text is appended as is, and only when it is not blank.
		if(StringUtils.isNotBlank(bean.getDefValue())){
			sql+=" default "+bean.getDefValue();
		}
		// Only the exact value NO adds "not null"; YES, null or any other value adds nothing.
		if("NO".equals(bean.getProp("isNull"))){
			sql+=" not null";
		}
		return sql;
	}

	@Override
	public void drop() throws SQLException {
		String sql="alter table [%s].[%s] drop column [%s]";
        // The log shows the raw names, while the executed statement uses the bracket-escaped ones.
        debug(sql,schemaName,tableName,objName);
        SqlExeUtil.executeUpdate(conn,sql, new Object[] {quoteIdent(schemaName), quoteIdent(tableName),quoteIdent(objName)});
	}

	private static String quoteIdent(String name) {
		// Doubling ] keeps the name inside a single bracketed identifier, e.g. a]b becomes a]]b;
		// null stays null.
		return name == null ? null : name.replace("]", "]]");
	}

	@Override
	public boolean exist() throws SQLException {
		String sql=" SELECT c.name FROM sys.schemas s LEFT JOIN  sys.tables t ON s.schema_id= t.schema_id ";
		sql+="  INNER JOIN sys.columns AS c ON t.object_id = c.object_id WHERE s.name='%s' AND t.name='%s' AND c.name='%s'";
        debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
        int count=SqlQueryUtil.getCountSql(conn, sql, new Object[] {StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
        // Only a positive count means the column exists in that schema and table.
        return count>0;
	}
    public Map<String, String> getMgProp() throws SQLException{
		StringBuffer sb=new StringBuffer();
		// The values come back as stored, with no default filtering, unlike the Oracle constraint
		// getMgProp.
		sb.append(" SELECT  c.collation_name,c.is_nullable,c.max_length,c.[precision]");
		sb.append(" FROM sys.schemas AS s ");
		sb.append("LEFT JOIN  sys.tables t ON s.schema_id= t.schema_id ");
		sb.append(" INNER JOIN sys.columns  AS c ON t.object_id = c.object_id  ");
		sb.append(" where s.name='%s' and t.name='%s' and c.name='%s'");
		debug(sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sb.toString(),new Object[] {StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
	}

	
}
