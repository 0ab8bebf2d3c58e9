/*
 * Accesses one SQL Server user table, identified by schema and table name, for its size, row
 * count, comment, properties, columns, index and constraint names, and full or paged row reads.
 * Names placed inside single-quoted literals go through sqlQuotTrans, and names placed between
 * double quotes as identifiers go through sqlserverSymbolTransBeforeWhere. Each query format and
 * its arguments are passed to debug before running. The constraint getters all lead into the
 * private getConsNameSet(type), and getIndexNameSet reuses that method to subtract constraint
 * names from the index list.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsTable;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SqlserverTable extends AbsTable{
	private String schemaName;
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	public SqlserverTable(Connection conn,String schemaName,String tableName,boolean isCaseSensitive) {
		super(conn,tableName,isCaseSensitive,true);
		// The schema name goes through getProperCase before it is stored, whereas setSchemaName
		// stores its argument without that step.
		this.schemaName=getProperCase(schemaName);
	}
	@Override
	public long getBytes() throws SQLException {
		String sql="exec sp_spaceused '%s'";
		debug(sql, StringUtil.sqlQuotTrans(objName));
		// The reserved value has its KB unit stripped and is multiplied by 1024, so "72 KB" gives
		// 73728 bytes.
		Map<String,Object> map=SqlQueryUtil.selectOne(conn, sql, StringUtil.sqlQuotTrans(objName));
		// reserved is text in KB, such as "72 KB"
		return Long.parseLong(map.get("reserved").toString().replace("KB", "").trim())*1024;
	}

	@Override
	public long countLineNum() throws SQLException {
		String sql=" select count(1) as count  from  \"%s\".\"%s\"";
		debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(conn, sql , StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		// The count is read from the string map under the alias count and parsed into a long.
		return Long.parseLong(map.get("count"));
	}

	@Override
	public String getComment()throws SQLException {
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT convert(varchar(500),se.[value]) as remarks from sysobjects so ");
		sb.append("left join sys.extended_properties se on so.id=se.major_id ");
		sb.append("left join sys.schemas s  ON  s.schema_id=so.uid ");
		// minor_id 0 selects the property attached to the table itself rather than to one of its
		// columns, and MS_Description is the property name SQL Server uses for descriptions.
		sb.append("where type= 'U' and se.minor_id='0' AND se.name='MS_Description'  AND s.name='%s'  and so.name='%s' ");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		Map<String,String> map=SqlQueryUtil.selectOneStrMap(conn, sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return map.get("remarks");
	}

	@Override
	public void drop() throws SQLException{
		String formatSql=" drop table \"%s\".\"%s\" ";
		debug(formatSql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		SqlExeUtil.executeUpdate(conn, formatSql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
	}

	@Override
	public void truncate()throws SQLException {
		String formatSql="truncate table \"%s\".\"%s\"";
		debug(formatSql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		SqlExeUtil.executeUpdate(conn, formatSql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
	}

	@Override
	public void dropCascade() throws SQLException {
		// No cascading form exists here; this runs the same statement as drop.
		drop();
	}

	@Override
	public boolean exist() throws SQLException {
		String sql="select obj.name from  sysobjects obj left join sys.objects o on obj.name=o.name and obj.id=o.object_id left join sys.schemas s on o.schema_id=s.schema_id WHERE obj.xtype = 'U' AND s.name='%s' AND obj.name='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		int count=SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return count!=0;
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		// select * across sysobjects, sys.objects and sys.schemas returns the columns of all three
		// joined catalogs in one row.
		String sql="select * from  dbo.sysobjects obj left join sys.objects o on obj.name=o.name and obj.id=o.object_id left join sys.schemas s on o.schema_id=s.schema_id WHERE obj.xtype = 'U' AND s.name='%s' AND obj.name='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
	}

	@Override
	public List<List<String>> selectRowStr() throws SQLException {
		String sql="select * from \"%s\".\"%s\" ";
		debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		return SqlQueryUtil.selectStrList(conn, sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
	}

	@Override
	public List<List<Object>> selectRow() throws SQLException {
		String sql="select * from \"%s\".\"%s\" ";
		debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
		return SqlQueryUtil.selectList(conn,sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName));
	}

	@Override
	public List<List<String>> selectRowStr(long offset,long limit) throws SQLException {
		// row_number needs an ORDER BY, and getdate() gives every row the same key, so the
		// numbering follows the order in which the server produces rows. Rows numbered above
		// offset and up to offset+limit are kept, so offset 20 and limit 10 return r 21 through
		// 30. Each returned row also carries the extra column r.
		String sql="select * from (select *,row_number() over (order by getdate()) as r from \"%s\".\"%s\"  ) t where t.r<=%d and t.r>%d";
		debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName),offset+limit,offset);
		// The arguments follow the placeholders: offset+limit fills the upper bound and offset
		// fills the lower one.
		return SqlQueryUtil.selectStrList(conn, sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName),offset+limit,offset);
	}
	
	@Override
	public List<List<Object>> selectRow(long offset,long limit) throws SQLException {
		// Same paging query as selectRowStr(offset, limit), but the values are kept as objects
		// instead of strings.
		String sql="select * from (select *,row_number() over (order by getdate()) as r from \"%s\".\"%s\"  ) t where t.r<=%d and t.r>%d";
		debug(sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName),offset+limit,offset);
		return SqlQueryUtil.selectList(conn, sql, StringUtil.sqlserverSymbolTransBeforeWhere(schemaName),StringUtil.sqlserverSymbolTransBeforeWhere(objName),offset+limit,offset);
	}

	@Override
	public Set<String> getIndexNameSet() throws SQLException{
		String sql="select b.name  from sys.tables a inner join sys.indexes b on a.object_id=b.object_id where a.name='%s'";
		debug(sql, StringUtil.sqlQuotTrans(objName));
		List<String> list=SqlQueryUtil.selectOneColumn(conn,sql,StringUtil.sqlQuotTrans(objName));
		Set<String> set=new HashSet<String>();
		for(String name:list){
			// sys.indexes has a row with a null name when the table is stored as a heap, so null
			// names are left out.
			if(name!=null){
				set.add(name);
			}
		}
		//sql返回的结果中会包含主键索引名字，需要去掉
		Set<String> conSet=getConsNameSet();
		for(String consName:conSet){
			//之前已加入的，移除；
			set.remove(consName);
		}
		return set;
	}

	@Override
	public List<String> getColumnNameList() throws SQLException{
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT c.name FROM sys.columns c LEFT JOIN sys.objects o ON c.object_id =o.object_id ");
		sb.append("LEFT JOIN sys.types t ON c.system_type_id=t.system_type_id AND c.user_type_id=t.user_type_id ");
		// Ordering by column_id returns the columns in table definition order.
		sb.append("LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id  WHERE s.name='%s' AND o.name='%s' ORDER BY c.column_id");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		List<Map<String,String>> mapList=SqlQueryUtil.selectStrMapList(conn, sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		List<String> nameList=new ArrayList<String>();
		for(Map<String,String> map:mapList){
			nameList.add(map.get("name"));
		}
		return nameList;
	}
	/**
	 * 获取所有约束名称，包括index、key、检查约束
	 */
	@Override
	public Set<String> getConsNameSet() throws SQLException{
		return getConsNameSet(null);
	}

	@Override
	public String getPkName() throws SQLException{
		// A table has at most one primary key, so the set holds zero or one name; an empty set
		// yields null.
		Set<String> set=getConsNameSet("PK");
		if(set.size()==0){
			return null;
		}
		return set.iterator().next();
	}

	@Override
	public Set<String> getFkNameSet() throws SQLException{
		return getConsNameSet("F");
	}

	@Override
	public Set<String> getUkNameSet() throws SQLException{
		return getConsNameSet("UQ");
	}

	@Override
	public Set<String> getCkNameSet() throws SQLException{
		return getConsNameSet("C");
	}
	public Set<String> getDkNameSet() throws SQLException {
		return getConsNameSet("D");
	}
	
	/**
	 * 按类型获取约束名称，type为空时获取全部
	 */
	private Set<String> getConsNameSet(String type) throws SQLException{
		// The b rows are the child objects whose parent_obj is the table's id. A blank or null
		// type leaves out the xtype filter and returns every child name. PK, F, UQ, C and D select
		// primary key, foreign key, unique, check and default constraints.
		String sql="select b.name from sysobjects a,sysobjects b where a.ID=b.parent_obj and a.name='%s'";
		if(StringUtils.isNotBlank(type)){
			sql=sql+" AND b.xtype='%s'";
		}
		debug(sql, StringUtil.sqlQuotTrans(objName),type);
		List<Map<String,String>> mapList=SqlQueryUtil.selectStrMapList(conn, sql, StringUtil.sqlQuotTrans(objName),type);
		Set<String> set=new HashSet<String>();
		for(Map<String,String> map:mapList){
			set.add(map.get("name"));
		}
		return set;
	}
	
	@Override
	public List<ColDefineBean> getColumnBeanList() throws SQLException {
		return getColumnBeanList(null);
	}

	@Override
	public Map<String, String> getMgProp() throws SQLException {
		// No property map is built for tables, so callers get null.
		return null;
	}
	

	public List<ColDefineBean> getColumnBeanList(String colName) throws SQLException{
		List<ColDefineBean> colDefBeans = new ArrayList<ColDefineBean>();
		StringBuffer sb=new StringBuffer();
		// ISNULL turns a missing extended property into an empty string, so REMARKS is never null.
		// c.collation is null for columns that are not character types.
		sb.append("SELECT c.name,t.name,c.isnullable,c.prec,c.SCALE,ISNULL(convert(varchar(1000),ep.value), '')  as REMARKS,c.collation  FROM syscolumns c ");
		sb.append("INNER JOIN sys.tables b ON b.object_id=c.id ");
		sb.append("LEFT JOIN sys.types t ON c.xtype = t.system_type_id AND t.user_type_id=c.xusertype ");
		sb.append("LEFT JOIN sys.schemas s ON s.schema_id=b.schema_id ");
		sb.append("LEFT JOIN sys.extended_properties ep ON b.object_id = ep.major_id  AND c.colid=ep.minor_id ");
		sb.append("WHERE  s.name='%s' AND b.name='%s' ");
		// A non-blank colName narrows the result to that one column; the null passed by
		// getColumnBeanList() returns all columns.
		if(StringUtils.isNotBlank(colName)){
			sb.append(" and c.name='%s' ");
		}
		sb.append(" order by b.name,c.colid  ");
		debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName),StringUtil.sqlQuotTrans(colName));
		List<List<String>> dataList=SqlQueryUtil.selectStrList(conn, sb.toString(), StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName),StringUtil.sqlQuotTrans(colName));

		// Reading starts at index 1, so the first entry of dataList never becomes a bean. The
		// positions read below follow the order of the select list.
		for(int i=1;i<dataList.size();i++){
			List<String> data=dataList.get(i);
			String columnName=data.get(0);
			String dataType=data.get(1);
			String dataNull=data.get(2);
			String dataPrecision=data.get(3);
			String dataScale=data.get(4);
			String dataComment=data.get(5);
			String collation=data.get(6);
			
			
			String define="";
			// Character types, binary types and float carry their length or precision, decimal and
			// numeric carry precision and scale, and other types get an empty define. For example,
			// varchar with prec 50 gives (50), and decimal with prec 10 and scale 2 gives (10,2).
			// The contains checks are case sensitive, while the float check is not.
			if(dataType.contains("char") || dataType.contains("binary") || StringUtils.equalsAnyIgnoreCase(dataType, "float")){
				define=String.format("(%s)", dataPrecision);
			}else if(StringUtils.equalsAnyIgnoreCase(dataType, "decimal","numeric")){
				define=String.format("(%s,%s)", dataPrecision,dataScale);
			}
			ColDefineBean colDefineBean=new ColDefineBean();
			colDefineBean.setComment(dataComment);
			colDefineBean.setName(columnName);
			colDefineBean.setType(dataType);
			colDefineBean.setDefine(define);
			// An isnullable value of 0 maps to NO, and any other value maps to YES.
			colDefineBean.addProp("isNull", (dataNull.equalsIgnoreCase("0")?"NO":"YES"));
			// The collation property is set only when the column has a collation.
			if(collation!=null){
				colDefineBean.addProp("collation", collation);
			}
			colDefBeans.add(colDefineBean);
		}
		return colDefBeans;
	}
	
	/**
	 * Builds a select list in column_id order. Each sql_variant column is wrapped in
	 * convert(varchar(1000), ...) under its own name, each other column is listed by name, and
	 * every entry is followed by a comma.
	 */
	private String transSqlVariant() throws SQLException {
        String sql="select ";
        StringBuffer sb=new StringBuffer();
        sb.append("SELECT c.name AS colName,t.name AS typeName FROM sys.columns c LEFT JOIN sys.objects o ON c.object_id =o.object_id ");
        sb.append("LEFT JOIN sys.types t ON c.system_type_id=t.system_type_id AND c.user_type_id=t.user_type_id ");
        sb.append("LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id  WHERE s.name='%s' AND o.name='%s' ORDER BY c.column_id ");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
        List<Map<String,String>> list = SqlQueryUtil.selectStrMapList(conn,sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
        for (Map<String,String> map : list) {
            if (!map.get("typeName").equalsIgnoreCase("sql_variant")) {
                sql+=map.get("colName")+",";
            }else {//sql_variant列转换为varchar
                sql+="convert(varchar(1000),"+map.get("colName")+")  AS " + map.get("colName") + ",";
            }
        }
        return sql;
    }
}
