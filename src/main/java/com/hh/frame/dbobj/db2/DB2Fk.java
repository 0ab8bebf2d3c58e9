package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsFk;
import com.hh.frame.dbobj.db2.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Foreign key constraint in a DB2 schema, read from the SYSCAT catalog views. Every lookup filters
 * on this object's schema, except that of the parent key's columns, which reads the parent's.
 */
public class DB2Fk extends AbsFk {

 private String schemaName;

 public DB2Fk(Connection conn,String schemaName,String tableName, String keyName, boolean isCaseSensitive) {
  super(conn, tableName, keyName, isCaseSensitive, true);
  // The schema goes through getProperCase like the table and key names. setSchemaName stores
  // its value unchanged.
  this.schemaName = this.getProperCase(schemaName);
 }

 public String getSchemaName() {
  return schemaName;
 }

 public void setSchemaName(String schemaName) {
  this.schemaName = schemaName;
 }

 /**
  * REFKEYNAME is the name of the parent key constraint this foreign key points at.
  */
 public String getRefConName() throws SQLException {
  Map<String, String> prop = getProp();
  return prop.get("REFKEYNAME");
 }

 @Override
 public String getRefTabName() throws SQLException {
  Map<String, String> prop = getProp();
  return prop.get("REFTABNAME");
 }

 @Override
 public Set<String> getRefColNameSet() throws SQLException {
  Map<String, String> prop = getProp();
  String refKeyName = prop.get("REFKEYNAME");
  // The referenced key's columns are looked up on the parent table, in the parent's schema. ORDER
  // BY COLSEQ keeps them in key order so they pair up with getColumnNameList.
  String sql = "SELECT COLNAME FROM SYSCAT.KEYCOLUSE WHERE TABSCHEMA='%s' AND TABNAME='%s' AND CONSTNAME='%s' ORDER BY COLSEQ";
  super.debug(sql,StringUtil.sqlQuotTrans(prop.get("REFTABSCHEMA")), StringUtil.sqlQuotTrans(prop.get("REFTABNAME")), StringUtil.sqlQuotTrans(refKeyName));
  List<String> colNames = SqlQueryUtil.selectOneColumn(conn, sql,new Object[]{StringUtil.sqlQuotTrans(prop.get("REFTABSCHEMA")),StringUtil.sqlQuotTrans(prop.get("REFTABNAME")),StringUtil.sqlQuotTrans(refKeyName)});
  // LinkedHashSet keeps the COLSEQ order; a repeated name would be kept once.
  Set<String> set = new LinkedHashSet<String>();
  for (String col : colNames) {
   set.add(col);
  }
  return set;
 }

 @Override
 public List<String> getColumnNameList() throws SQLException {
  return ConsUtil.getColumnNameList(this,this.schemaName);
 }

 @Override
 public Map<String, String> getProp() throws SQLException {
  // The left join adds TABCONST columns such as ENABLEQUERYOPT to the REFERENCES row. Schema,
  // table and constraint name select a single row.
  String sql = "select * from syscat.REFERENCES r left join SYSCAT.TABCONST c "
   +"on r.tabschema=c.tabschema and r.tabname=c.tabname and r.constname=c.constname "
   +"where r.TABSCHEMA='%s' AND r.TABNAME='%s' AND r.CONSTNAME='%s'";
  super.debug(sql,StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
  return SqlQueryUtil.selectOneStrMap(conn, sql,new Object[]{StringUtil.sqlQuotTrans(this.schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
 }

 @Override
 public String getCreateSql() throws SQLException {
  List<String> list = new ArrayList<String>();
  Map<String, String> map = getProp();
  list.addAll(getRefColNameSet());

  String fields = ConsUtil.quotColNames(this.getColumnNameList());
  String refFields = ConsUtil.quotColNames(list);
  String enforced = ConsUtil.getEnforced(this, this.schemaName);
  String del = map.get("DELETERULE");
  String upt = map.get("UPDATERULE");
  String eqo = map.get("ENABLEQUERYOPT");

  // Each DB2 delete rule (A, R, C, N) has its case. A null rule makes this switch throw
  // NullPointerException.
  switch(del){
  case "A": del = "ON DELETE NO ACTION";break;
  case "R": del = "ON DELETE RESTRICT";break;
  case "C": del = "ON DELETE CASCADE";break;
  case "N": del = "ON DELETE SET NULL";break;
  default:break;
  }
  
  switch(upt){
  case "A": upt = "ON UPDATE NO ACTION";break;
  case "R": upt = "ON UPDATE RESTRICT";break;
  default:break;
  }
  
  switch(eqo){
  case "Y": eqo = "ENABLE QUERY OPTIMIZATION";break;
  case "N": eqo = "DISABLE QUERY OPTIMIZATION";break;
  default:break;
  }

  // The parent table is qualified with its own schema, REFTABSCHEMA from the catalog.
  String sql = "ALTER TABLE \"%s\".\"%s\" ADD CONSTRAINT \"%s\" FOREIGN KEY(%s) "
			+"REFERENCES \"%s\".\"%s\"(%s) %s %s %s %s";
  
  // Argument order is schema, table, constraint, columns, parent schema, parent table, parent
  // columns, delete rule, update rule, enforced, query optimization.
  return String.format(sql, this.schemaName,tableName,objName,fields,map.get("REFTABSCHEMA"),getRefTabName(),refFields,del,upt,enforced,eqo);
 }

 @Override
 public void drop() throws SQLException {
  ConsUtil.dropCons(this,this.schemaName);
 }

 @Override
 public boolean exist() throws SQLException {
  return ConsUtil.consExist(this,this.schemaName);
 }
 
 /**
  * Narrower column set than getProp, from the same join and filter.
  */
 public Map<String, String> getMgProp() throws SQLException {
  String sql = "select r.OWNER, c.ENFORCED, r.DELETERULE, r.UPDATERULE, c.ENABLEQUERYOPT from syscat.REFERENCES r "
   +"left join SYSCAT.TABCONST c "
   +"on r.tabschema=c.tabschema and r.tabname=c.tabname and r.constname=c.constname "
   +"where r.TABSCHEMA='%s' AND r.TABNAME='%s' AND r.CONSTNAME='%s'";
  super.debug(sql,StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));
  return SqlQueryUtil.selectOneStrMap(conn, sql,new Object[]{StringUtil.sqlQuotTrans(this.schemaName),StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
 }

}
