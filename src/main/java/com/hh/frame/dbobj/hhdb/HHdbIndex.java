/*
 * Reads and manages one index in a database whose catalog tables and functions are named with a
 * configurable prefix followed by an underscore, such as prefix_class or prefix_index. Most
 * lookups find the index by schema, table and index name in prefix_STAT_ALL_INDEXES. getOid turns
 * those names into the index's object id, and getType, getColumnNameList, exist, isUnique and
 * isFunIndex all start from that id. getCreateSql and getMgProp both reuse getIndexDef. drop
 * issues DROP INDEX with quoted identifiers. Each method that queries the database first logs its
 * caller and the current field values through LMdebug.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsIndex;
import com.hh.frame.dbobj.enumerate.PropertyEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HHdbIndex extends AbsIndex
{
    /**
     * Holds the schema name. The constructor stores it after the inherited getProperCase, but
     * setSchemaName stores the value exactly as given.
     */
    private  String schemaName;

    /**
     * Read only by LMdebug; the queries below use the inherited objName instead.
     */
    private   String indexName;

    /**
     * Joined with "_" to every catalog table and function name. The constructor replaces this
     * default with its argument.
     */
    public   String prefix="hh";

    public HHdbIndex(Connection conn, String schemaName, String tableName, String indexName, boolean isCaseSensitive,String prefix)
    {
        super(conn, tableName, indexName, isCaseSensitive, false);
        this.schemaName = this.getProperCase(schemaName);
        this.prefix=prefix;
        this.indexName=indexName;
    }

    public String getSchemaName()
    {
        return this.schemaName;
    }

    /**
     * Frame [1] of a freshly created exception's stack trace is the method that called LMdebug, so
     * the log names that caller, for example getBytes.
     */
    private void LMdebug() {
        String str =   "调用类" + HHdbIndex.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName()
                + "方法" + "\n"+ "属性值：" + "schemaName:" + this.schemaName+","+ "tableName:" + this.tableName+","+ "indexName:" + this.indexName+","+ "prefix:" + this.prefix;
        LM.debug(LM.Model.DB_OBJ.name(),str);
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    @Override
    public long getBytes() throws SQLException
    {
        LMdebug();

        // The two placeholders are filled below with the schema and index names, each wrapped in
        // double quotes, so the argument reads like '"s"."i"'.
        String sql="select "+prefix+"_relation_size('%s.%s') as size";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{"\""+StringUtil.sqlQuotTrans(schemaName)+"\"", "\""+StringUtil.sqlQuotTrans(objName)+"\""});

        // Long.parseLong throws NumberFormatException if the row has no size value.
        return Long.parseLong(map.get("size"));
    }

    @Override
    public String getType() throws SQLException
    {
        LMdebug();
        String oid = this.getOid();
        // Joins the index's class row to prefix_am through relam, which yields the access-method
        // name for the oid that getOid found.
        String sql = "select amname from "+prefix+"_am a left join "+prefix+"_class  c on a.oid =c.RELAM  where c.oid='%s' ";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{oid});
        return map.get("amname");


    }



    @Override
    public Map<String, String> getProp() throws SQLException
    {
        LMdebug();
        // Returns one row keyed by the Chinese column aliases. The left joins keep the row even
        // when the index has no description or no prefix_indexes entry.
        String sql = "select E.indexrelid as 索引id,xes.indexdef as 定义,E.indexrelname 索引名称,B.AMNAME as 索引方法,D.DESCRIPTION as 注解" +
                "  from " + prefix + "_STAT_ALL_INDEXES E" +
                " left join "+prefix+"_CLASS  F on F.OID = E.INDEXRELID  " +
                " left join "+prefix+"_AM B on B.OID = F.RELAM " +
                " left join "+prefix+"_DESCRIPTION d on  E.INDEXRELID = D.OBJOID  " +
                " LEFT OUTER JOIN "+prefix+"_indexes xes on  xes.indexname=E.indexrelname and xes.schemaname=E.schemaname " +
                "where  E.SCHEMANAME = '%s' AND E.RELNAME = '%s' and E.indexrelname='%s'";

        return SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName)});
    }

    public  String getIndexDef() throws SQLException{
        LMdebug();
        String  sql = "select indexdef from "+prefix+"_indexes where schemaname='%s' and tablename='%s' and indexname ='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName)});
        return  map.get("indexdef");
    }

    /**
     * exist relies on this method, treating a null indexrelid as "no such index".
     */
    public  String getOid() throws SQLException{
        LMdebug();
        String  sql = "select indexrelid from "+prefix+"_STAT_ALL_INDEXES where schemaname='%s'and relname='%s' and indexrelname ='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{StringUtil.sqlQuotTrans(schemaName),StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName)});

        return  map.get("indexrelid");
    }

    @Override
    public List<String> getColumnNameList() throws SQLException
    {
        LMdebug();
        String oid=getOid();
        // The length of indoption gives the number of key positions. Each position is then queried
        // on its own.
        String  sql = "select array_length(indoption,1) as len from "+prefix+"_index where indexrelid='%s'";

        List<String> list = new ArrayList<>();
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{oid});
        String len_str = map.get("len");
        // A blank or missing length skips the loop, so the method returns an empty list.
        if (StringUtils.isNoneBlank(len_str)){
            int len = Integer.valueOf(len_str);
            for (int i = 1; i < len+1; i++){
                String col_sql = "SELECT "+prefix+"_get_indexdef(i.indexrelid, %d, true) AS coldef, i.indoption[%d] & 1 AS descending "+
                        "FROM "+prefix+"_index i JOIN "+prefix+"_attribute a ON (a.attrelid = i.indexrelid AND attnum = %d) "+
                        "LEFT OUTER JOIN "+prefix+"_opclass o ON (o.oid = i.indclass[%d]) "+
                        "LEFT OUTER JOIN "+prefix+"_constraint c ON (c.conindid = i.indexrelid) "+
                        "LEFT OUTER JOIN "+prefix+"_operator op ON (op.oid = c.conexclop[%d]) "+
                        "LEFT OUTER JOIN "+prefix+"_collation coll ON a.attcollation=coll.oid "+
                        "LEFT OUTER JOIN "+prefix+"_namespace nspc ON coll.collnamespace=nspc.oid "+
                        "WHERE i.indexrelid = %s::oid";

                // The array is filled as {i, i-1, i, i-1, i, oid}. For a two-column index,
                // position 1 passes 1, 0, 1, 0, 1, so it reads attnum 1 together with
                // indoption[0], indclass[0] and conexclop[0].
                Map<String, String> col_map = SqlQueryUtil.selectOneStrMap(this.conn, col_sql, new Object[]{i, i - 1, i, i - 1, i, oid});
                String coldef = col_map.get("coldef");
                // The query reports bit 0 of that position's indoption as "descending". A value of
                // "1" appends " DESC " to that column's definition.
                if ("1".equals(col_map.get("descending"))){
                    coldef += " DESC ";
                }
                list.add(coldef);

            }
        }
        return list;
    }

    @Override
    public String getCreateSql() throws SQLException
    {
        LMdebug();
        StringBuffer sb = new StringBuffer();
        // The DROP line is written as an SQL comment, so running the output only creates the
        // index.
        sb.append("-- DROP INDEX  "+objName+";\n\n");
        sb.append(getIndexDef()+";");

        return sb.toString();
    }

    @Override
    public void drop() throws SQLException
    {
        LMdebug();
        String sql=" drop index %s.%s";

        SqlExeUtil.executeUpdate(conn,sql,new Object[]{quoteIdent(this.schemaName),quoteIdent(objName)});

    }

    /**
     * Doubles any embedded double quote and then wraps the result, so my"idx becomes "my""idx". A
     * null name becomes "null" in quotes.
     */
    private static String quoteIdent(String name)
    {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean exist() throws SQLException
    {
        LMdebug();
        String oid = getOid();
        if (oid != null){
            return true;
        }
        return false;
    }

    @Override
    public boolean isUnique() throws SQLException
    {
        LMdebug();
        String oid = getOid();
        String sql = "select indisunique from " + prefix + "_index   where indexrelid='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{oid});

        String indisunique = map.get("indisunique");
        // Accepts both "t" and "true" as the string form of indisunique. Any other value counts as
        // not unique.
        if (!indisunique.equals("t") && !indisunique.equals("true")){
            return false;
        }
        return true;
    }

    /**
     * 判断是否函数 索引
     * @return
     * @throws SQLException
     */

    public boolean isFunIndex() throws SQLException
    {
        LMdebug();
        String oid = getOid();
        String sql = "select indkey from " + prefix + "_index   where indexrelid='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{oid});

        String indkey = map.get("indkey");
        // indkey is split on spaces, and a "0" entry is what marks a function index here. For
        // example, "2 0" gives true, while "1 2" gives false.
        String[] indkeys = indkey.split(" ");
        return StringUtil.contains(indkeys,"0");
    }

    public Map<String,String> getMgProp() throws  SQLException{
        LMdebug();
        Map<String,String> map = new HashMap<>();
        // The create SQL is always put in the map. The isFuncIndex key is added, as "TRUE", only
        // for a function index and is otherwise absent.
        map.put(PropertyEnum.Hhdb.Index.hhdbCreateSql.name(),getIndexDef());
        //检查是否是函数索引
        if (isFunIndex()) {
            map.put(PropertyEnum.Hhdb.Index.isFuncIndex.name(), "TRUE");
        }
        return  map;
    }
}
