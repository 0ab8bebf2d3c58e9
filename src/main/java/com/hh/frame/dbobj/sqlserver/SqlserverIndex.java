/*
 * Reads and drops a SQL Server index on a user table, found by schema, table and index name. Every
 * catalog query joins sys.objects, sys.indexes and sys.schemas. It keeps only user tables
 * (o.type='U') and skips heap entries (i.type>0). The three names go through
 * StringUtil.sqlQuotTrans into quoted '%s' literals. getCreateSql rebuilds a CREATE INDEX
 * statement from the per-column rows of getMgPropList, and getMgProp flattens the same rows into
 * numbered keys and appends that statement. Each call queries the live connection; the class
 * itself adds only the schema name as state.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsIndex;
import com.hh.frame.dbobj.enumerate.PropertyEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SqlserverIndex extends AbsIndex {

    /**
     * Schema of the indexed table; the table and index names are the superclass fields tableName
     * and objName used in every query.
     */
    private String schemaName;

    public SqlserverIndex(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive)
    {
        super(conn, tableName, keyName, isCaseSensitive,false);
        this.schemaName = schemaName;
    }

    @Override
    public long getBytes() throws SQLException {
        // No size lookup is made; zero is returned for every index.
        return  0L;
    }

    @Override
    public String getType() throws SQLException {
        // The value is sys.indexes.type_desc for this index, for example NONCLUSTERED.
        return getIndexType();
    }

    @Override
    public boolean isUnique() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select i.is_unique from  sys.objects o left join sys.indexes i on o.object_id=i.object_id ");
        sb.append("LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        sb.append("where o.type='U' AND i.type>0 AND s.name='%s' AND o.name='%s' AND i.name='%s'");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
        Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
        // An empty map, as when no index matches, reports false; otherwise only the string "1"
        // counts as unique.
        if(map.size() > 0){
            return map.get("is_unique").equals("1");
        }else{
            return false;
        }
    }

    @Override
    public List<String> getColumnNameList() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT c.name from  sys.objects o left join sys.indexes i on o.object_id=i.object_id ");
        sb.append("LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        sb.append(" LEFT JOIN sys.index_columns ic ON ic.object_id=i.object_id AND i.index_id=ic.index_id ");
        sb.append(" LEFT JOIN sys.columns c ON c.object_id=o.object_id AND c.column_id=ic.column_id ");
        sb.append(" where o.type='U' AND i.TYPE > 0 AND s.name='%s' AND o.name='%s' AND i.name='%s'");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
        // One name per index column, key and included columns alike, since is_included_column is
        // not filtered; no ORDER BY is given, so the order is whatever the server returns.
        List<String> list = SqlQueryUtil.selectOneColumn(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
        return list;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select * from  sys.objects o left join sys.indexes i on o.object_id=i.object_id ");
        sb.append("LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        sb.append("where o.type='U' AND i.type>0 AND s.name='%s' AND o.name='%s' AND i.name='%s'");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
        // select * returns the columns of sys.objects, sys.indexes and sys.schemas together, so
        // several, such as name and object_id, occur more than once in the row.
        return SqlQueryUtil.selectOneStrMap(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
    }

    @Override
    public String getCreateSql() throws SQLException {
        // One row per index column in index_column_id order; index-level values repeat on each
        // row, so they are read from row 0.
        List<Map<String,String>> mapList = getMgPropList();
        // No rows means the index was not found, and null is returned.
        if(mapList.size() > 0){
            StringBuffer createSql = new StringBuffer();
            createSql.append("create ");
            StringBuffer columnSb = new StringBuffer();
            StringBuffer includeSb = new StringBuffer();
            String isUnique = mapList.get(0).get("isUnique");
            if(isUnique.equalsIgnoreCase("1")){
                createSql.append(" unique ");
            }
            String indexType = mapList.get(0).get("indexType");
            // bracketName keeps each name inside its [..] delimiters; so far the text reads like
            // create  unique NONCLUSTERED index [ix_a] on [dbo].[t](
            createSql.append(indexType).append(" index [").append(bracketName(objName)).append("]");
            createSql.append(" on [").append(bracketName(schemaName)).append("].[").append(bracketName(tableName)).append("](");
            String filterDefinition = mapList.get(0).get("filterDefinition");
            String ignoreDupKey = mapList.get(0).get("ignoreDupKey");
            String fillFactor = mapList.get(0).get("isFillFactor");

            String isPadded = mapList.get(0).get("isPadded");
            String noRecompute = mapList.get(0).get("noRecompute");

            // Included columns go to the INCLUDE list without a sort order; key columns get DESC
            // or ASC from is_descending_key. Example: rows a (key, ascending), b (key,
            // descending), c (included) give ("a" ASC,"b" DESC) and include ("c").
            for (Map<String, String> map: mapList) {
                String isDescendingKey = map.get("isDescendingKey");
                String  isIncludedColumn= map.get("isIncludedColumn");
                String  colName= map.get("colName");
                if(isIncludedColumn.equalsIgnoreCase("1")){
                    includeSb.append("\""+StringUtil.sqlserverSymbolTransBeforeWhere(colName)+"\",");
                }else if(isDescendingKey.equalsIgnoreCase("1")){
                    columnSb.append("\""+StringUtil.sqlserverSymbolTransBeforeWhere(colName)+"\" DESC,");
                }else{
                    columnSb.append("\""+StringUtil.sqlserverSymbolTransBeforeWhere(colName)+"\" ASC,");
                }
            }
            // Drops the trailing comma left by the loop and closes the key column list.
            createSql.append(columnSb.substring(0,columnSb.length()-1)+") ");
            if(includeSb.length() > 0){
                createSql.append(" include (").append(includeSb.substring(0,includeSb.length()-1)).append(") ");
            }
            // filter_definition is NULL for unfiltered indexes, so only filtered ones get a WHERE
            // clause.
            if(filterDefinition!=null){
                createSql.append(" where ").append(filterDefinition);
            }
            // The WITH clause opens only if one of the four options has text; each option then
            // appends "name=value," so a comma trails the last one.
            if(!StringUtils.isAllBlank(ignoreDupKey,fillFactor,isPadded,noRecompute)){
                createSql.append(" with(");
                if(StringUtils.isNotBlank(ignoreDupKey)){
                    createSql.append("ignore_dup_key=").append(ignoreDupKey.equalsIgnoreCase("1")?"ON":"OFF").append(",");
                }
                if(StringUtils.isNotBlank(isPadded)){
                    createSql.append("pad_index=").append(isPadded.equalsIgnoreCase("1")?"ON":"OFF").append(",");
                }
                // A fill factor of 0 means the server default and is left out; any other value,
                // e.g. 80, is written as fillfactor=80.
                if(!StringUtils.equals(fillFactor,"0")){
                    createSql.append("fillfactor=").append(fillFactor).append(",");
                }
                if(StringUtils.isNotBlank(noRecompute)){
                    createSql.append("statistics_norecompute=").append(noRecompute.equalsIgnoreCase("1")?"ON":"OFF").append(",");
                }
            }

            // With a WITH clause, this cuts the comma after its final option and closes it:
            // with(ignore_dup_key=OFF,fillfactor=80, becomes
            // with(ignore_dup_key=OFF,fillfactor=80).
            return createSql.substring(0,createSql.length()-1).concat(")");
        }
        return null;
    }

    @Override
    public void drop() throws SQLException {
        // Format order is index, schema, table, each escaped by bracketName for its [..]
        // delimiters.
        String sql = "drop index [%s] on  [%s].[%s]";
        debug(sql, bracketName(objName),bracketName(schemaName),bracketName(tableName));
        SqlExeUtil.executeUpdate(conn,sql,new Object[]{bracketName(objName),bracketName(schemaName),bracketName(tableName)});
    }

    private static String bracketName(String name) {
        // Doubles each ']' as T-SQL requires inside bracketed identifiers, so a]b becomes a]]b;
        // null passes through unchanged.
        return name == null ? null : name.replace("]", "]]");
    }

    @Override
    public boolean exist() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT i.name FROM sys.indexes i ");
        sb.append("LEFT JOIN sys.objects o ON i.object_id=o.object_id ");
        sb.append("LEFT JOIN sys.schemas s  ON s.schema_id = o.schema_id ");
        sb.append("WHERE o.TYPE='U' AND  i.TYPE>0 AND s.name='%s' AND o.name='%s' AND i.name='%s' ");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
        int count = SqlQueryUtil.getCountSql(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
        return count > 0;
    }

    /**
     * Same filters as isUnique but reads type_desc; an empty result gives null.
     */
    private String getIndexType() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select i.type_desc from  sys.objects o left join sys.indexes i on o.object_id=i.object_id ");
        sb.append("LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        sb.append("where o.type='U' AND i.type>0 AND s.name='%s' AND o.name='%s' AND i.name='%s'");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
        Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
        return map.get("type_desc");
    }

    /**
     * sys.stats is joined on the statistics object that shares the index's name to get
     * no_recompute; the column aliases here are the keys getCreateSql and getMgProp read.
     */
    private List<Map<String,String>> getMgPropList() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select i.type_desc as indexType,i.is_unique AS isUnique,i.filter_definition AS filterDefinition ,");
        sb.append("i.ignore_dup_key AS ignoreDupKey,i.is_disabled AS isDisabled, i.fill_factor AS isFillFactor,");
        sb.append("i.is_padded as isPadded,ic.is_descending_key AS isDescendingKey,ic.is_included_column AS isIncludedColumn,");
        sb.append("c.name AS colName,st.no_recompute AS noRecompute  from  sys.objects o ");
        sb.append("left join sys.indexes i on o.object_id=i.object_id ");
        sb.append("  LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        sb.append(" LEFT JOIN sys.index_columns ic ON ic.object_id = o.object_id AND ic.index_id = i.index_id ");
        sb.append("  LEFT JOIN sys.columns c ON c.object_id=o.object_id AND ic.column_id=c.column_id ");
        sb.append(" LEFT JOIN sys.stats st ON st.object_id = o.object_id AND st.name=i.name");
        sb.append(" where o.type='U' AND i.type>0 AND s.name='%s' AND o.name='%s' AND i.name='%s'  ORDER BY ic.index_column_id");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName));
        return SqlQueryUtil.selectStrMapList(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(objName)});
    }

    /**
     * Expects the index to exist: with no rows, mapList.get(0) throws IndexOutOfBoundsException.
     * Columns are numbered from 1 in index_column_id order, so the second column's name is under
     * colName2. LinkedHashMap keeps insertion order. getCreateSql runs getMgPropList a second
     * time.
     */
    public Map<String, String> getMgProp() throws SQLException {
        List<Map<String,String>> mapList = getMgPropList();
        Map<String,String> map = new LinkedHashMap<String,String>();
        map.put("isUnique",mapList.get(0).get("isUnique"));
        map.put("indexType",mapList.get(0).get("indexType"));
        map.put("isDisabled",mapList.get(0).get("isDisabled"));
        for (int i=0;i<mapList.size();i++) {
            map.put("isIncludedColumn"+(i+1),mapList.get(i).get("isIncludedColumn"));
            map.put("colName"+(i+1),mapList.get(i).get("colName"));
            map.put("isDescendingKey"+(i+1),mapList.get(i).get("isDescendingKey"));
        }
        map.put("filterDefinition",mapList.get(0).get("filterDefinition"));
        map.put("ignoreDupKey",mapList.get(0).get("ignoreDupKey"));
        map.put("isFillFactor",mapList.get(0).get("isFillFactor"));
        map.put("isPadded",mapList.get(0).get("isPadded"));
        map.put("noRecompute",mapList.get(0).get("noRecompute"));
        map.put(PropertyEnum.Sqlserver.Index.sqlserverCreateSql.name(),getCreateSql());
        return map;
    }


}
