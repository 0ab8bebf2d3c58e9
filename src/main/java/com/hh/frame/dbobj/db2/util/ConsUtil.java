/*
 * Static helpers that read DB2 constraint metadata from the SYSCAT.TABCONST and SYSCAT.KEYCOLUSE
 * catalog views, and that build or run ALTER TABLE statements for one constraint. The catalog and
 * DDL methods take an AbsCons (or an AbsBase) for its connection, its debug logging, its table
 * name and its constraint name, plus a schema name. Values placed inside single-quoted catalog
 * literals go through StringUtil.sqlQuotTrans. Names placed inside double-quoted identifiers go
 * through identTrans. getConsCreateSql combines quotColNames, getEnforced and getProp to rebuild
 * the ADD CONSTRAINT text of a primary key, unique or check constraint.
 */
package com.hh.frame.dbobj.db2.util;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsBase;
import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsUtil {

    /**
     * Returns the constraint's column names from SYSCAT.KEYCOLUSE in COLSEQ order, so a composite
     * key keeps its declared column order when it is passed to quotColNames.
     */
    public static List<String> getColumnNameList(AbsCons base, String schemaName) throws SQLException{
        String sql = "SELECT COLNAME FROM SYSCAT.KEYCOLUSE WHERE TABSCHEMA='%s' AND TABNAME='%s' AND CONSTNAME='%s' ORDER BY COLSEQ";
        base.debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()));
        return SqlQueryUtil.selectOneColumn(base.getConn(),
                                            sql,
                                            new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()) });
    }

    /**
     * Fetches the whole TABCONST row of this constraint as a string map. getEnforced reads
     * ENFORCED from it, and getConsCreateSql reads REMARKS.
     */
    public static Map<String, String> getProp(AbsCons base, String schemaName) throws SQLException{
        String sql = "SELECT * FROM SYSCAT.TABCONST WHERE TABSCHEMA='%s' AND TABNAME='%s' AND CONSTNAME='%s'";
        base.debug(sql,StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()));
        return SqlQueryUtil.selectOneStrMap(base.getConn(),
                                            sql,
                                            new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()) });
    }

    /**
     * The names sit inside double-quoted identifiers here, so they pass through identTrans rather
     * than sqlQuotTrans.
     */
    public static void dropCons(AbsCons base, String schemaName) throws SQLException{
        String sql = "alter table \"%s\".\"%s\" drop constraint \"%s\"";
        base.debug(sql, identTrans(schemaName), identTrans(base.getTableName()), identTrans(base.getName()));
        SqlExeUtil.executeUpdate(base.getConn(), sql, new Object[]{ identTrans(schemaName), identTrans(base.getTableName()), identTrans(base.getName()) });
    }

    /**
     * Runs the same TABCONST lookup as getProp and returns only the result of
     * SqlQueryUtil.existData on it.
     */
    public static boolean consExist(AbsCons  base, String schemaName) throws SQLException{
        String sql = "SELECT * FROM SYSCAT.TABCONST WHERE TABSCHEMA='%s' \tAND TABNAME='%s' AND CONSTNAME='%s'";
        base.debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()));
        return SqlQueryUtil.existData(base.getConn(),
                                      sql ,
                                      new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()) });
    }

    /**
     * Filters TABCONST by TYPE using the enum constant's name, so ConsTypeEnum.P gives TYPE='P'.
     * Collecting into a HashSet drops duplicate names and loses catalog order.
     */
    public static Set<String> getCons(AbsBase base, String schemaName, String tableName, ConsTypeEnum cons_type) throws SQLException {
        Set<String> set = new HashSet<String>();
        String sql = "SELECT CONSTNAME FROM SYSCAT.TABCONST WHERE TABSCHEMA='%s' AND TABNAME='%s' AND TYPE='%s'";
        base.debug(sql, schemaName, tableName, cons_type.name());
        List<String>  list = SqlQueryUtil.selectOneColumn(base.getConn(), sql, new Object[]{ StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), cons_type.name() });
        for (String name : list) {
            set.add(name);
        }
        return set;
    }

    /**
     * Turns the ENFORCED flag into the DDL keyword: "N" yields NOT ENFORCED and every other value
     * yields ENFORCED. Each call runs its own catalog query through getProp.
     */
    public static String getEnforced(AbsCons base, String schemaName) throws SQLException{
        Map<String, String> map = getProp(base, schemaName);
        String enforced = map.get("ENFORCED");
        if(enforced.equals("N")){
            return "NOT ENFORCED";
        }else{
            return "ENFORCED";
        }
    }

    /**
     * Joins the names into a comma-separated list of double-quoted identifiers, so [ID, NAME]
     * gives "ID","NAME". An empty list gives an empty string.
     */
    public static String quotColNames(List<String> colNames){
        String fields = "";
        if(colNames.size() > 1){
            String delimiter = "";
            for(int i = 0 ; i < colNames.size() ; i ++){
                fields += delimiter + "\"" + identTrans(colNames.get(i)) + "\"";
                delimiter = ",";
            }
        }else if(colNames.size() == 1){
            fields += "\"" + identTrans(colNames.get(0)) + "\"";
        }
        return fields;
    }

    /**
     * Fills six slots in order: schema, table, constraint name, key word, column or check text,
     * and enforcement. For P with columns [ID] on S.T named PK1, the result is ALTER TABLE "S"."T"
     * ADD CONSTRAINT "PK1" PRIMARY KEY("ID") followed by a trailing space, since enforced stays
     * empty for P and U. Any type other than P, U or K leaves the key word, fields and enforcement
     * empty.
     */
    public static String getConsCreateSql(AbsCons base, String schemaName, List<String> colNames ,  ConsTypeEnum cons_type) throws SQLException{
        String sql = "ALTER TABLE \"%s\".\"%s\" ADD CONSTRAINT \"%s\" %s(%s) %s";
        String keyType = "";
        String enforced = "";
        String fields = "";
        if(cons_type.equals(ConsTypeEnum.P)){
            fields = quotColNames(colNames);
            keyType = "PRIMARY KEY";
        }else if(cons_type.equals(ConsTypeEnum.U)){
            fields = quotColNames(colNames);
            keyType = "UNIQUE";
        }else if(cons_type.equals(ConsTypeEnum.K)){
            keyType = "CHECK";
            // getEnforced and the getProp call below each query TABCONST, so a check constraint
            // costs two catalog reads.
            enforced = getEnforced(base, schemaName);
            Map<String, String> map = getProp(base, schemaName);
            // The check text comes from the constraint object's own property map, not from the
            // catalog row in map, and it is placed inside the parentheses as it stands.
            fields = base.getProp().get("TEXT");
            String remarks = map.get("REMARKS");
            // For a check with REMARKS, the result holds two statements separated by ';': the ALTER
            // and then the COMMENT carrying REMARKS. Without REMARKS only the ALTER is returned.
            if (remarks != null) {
                String comment = ";COMMENT ON CONSTRAINT \"%s\".\"%s\".\"%s\" IS '%s'";
                return String.format(sql + comment , identTrans(schemaName), identTrans(base.getTableName()), identTrans(base.getName()), keyType, fields, enforced, identTrans(schemaName), identTrans(base.getTableName()), identTrans(base.getName()), StringUtil.sqlQuotTrans(remarks));
            }
        }
        return String.format(sql , identTrans(schemaName), identTrans(base.getTableName()), identTrans(base.getName()), keyType, fields, enforced);
    }

    /**
     * Doubles every double quote so a name stays inside one delimited identifier, so a"b becomes
     * a""b. A null name returns null.
     */
    public static String identTrans(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * consEnable and consDisable issue the same statement and differ only in ENFORCED versus NOT
     * ENFORCED.
     */
    public static void consEnable(AbsCons cons, String schemaName) throws SQLException{
        String sql = "ALTER TABLE \"%s\".\"%s\" ALTER FOREIGN KEY \"%s\" ENFORCED";
        cons.debug(sql, identTrans(schemaName), identTrans(cons.getTableName()), identTrans(cons.getName()));
        SqlExeUtil.executeUpdate(cons.getConn(),
                                 sql,
                                 new Object[] { identTrans(schemaName), identTrans(cons.getTableName()), identTrans(cons.getName()) });
    }

    public static void consDisable(AbsCons cons, String schemaName) throws SQLException {
        String sql = "ALTER TABLE \"%s\".\"%s\" ALTER FOREIGN KEY \"%s\" NOT ENFORCED";
        cons.debug(sql, identTrans(schemaName), identTrans(cons.getTableName()), identTrans(cons.getName()));
        SqlExeUtil.executeUpdate(cons.getConn(),
                                 sql,
                                 new Object[] { identTrans(schemaName), identTrans(cons.getTableName()), identTrans(cons.getName()) });
    }

    /**
     * Runs the same lookup as getProp but selects only OWNER, ENFORCED and REMARKS.
     */
    public static Map<String, String> getMgProp(AbsCons base, String schemaName) throws SQLException{
        String sql = "SELECT OWNER, ENFORCED, REMARKS FROM SYSCAT.TABCONST WHERE TABSCHEMA='%s' AND TABNAME='%s' AND CONSTNAME='%s'";
        base.debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()));
        return SqlQueryUtil.selectOneStrMap(base.getConn(),
                                            sql,
                                            new Object[] { StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(base.getTableName()), StringUtil.sqlQuotTrans(base.getName()) });
    }
}
