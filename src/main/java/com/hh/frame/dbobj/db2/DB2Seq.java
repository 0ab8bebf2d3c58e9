/*
 * Reads, rebuilds and drops a DB2 sequence from SYSCAT.SEQUENCES, restricted to SEQTYPE 'S'.
 * getProp fetches the catalog row, getSeqBean parses it into typed values, and getCreateSql
 * assembles a CREATE SEQUENCE statement from the bean plus getCurVal. Because getCurVal draws
 * nextval, building the create statement advances the live sequence.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsSeq;
import com.hh.frame.dbobj.bean.SeqBean;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class DB2Seq extends AbsSeq {

 /**
  * Protected, so subclasses can read the schema directly.
  */
 protected String schemaName;

 public DB2Seq(Connection conn, String schemaName, String seqName, boolean isCaseSensitive) {
  super(conn, seqName, isCaseSensitive, true);
  this.schemaName = this.getProperCase(schemaName);
 }
 
 public String getSchemaName() {
  return schemaName;
 }

 public void setSchemaName(String schemaName) {
  this.schemaName = schemaName;
 }

 @Override
 public SeqBean getSeqBean() throws SQLException {
  // MINVALUE, MAXVALUE and START are parsed as long, INCREMENT and CACHE as int. A missing column
  // gives a null value, and a null or an out-of-range value makes the parse throw
  // NumberFormatException.
  SeqBean bean = new SeqBean();
  Map<String, String> prop = getProp();
  bean.setName(prop.get("SEQNAME"));
  bean.setMin(Long.parseLong(prop.get("MINVALUE")));
  bean.setMax(Long.parseLong(prop.get("MAXVALUE")));
  bean.setStart(Long.parseLong(prop.get("START")));
  bean.setIncrement(Integer.parseInt(prop.get("INCREMENT")));
  bean.setCache(Integer.parseInt(prop.get("CACHE")));
  // Cycle starts as false and becomes true only for exactly "Y"; a null CYCLE would throw
  // NullPointerException on equals.
  String cycle = prop.get("CYCLE");
  bean.setCycle(false);
  if (cycle.equals("Y")) {
   bean.setCycle(true);
  }
  return bean;
 }

 @Override
 public Map<String, String> getProp() throws SQLException {
  // Returns a single row keyed by column name. getComment, getOwner and getSeqBean each run this
  // query again.
  String sql = "SELECT SEQNAME, OWNER, START, INCREMENT, MAXVALUE, MINVALUE, NEXTCACHEFIRSTVALUE, CYCLE, CACHE, REMARKS FROM SYSCAT.SEQUENCES WHERE SEQTYPE='S' AND SEQSCHEMA='%s' AND SEQNAME='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName));
  return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName)});
 }

 public String getCurVal() throws SQLException {
  // This runs nextval, so each call advances the sequence by one increment. The name is
  // qualified with this object's schema. The result is read under the column label "1".
  String nvSql = "values nextval for %s.%s";
  super.debug(nvSql, StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName));
  Map<String, String> nvMap = SqlQueryUtil.selectOneStrMap(conn, nvSql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName)});
  return nvMap.get("1");
 }

 public String getComment() throws SQLException {
  Map<String, String> map = getProp();
  return map.get("REMARKS");
 }

 public String getOwner() throws SQLException {
  Map<String, String> map = getProp();
  return map.get("OWNER");
 }

 @Override
 public void drop() throws SQLException {
	try {
		// The name is qualified with this object's schema. Any failure is rethrown as SQLException
		// with a fixed message and the original as cause.
		String sql = "DROP SEQUENCE \"%s\".\"%s\"";
		super.debug(sql, schemaName, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{schemaName, objName});
	} catch (Exception e) {
		throw new SQLException("\u9664\u53bb\u6b64\u5bf9\u8c61\u4e0a\u7684\u4ece\u5c5e\u9879\uff0c\u7136\u540e\u91cd\u65b0\u53d1\u51fa\u8be5\u8bf7\u6c42",e);
	}
 }

 @Override
 public boolean exist() throws SQLException {
  // Uses the same filter as getProp, SEQTYPE 'S' included, but only tests whether a row exists.
  String sql = "SELECT 1 FROM SYSCAT.SEQUENCES "
               +"WHERE SEQTYPE='S' AND SEQSCHEMA='%s' AND SEQNAME='%s'";
  super.debug(sql, StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName));
  return SqlQueryUtil.existData(conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(objName)});
 }

 @Override
 public String getCreateSql() throws SQLException {
  SeqBean seqBean = getSeqBean();
  StringBuffer sb = new StringBuffer();
  // The name is quoted but not qualified with the schema. START WITH takes the value from
  // getCurVal rather than the catalog START, so if nextval returns 42 the text reads START WITH 42
  // and the live sequence moves on by one increment.
  sb.append(String.format("CREATE SEQUENCE \"%s\"\n", objName));
  sb.append(String.format(" INCREMENT BY %s\n", seqBean.getIncrement()));
  sb.append(String.format(" MINVALUE %s\n", seqBean.getMin()));
  sb.append(String.format(" MAXVALUE %s\n", seqBean.getMax()));
  sb.append(String.format(" START WITH %s\n", getCurVal()));
  sb.append(String.format(" CACHE %s\n", seqBean.getCache()));
  if (seqBean.isCycle()) {
   sb.append(" CYCLE\n");
  }
  return sb.toString();
 }
 
 @Override
 public String toCreateSql() throws SQLException {
  // Removes every occurrence of the schema name followed by a dot from the getCreateSql text.
  String sql = this.getCreateSql();
  return sql.replace(schemaName+".", "");
 }
}
