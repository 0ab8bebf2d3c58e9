/*
 * Reads and manages one MySQL index, named by schema, table and index, through
 * information_schema.STATISTICS, which holds one row per indexed column. Each lookup escapes the
 * names for single-quoted literals. It then logs the template and arguments through debug and
 * hands both to SqlQueryUtil. DDL escapes the names for backquotes instead. getCreateSql rebuilds
 * the index from getColumnNameList and getMgProp; both order their rows by SEQ_IN_INDEX, so column
 * i lines up with prefix length i. drop and getMgProp first call exist, so a missing index gives a
 * no-op or a null result.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsIndex;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MysqlIndex extends AbsIndex {
    /**
     * Passed through getProperCase in the constructor; setSchemaName stores its argument
     * unchanged.
     */
    private String schemaName;

    /**
     * @param conn           数据库连接
     * @param schemaName     模式名
     * @param tableName      表名
     * @param indexName      索引名
     * @param isCaseSensitive 是否大小写敏感
     */
    public MysqlIndex(Connection conn, String schemaName, String tableName, String indexName, boolean isCaseSensitive) {
        // The base class keeps the connection, the table name and the index name (objName) that
        // every query here uses.
        super(conn, tableName, indexName, isCaseSensitive, false);
        this.schemaName = this.getProperCase(schemaName);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public long getBytes() throws SQLException {
        // Size is not looked up for MySQL indexes, so the result is always 0.
        return 0;
    }

    @Override
    public String getType() throws SQLException {
        return this.getIndexType();
    }

    @Override
    public boolean isUnique() throws SQLException {

        // DISTINCT folds the per-column rows into one, since NON_UNIQUE has the same value on
        // every column row of an index.
        String sql = "select DISTINCT NON_UNIQUE from information_schema.STATISTICS where TABLE_SCHEMA='%s'  AND TABLE_NAME='%s' AND INDEX_NAME='%s'";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
        String indexName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, tabName, indexName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tabName, indexName});
        // NON_UNIQUE is 0 for unique indexes, including PRIMARY, and 1 otherwise, so only the text
        // "0" gives true.
        return map.get("NON_UNIQUE").equals("0");
    }

    @Override
    public List<String> getColumnNameList() throws SQLException {
        // SEQ_IN_INDEX orders the columns as declared in the index, which is the order
        // getCreateSql writes them back in.
        String sql = "select COLUMN_NAME from information_schema.STATISTICS where TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND INDEX_NAME='%s' ORDER BY SEQ_IN_INDEX";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
        String indexName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, tabName, indexName);
        return SqlQueryUtil.selectOneColumn(conn, sql, new Object[]{schName, tabName, indexName});
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        String sql = "select NON_UNIQUE,NULLABLE,INDEX_TYPE from information_schema.STATISTICS where TABLE_SCHEMA='%s' and table_name='%s' and index_name='%s'";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
        String indexName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, tabName, indexName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tabName, indexName});
    }

    public Map<String, String> getMgProp() throws SQLException {

        if (this.exist()) {
            Map<String, String> map = new HashMap<String, String>();
            // Index-level values repeat on every row, so they are read from the first row;
            // SUB_PART is per column and is collected from each row in SEQ_IN_INDEX order.
            String sql = "select NON_UNIQUE,COLUMN_NAME,INDEX_TYPE,SUB_PART,INDEX_COMMENT from information_schema.STATISTICS where TABLE_SCHEMA='%s' and table_name='%s' and index_name='%s'  ORDER BY SEQ_IN_INDEX";
            String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
            String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
            String indexName = StringUtil.mysqlSymbolTransAfterWhere(objName);
            debug(sql, schName, tabName, indexName);
            List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{schName, tabName, indexName});
            String nonUnique = mapList.get(0).get("NON_UNIQUE");
            String indexType = mapList.get(0).get("INDEX_TYPE");
            String indexComment = mapList.get(0).get("INDEX_COMMENT");
            StringBuffer keySb = new StringBuffer();
            // Joins the SUB_PART values with commas, and a null prefix length (whole column
            // indexed) is appended as the text "null". For example, columns name(10) and age give
            // "10,null".
            for (int i = 0; i < mapList.size(); i++) {
                if (i < mapList.size() - 1) {
                    keySb.append(mapList.get(i).get("SUB_PART")).append(",");
                } else {
                    keySb.append(mapList.get(i).get("SUB_PART"));
                }
            }
            map.put("nonUnique", nonUnique);
            map.put("indexType", indexType);
            map.put("keyLength", keySb.toString());
            map.put("comment", indexComment);
            return map;
        }
        // When the index is missing, callers get null rather than an empty map.
        return null;
    }

    @Override
    public String getCreateSql() throws SQLException {
        // Example result for a non-unique BTREE index idx_a on name(10) and age: ALTER TABLE
        // `db`.`t1` ADD index `idx_a`(`name`(10),`age`)  USING BTREE comment '' .
        String sql = "ALTER TABLE `%s`.`%s` ADD %s `%s`(%s)  USING %s comment '%s' ";
        List<String> list = this.getColumnNameList();
        // Expects the index to exist, since getMgProp returns null otherwise; its keyLength list
        // has one entry per column and is matched by position with list.
        Map<String, String> map = this.getMgProp();
        StringBuffer columns = new StringBuffer();
        List<String> keyLength = Arrays.asList(map.get("keyLength").split(","));
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                columns.append("`" + StringUtil.mysqlSymbolTransBeforeWhere(list.get(i)) + "`");
                // "null" marks a full-column entry, which gets no (length) suffix.
                if (!"null".equals(keyLength.get(i))) {
                    columns.append("(").append(keyLength.get(i)).append(")");
                }
                if (i != list.size() - 1) {
                    columns.append(",");
                }
            }
        }
        String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransBeforeWhere(tableName);
        String indexName = StringUtil.mysqlSymbolTransBeforeWhere(objName);
        // NON_UNIQUE "0" selects the unique keyword. The comment is escaped for its single-quoted
        // literal, unlike the backquoted identifiers.
        return String.format(sql, schName, tabName, map.get("nonUnique").equals("0") ? "unique" : "index", indexName, columns.toString(), map.get("indexType"), StringUtil.mysqlSymbolTransAfterWhere(map.get("comment")));
    }

    @Override
    public void drop() throws SQLException {
        // Issues the ALTER only when the index is present, so dropping a missing index does
        // nothing.
        if (this.exist()) {
            String sql = "ALTER TABLE `%s`.`%s` DROP INDEX `%s`";
            String schName = StringUtil.mysqlSymbolTransBeforeWhere(schemaName);
            String tabName = StringUtil.mysqlSymbolTransBeforeWhere(tableName);
            String indexName = StringUtil.mysqlSymbolTransBeforeWhere(objName);
            debug(sql, schName, tabName, indexName);
            SqlExeUtil.executeUpdate(conn, sql, new Object[]{schName, tabName, indexName});
        }
    }

    @Override
    public boolean exist() throws SQLException {

        String sql = "select DISTINCT NON_UNIQUE from information_schema.STATISTICS where TABLE_SCHEMA='%s'  AND TABLE_NAME='%s' AND INDEX_NAME='%s'";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
        String indexName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, tabName, indexName);
        // Any matching STATISTICS row means the index exists on that schema and table.
        return SqlQueryUtil.getCountSql(conn, sql, new Object[]{schName, tabName, indexName}) > 0;
    }

    /**
     * Backs getType; DISTINCT collapses the per-column rows to the single type of the index.
     */
    private String getIndexType() throws SQLException {
        String sql = "select DISTINCT INDEX_TYPE from information_schema.STATISTICS where TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND INDEX_NAME='%s'";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
        String indexName = StringUtil.mysqlSymbolTransAfterWhere(objName);
        debug(sql, schName, tabName, indexName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[]{schName, tabName, indexName});
        return map.get("INDEX_TYPE");
    }
}
