/*
 * Reads and changes a DB2 table through the shared connection. Metadata comes from the catalog
 * views SYSCAT.TABLES, SYSCAT.COLUMNS, SYSCAT.INDEXES and SYSCAT.TABCONST, and from
 * SYSIBM.SYSTABLES. Data reads, drop and truncate address the table by its double-quoted schema
 * and table name. Each method builds a SQL template with %s or %d placeholders, logs it through
 * debug, and passes the template and its arguments to SqlQueryUtil or SqlExeUtil. Names inside
 * single-quoted catalog filters are escaped with StringUtil.sqlQuotTrans, while quoted identifiers
 * receive the raw names. Constraint lookups by type are delegated to ConsUtil.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsTable;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.db2.util.ConsUtil;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description:数据库表对象,根据SYSCAT.TABLES作为数据源
 *
 */
public class DB2Table extends AbsTable{
	
    
    /**
     * Schema that qualifies every statement below. The constructor passes it through
     * getProperCase, but setSchemaName stores its argument unchanged.
     */
    private String schemaName;
    
    
    public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	/**
	 * The parent receives the table name and the case flag. The schema is passed through the
	 * inherited getProperCase only after super returns.
	 */
	public DB2Table(Connection conn,String schemaName, String tableName, boolean isCaseSensitive) {
		super(conn,tableName, isCaseSensitive, true);
		this.schemaName = getProperCase(schemaName);
	}
	@Override
	public long getBytes() throws SQLException {
		// Sums the five logical size columns returned by admin_get_tab_info into one SIZE value.
		// It is read back under the upper-case key SIZE and cast to Long, so the driver must
		// return the sum as that type.
		String sql = "select (DATA_OBJECT_L_SIZE+INDEX_OBJECT_L_SIZE+LONG_OBJECT_L_SIZE+LOB_OBJECT_L_SIZE+XML_OBJECT_L_SIZE) AS size from table(sysproc.admin_get_tab_info('%s','%s'))";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName)});
		return (Long)map.get("SIZE");
	}
	@Override
	public long countLineNum() throws SQLException {
		// The full select * is handed to getLongCountSql rather than a count(*) query.
		String sql = " select *  from  \"%s\".\"%s\"";
		debug(sql, schemaName,objName);
		return SqlQueryUtil.getLongCountSql(conn, sql, new Object[] { schemaName,objName });
	}
	@Override
	public String getComment() throws SQLException {
		String sql = "SELECT REMARKS  FROM SYSCAT.TABLES  WHERE TABSCHEMA='%s' AND TABNAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		Map<String, String> commentMap = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName)});
		// Requires a matching SYSCAT.TABLES row. The map then holds only REMARKS, and its first
		// value is the comment.
		return commentMap.values().iterator().next();
	}
	@Override
	public void drop() throws SQLException {
		String formatSql = " drop table \"%s\".\"%s\" ";
        debug(formatSql,schemaName,objName);
        SqlExeUtil.executeUpdate(conn, formatSql, new Object[] { schemaName,objName });
		
	}
	@Override
	public void truncate() throws SQLException {
		// Empties the table with ALTER TABLE ... ACTIVATE NOT LOGGED INITIALLY WITH EMPTY TABLE
		// instead of deleting rows one by one.
		String formatSql = "ALTER TABLE \"%s\".\"%s\" activate not logged initially with empty table";
        debug(formatSql,schemaName,objName);
        SqlExeUtil.executeUpdate(conn, formatSql, new Object[] { schemaName,objName });
		
	}
	@Override
	public void dropCascade() throws SQLException {
		// No cascading form exists here; the same plain DROP TABLE runs.
		drop();
		
	}
	@Override
	public boolean exist() throws SQLException {
		// Existence is checked in SYSIBM.SYSTABLES by CREATOR and NAME. Any count above zero means
		// true.
		String sql = "SELECT NAME FROM SYSIBM.SYSTABLES  WHERE CREATOR='%s' AND NAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		 int count= SqlQueryUtil.getCountSql(conn, sql, new Object[] { StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName) });
		return count==0?false:true;
	}
	@Override
	public Map<String, String> getProp() throws SQLException {
		// Returns every SYSCAT.TABLES column for this table as a string map.
		String sql = "SELECT * FROM SYSCAT.TABLES  WHERE TABSCHEMA='%s' AND TABNAME='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName) });
	}
	@Override
	public List<List<String>> selectRowStr() throws SQLException {
		// No paging: every row of the table is loaded at once.
		String sql = "select * from \"%s\".\"%s\"";
		debug(sql, schemaName,objName);
		return SqlQueryUtil.selectStrList(conn, sql,new Object[]{ schemaName,objName });
	}
	@Override
	public List<List<Object>> selectRow() throws SQLException {
		String sql = "select * from \"%s\".\"%s\"";
		debug(sql, schemaName,objName);
		return SqlQueryUtil.selectList(conn, sql,new Object[]{ schemaName,objName });
	}
	@Override
	public List<List<String>> selectRowStr(long offset, long limit) throws SQLException {
		// ROW_NUMBER() with an empty OVER() numbers rows from 1 in no fixed order. For example,
		// offset 20 and limit 10 give r<=30 and r>20, which is rows 21 to 30. The extra column r
		// is part of each returned row.
		String sql = "select * from (select  t.*,ROW_NUMBER() OVER() as r from \"%s\".\"%s\" as t ) where r<=%d and r>%d";
		debug(sql, schemaName,objName,offset+limit,offset);
		return SqlQueryUtil.selectStrList(conn, sql, new Object[] { schemaName,objName,offset+limit,offset });
	}
	@Override
	public List<List<Object>> selectRow(long offset, long limit) throws SQLException {
		// Same paging as selectRowStr(offset, limit), but column values keep their object types.
		String sql = "select * from (select  t.*,ROW_NUMBER() OVER() as r from \"%s\".\"%s\" as t ) where r<=%d and r>%d";
		debug(sql, schemaName,objName,offset+limit,offset);
		return SqlQueryUtil.selectList(conn, sql, new Object[] { schemaName,objName,offset+limit,offset });
	}
	@Override
	public Set<String> getIndexNameSet() throws SQLException {
		// Collects index names, then removes any name that equals a constraint name of this table.
		// Only index names not shared with a constraint remain.
		String sql = "select INDNAME from syscat.indexes where indschema='%s' and TABNAME='%s'";
		debug(sql, StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		List<String> indexnames=SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName)});
		Set<String> set=new HashSet<String>();
		for(String name:indexnames) {
			set.add(name);
		}
		Set<String> conSet = getConsNameSet();
		for(String consName:conSet) {
			set.remove(consName);
		}
		return set;
	}
	
	
	@Override
	public List<String> getColumnNameList() throws SQLException {
		String sql = "SELECT COLNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneColumn(conn, sql, new Object[] {StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName)});
	}
	@Override
	public Set<String> getConsNameSet() throws SQLException {
		// Gathers constraint names of every type; the set drops duplicates.
		String sql = "SELECT CONSTNAME FROM SYSCAT.TABCONST WHERE TABSCHEMA='%s' AND TABNAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		List<String> consNames = SqlQueryUtil.selectOneColumn(conn,sql,new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName)});
		Set<String> consSet=new HashSet<String>();
		for(String consName:consNames) {
			consSet.add(consName);
		}
		return consSet;
	}
	
	@Override
	public String getPkName() throws SQLException {
		
		// A table has at most one primary key, so only the first name is taken; an empty set
		// yields null.
		Set<String> set = ConsUtil.getCons(this, schemaName, objName, ConsTypeEnum.P);
		if(set.size()==0) {
			return null;
		}
		return set.iterator().next();
	}
	@Override
	public Set<String> getFkNameSet() throws SQLException {
		return ConsUtil.getCons(this, schemaName, objName, ConsTypeEnum.F);
	}
	@Override
	public Set<String> getUkNameSet() throws SQLException {
		return ConsUtil.getCons(this, schemaName, objName, ConsTypeEnum.U);
	}
	
	@Override
	public Set<String> getCkNameSet() throws SQLException {
		// Check constraints are requested with ConsTypeEnum.K, the code DB2's catalog uses for
		// them.
		return ConsUtil.getCons(this, schemaName, objName, ConsTypeEnum.K);
	}
	
	@Override
	public List<ColDefineBean> getColumnBeanList() throws SQLException {
		List<ColDefineBean> colDefBeans = new ArrayList<ColDefineBean>();
		
		StringBuffer sb = new StringBuffer();
		// Rows are ordered by COLNO, so the bean list follows the table's column order.
		sb.append("select COLNAME,TYPENAME,LENGTH,NULLS,DEFAULT,SCALE,REMARKS,CODEPAGE,IDENTITY,ROWCHANGETIMESTAMP,TEXT,GENERATED ");
		sb.append("from SYSCAT.COLUMNS ");
		sb.append("where TABSCHEMA='%s' AND TABNAME='%s'");
		sb.append("order by COLNO");
		debug(sb.toString(),StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		// Each row arrives as a string map keyed by the upper-case column names read below.
		List<Map<String, String>> dataList = SqlQueryUtil.selectStrMapList(conn,sb.toString() ,new Object[] { StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName) });
		
		for(Map<String,String> map:dataList) {
			String columnName = map.get("COLNAME");//列名
			String dataType = map.get("TYPENAME");//类型
			String dataLen = map.get("LENGTH");//长度
			String dataNull = map.get("NULLS");//是否为空
			String dataDefv = map.get("DEFAULT"); //默认值
			String dataScale = map.get("SCALE");//精度
			String dataComment = map.get("REMARKS");//注释
			String codePage = map.get("CODEPAGE");//是否为字符类型
			String identity=map.get("IDENTITY");//是否自增列
			String rctimestamp=map.get("ROWCHANGETIMESTAMP");
			String text=map.get("TEXT");//是否计算列
			String generated=map.get("GENERATED");
			//长度,精度
			String define = "";
			// Character columns have a nonzero CODEPAGE and get their length, except LONG and CLOB
			// types. DECIMAL gets precision and scale, so DECIMAL 10,2 becomes "(10,2)" and
			// DECIMAL 10,0 "(10,0)". Other numeric types get no suffix.
			if(!codePage.equals("0") && !dataType.contains("LONG") && !dataType.contains("CLOB")) {
				//CODEPAGE不为0，表示字符类型；LONG、CLOB类型不带长度
				define = String.format("(%s)", dataLen);
			}else if (dataType.equals("DECIMAL")) {
				define = String.format("(%s,%s)", dataLen, dataScale);
			}

			
			// Properties are added only for flagged columns. NULLS 'N' adds NOT NULL under key
			// end. IDENTITY 'Y' and ROWCHANGETIMESTAMP 'Y' add their keywords. GENERATED 'A' or
			// 'D' becomes GENERATED ALWAYS or GENERATED BY DEFAULT. A non-blank TEXT is stored as
			// is.
			ColDefineBean colDefineBean =new ColDefineBean();
			if("N".equals(dataNull)) {
				colDefineBean.addProp("end","NOT NULL");
			}
			if("Y".equals(identity)) {
				colDefineBean.addProp("IDENTITY","IDENTITY");
			}
			if("Y".equals(rctimestamp)) {
				colDefineBean.addProp("ROWCHANGETIMESTAMP","ROW CHANGE TIMESTAMP");
			}
			if("A".equals(generated)) {
				colDefineBean.addProp("GENERATED","GENERATED ALWAYS");
			}else if("D".equals(generated)) {
				colDefineBean.addProp("GENERATED","GENERATED BY DEFAULT");
			}
			if(StringUtils.isNotBlank(text)) {
				colDefineBean.addProp("TEXT",text);
			}
			
			// Type name and suffix are kept in separate fields, for example type VARCHAR with
			// define (50).
			colDefineBean.setComment(dataComment);
			colDefineBean.setDefValue(dataDefv);
			colDefineBean.setName(columnName);
			colDefineBean.setType(dataType);
			colDefineBean.setDefine(define);
			colDefBeans.add(colDefineBean);
		}
		return colDefBeans;
	}
	@Override
	public Map<String, String> getMgProp() throws SQLException {
		// Returns only the owner, owner type and table type columns for this table.
		String sql = "SELECT OWNER,OWNERTYPE,TYPE FROM SYSCAT.TABLES  WHERE TABSCHEMA='%s' AND TABNAME='%s'";
		debug(sql,StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName));
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(objName)});
	}
}
