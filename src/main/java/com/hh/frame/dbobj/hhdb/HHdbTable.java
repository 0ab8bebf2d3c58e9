/*
 * Describes one table in a schema and manages it through SQL built from the catalog views and
 * functions whose names begin with the configured prefix (prefix "hh" gives hh_tables, hh_class,
 * hh_index). Names placed into statement text as identifiers go through quoteIdent, while names
 * compared with catalog columns are passed raw through StringUtil.sqlQuotTrans. Constraint lookups
 * share the private getConsNameSet(type), and getProp calls getTriggerNameSet, getIndexNameSet and
 * getComment. getCreateSql joins column rows from HHdbColumn with getProp, getIndexs, column
 * constraints and getOwner into a DDL script. Each public method logs its caller through LMdebug
 * before querying.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsTable;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class HHdbTable extends AbsTable {

    /**
     * Set by the constructor through getProperCase, but the setter stores its argument unchanged.
     */
    private String schemaName;

    public String getSchemaName(){
        return schemaName;
    }

    public void setSchemaName(String schemaName){
        this.schemaName=schemaName;
    }

    /**
     * Start of every catalog view and function name in the generated SQL; the constructor replaces
     * the default with its argument.
     */
    public String prefix = "hh";
    /**
     * Kept only for the debug message; the queries use objName from the base class.
     */
    private String tableName;

    /**
     * The table name goes to the base class as objName; the schema name is adjusted by
     * getProperCase according to isCaseSensitive.
     */
    public HHdbTable(Connection conn, String schemaName, String tableName, boolean isCaseSensitive,String prefix) {
        super(conn, tableName, isCaseSensitive, false);
        this.schemaName = getProperCase(schemaName);
        this.prefix = prefix;
        this.tableName=tableName;
    }

    /**
     * Doubles each embedded double quote and wraps the result, so my"tab becomes "my""tab"; a null
     * name becomes "null" through String.valueOf.
     */
    private static String quoteIdent(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Stack frame 1 is the method that called LMdebug, so the message names the calling method
     * together with the schema, table and prefix values.
     */
    private void LMdebug() {
        String str = "调用类" + HHdbTable.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName() + "方法" + "\n" +
                "属性值：schemaName:"+schemaName+","+"tableName:"+tableName+","+"prefix:"+prefix;
        LM.debug(LM.Model.DB_OBJ.name(), str);
    }

    /**
     * Adds three entries to the catalog row: a trigger flag, an index flag ("t" or "f") and the
     * comment from getComment. getIndexNameSet leaves out primary-key indexes, so a table whose
     * only index is its primary key gets "f".
     */
    @Override
    public Map<String, String> getProp() throws SQLException {
        LMdebug();
        // The size function reads its argument as text, so the first two placeholders take the
        // quoted identifiers escaped for a literal. The last two take the raw names to match
        // catalog columns. The Chinese aliases become the map keys. B is the table's own row
        // (same name and schema).
        String sql = "select A.*,B.oid 表ID from " +
                "(select " + prefix + "_size_pretty(" + prefix + "_total_relation_size('%s.%s')) " + "占用内存大小, schemaname 模式名称,tablename 表名称,tableowner 所有者,tablespace 表空间, hasrules 存在规则   from " + prefix + "_tables " +
                " where schemaname='%s' and tablename='%s') A," + prefix + "_class B " +
                "where A.表名称=B.relname and B.relnamespace=(select oid from " + prefix + "_namespace where nspname=A.模式名称)";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(quoteIdent(schemaName)), StringUtil.sqlQuotTrans(quoteIdent(objName)), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));

        Set<String> set = getTriggerNameSet();
        if (!set.isEmpty()) {
            map.put("存在触发器", "t");
        } else {
            map.put("存在触发器", "f");
        }
        Set<String> indexset = getIndexNameSet();
        if (!indexset.isEmpty()) {
            map.put("存在索引", "t");
        } else {
            map.put("存在索引", "f");
        }
        map.put("注释", getComment());
        return map;
    }

    public List<Map<String, String>> getIndexs() throws SQLException {
        LMdebug();
        // The column aliased tablename holds the index name (ci.relname). The outer join matches
        // it to indexname to pick up indexdef. Primary-key indexes are left out. Both sides keep
        // to this table's schema.
        String sql = "select A.*,b.indexdef from(SELECT ci.oid AS oid,ci.relname as tablename,ct.relname ,obj_description (indexrelid) as definition FROM " +
                prefix  + "_index i LEFT JOIN " + prefix + "_class ct ON ct.oid = i.indrelid LEFT JOIN " + prefix + "_class ci ON ci.oid = i.indexrelid " +
                " WHERE ct.relname='%s' and ct.relnamespace=(select oid from " + prefix + "_namespace where nspname='%s') and i.indisprimary=false" +
        " ORDER BY ct.relname,ci.relname)A," +
                "(select * from "+prefix+"_indexes where schemaname='%s' and tablename='%s')b where A.tablename=b.indexname";
        List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, sql, StringUtil.sqlQuotTrans(objName), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
        // 去掉由约束生成的索引
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> indexmap = list.get(i);
            Set<String> conSet = getConsNameSet();
            for (String consName : conSet) {
                if (consName.equals(indexmap.get("tablename"))) {
                    list.remove(i);
                    i--;
                    break;
                }
            }
        }
        return list;
    }


    /**
     * Returns "" when the catalog has no row for this schema and table.
     */
    public String getOwner() throws SQLException {
        LMdebug();
        String sql = "select tableowner from " + prefix + "_tables where schemaname='%s' and tablename='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
        if (map != null && map.size() > 0) {
            return map.get("tableowner");
        } else {
            return "";
        }
    }

    /**
     * The select over the quoted schema.table is handed to getLongCountSql, which produces the
     * count.
     */
    @Override
    public long countLineNum() throws SQLException {
        LMdebug();
        String sql = " select *  from  %s.%s";
        return SqlQueryUtil.getLongCountSql(conn, sql, quoteIdent(schemaName), quoteIdent(objName));
    }

    /**
     * The schema oid is resolved first, and the class row is matched by that oid and the raw table
     * name. The method returns "" when the schema or the row is not found; a found row can still
     * yield null if the table has no description.
     */
    @Override
    public String getComment() throws SQLException {
        LMdebug();
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive,prefix);
        if (schemaOid != null) {
            String sql = "select obj_description(oid,'" + prefix + "_class') as comment from "+prefix+"_class c  where relname='%s'and relnamespace='%s'";
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName), schemaOid);
            if (map != null && map.size() > 0) {
                return map.get("comment");
            }
        }
        return "";
    }


    /**
     * The schema and table are quoted, so mixed-case names or names with quotes are dropped
     * exactly as stored.
     */
    @Override
    public void drop() throws SQLException {
        LMdebug();
        String formatSql = " drop table %s.%s ";
        SqlExeUtil.executeUpdate(conn, formatSql, quoteIdent(schemaName), quoteIdent(objName));
    }

    @Override
    public void truncate() throws SQLException {
        LMdebug();
        String formatSql = "truncate table %s.%s";
        SqlExeUtil.executeUpdate(conn, formatSql, quoteIdent(schemaName), quoteIdent(objName));
    }

    /**
     * Matches the raw schema and table names against the tables view, so the names must be given
     * as the catalog stores them.
     */
    @Override
    public boolean exist() throws SQLException {
        LMdebug();
        String sql = "select tablename from " + prefix + "_tables where schemaname='%s' and tablename='%s'";
        return SqlQueryUtil.existData(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
    }

    @Override

    public void dropCascade() throws SQLException {
        LMdebug();
        String formatSql = " drop table %s.%s cascade ";
        SqlExeUtil.executeUpdate(conn, formatSql, quoteIdent(schemaName), quoteIdent(objName));
    }

    /**
     * limit is passed before offset to match the placeholder order; offset 20 with limit 10 gives
     * "limit 10 offset 20", which is rows 21 to 30.
     */
    @Override
    public List<List<String>> selectRowStr(long offset, long limit) throws SQLException {
        LMdebug();
        String formatSql = "select * from %s.%s limit %d offset %d";
        return SqlQueryUtil.selectStrList(conn, formatSql, quoteIdent(schemaName), quoteIdent(objName), limit, offset);
    }

    @Override
    public List<List<Object>> selectRow(long offset, long limit) throws SQLException {
        LMdebug();
        String formatSql = "select * from %s.%s limit %d offset %d";
        return SqlQueryUtil.selectList(conn, formatSql, quoteIdent(schemaName), quoteIdent(objName), limit, offset);
    }

    /**
     * As in getProp, the size function receives the quoted schema.table as a text literal; the
     * "size" value is cast to Long.
     */
    @Override
    public long getBytes() throws SQLException {
        LMdebug();
        String sql = "select " + prefix + "_relation_size('%s.%s') as size";
        Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql, StringUtil.sqlQuotTrans(quoteIdent(schemaName)), StringUtil.sqlQuotTrans(quoteIdent(objName)));
        return (Long) map.get("size");
    }

    /**
     * Looks up the class row by schema oid and raw table name; returns null when no row is found,
     * and getTriggerNameSet then queries with that null.
     */
    public String getOid() throws SQLException {
        LMdebug();
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive,prefix);
        String sql = "select oid from " + prefix + "_class where relname='%s' and  relnamespace='%s' ";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName), schemaOid);
        if (map != null && map.size() > 0) {
            return map.get("oid");
        }
        return null;
    }

    /**
     * Reads information_schema with the raw names and returns the column names in the order the
     * rows arrive.
     */
    @Override
    public List<String> getColumnNameList() throws SQLException {
        LMdebug();
        String sql = "select column_name from information_schema.columns  where TABLE_SCHEMA='%s' and table_name='%s' ";
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
        List<String> nameList = new ArrayList<>();
        for (Map<String, String> map : mapList) {
            nameList.add(map.get("column_name"));
        }
        return nameList;
    }

    /**
     * Looks up constraints of type "p" and returns null when the table has none.
     */
    @Override
    public String getPkName() throws SQLException {
        LMdebug();

        Set<String> set = getConsNameSet("p");
        if (set.size() == 0) {
            return null;
        }
        return set.iterator().next();// 获取Set集合中的唯一一条记录
    }

    @Override
    public Set<String> getFkNameSet() throws SQLException {

        return getConsNameSet("f");
    }

    @Override
    public Set<String> getUkNameSet() throws SQLException {

        return getConsNameSet("u");
    }

    @Override
    public Set<String> getCkNameSet() throws SQLException {

        return getConsNameSet("c");
    }

    /**
     * Same lookup with constraint type "x".
     */
    public Set<String> getXkNameSet() throws SQLException {

        return getConsNameSet("x");
    }

    /**
     * A null type adds no type filter, so constraints of every type are returned.
     */
    @Override
    public Set<String> getConsNameSet() throws SQLException {

        return getConsNameSet(null);
    }


    /**
     * Matches constraints whose table has this schema oid and raw name. The contype condition is
     * appended only for a non-empty type, and type then fills the third placeholder.
     */
    private Set<String> getConsNameSet(String type) throws SQLException {
        LMdebug();
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, isCaseSensitive,prefix);
        String sql = "select cons.conname as ck_name from  " + prefix + "_constraint  cons " +
                         " inner join "+prefix+"_class  c on cons.conrelid = c.oid " +
                        " where c.relnamespace='%s' and c.relname = '%s'";

        if (type != null && !"".equals(type)) {
            sql = sql + " and  cons.contype='%s' ";
        }
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, schemaOid, StringUtil.sqlQuotTrans(objName), type));
    }


    /**
     * Finds the table by oid rather than by name and keeps only indexes with indisprimary false.
     */
    @Override
    public Set<String> getIndexNameSet() throws SQLException {
        LMdebug();
        String tableOid = GetOidUtil.getTableOid(conn, schemaName, objName, isCaseSensitive,prefix);
        String sql = "SELECT ci.relname AS 名" +
                "\tFROM " + prefix + "_index i LEFT JOIN " + prefix + "_class ct ON ct.oid = i.indrelid LEFT JOIN " + prefix + "_class ci ON ci.oid = i.indexrelid " +
                "WHERE ct.oid='%s' and i.indisprimary=false";
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, tableOid));

    }

    /**
     * Uses getOid to find the table and skips triggers marked tgisinternal.
     */
    public Set<String> getTriggerNameSet() throws SQLException {
        LMdebug();
        String oid = getOid();
        String sql = "select tgname from " + prefix + "_trigger where tgrelid='%s' and tgisinternal='false'";
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, oid));

    }

    /**
     * Turns each HHdbColumn.getAllProp row into a ColDefineBean. is_nullable "NO" adds "NOT NULL"
     * under the "end" key, and the length entry is wrapped in parentheses, so "20" becomes "(20)",
     * while a blank length gives "".
     */
    @Override
    public List<ColDefineBean> getColumnBeanList() throws SQLException {
        LMdebug();
        HHdbColumn column = new HHdbColumn(conn, schemaName, objName, "", isCaseSensitive,prefix);
        column.prefix = prefix;
        List<ColDefineBean> list = new ArrayList<>();
        List<Map<String, String>> allProp = column.getAllProp();
        for (Map<String, String> map : allProp) {
            ColDefineBean colDefineBean = new ColDefineBean();
            colDefineBean.setName(map.get("column_name"));
            colDefineBean.setType(map.get("udt_name"));
            colDefineBean.setDefValue(map.get("column_default"));
            colDefineBean.setComment(map.get("comment"));
            if ("NO".equals(map.get("is_nullable"))) {
                colDefineBean.addProp("end", "NOT NULL");
            }
            String define = map.get("长度");
            if (StringUtils.isBlank(define)) {
                colDefineBean.setDefine("");
            } else {
                colDefineBean.setDefine(String.format("(%s)", define));
            }
            list.add(colDefineBean);
        }
        return list;
    }

    /**
     * The script contains a commented-out DROP, then CREATE TABLE with column lines followed by
     * constraint lines, then each index definition. COMMENT ON statements follow, grouped as
     * table, columns, constraints and indexes, and ALTER TABLE ... OWNER TO comes last.
     */
    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        HHdbColumn column = new HHdbColumn(conn, schemaName, objName, "", isCaseSensitive,prefix);
        List<Map<String, String>> allProp = column.getAllColumnp();

        Map<String, String> tableMap = getProp();
        List<Map<String, String>> indexList = getIndexs();
        List<Map<String, String>> csts = column.getConstraints();

        StringBuffer sb = new StringBuffer();
        sb.append("-- DROP TABLE " + objName + ";\n");
        sb.append("\n");
        sb.append("CREATE TABLE " + objName + "(\n");

        String colDesc = "";
        String cstDesc = "";
        String tabDesc = "";
        String indexDesc="";
        int sep = -1; // where the last entry's separator comma stands

        // getProp always sets this key from getComment, so an empty comment still produces COMMENT
        // ON TABLE ... IS ''.
        if (tableMap.get("注释") != null) {
            tabDesc = String.format("COMMENT ON TABLE %s  IS '%s';\n", objName, StringUtil.sqlQuotTrans(tableMap.get("注释")));
        }

        for (Map<String, String> col : allProp) {
            String def = "";
            String notnull = "";
            String desc = "";

            // DEFAULT is added only when the default value is neither null nor empty; the value is
            // copied into the DDL unchanged.
            if (col.get("default_value") != null && !"".equals(col.get("default_value"))) {
                def = " DEFAULT " + col.get("default_value");
            }
            // NOT NULL is emitted when the nullable entry is "t" or "true". Appending "" turns a
            // missing entry into "null", which never matches.
            if (("t").equals((col.get("nullable") + "")) || ("true").equals((col.get("nullable") + ""))) {
                notnull = " NOT NULL ";
            }

            // The column comment appears twice: as a trailing "--" note on the column line and as
            // a COMMENT ON COLUMN statement collected for later.
            if (col.get("comment") != null) {
                desc = " -- " + col.get("comment");
                colDesc = colDesc + String.format("COMMENT ON COLUMN %s.%s IS '%s';\n", objName, col.get("name"), StringUtil.sqlQuotTrans(col.get("comment")));
            }


            sb.append(String.format("  %s %s %s %s , %s \n", col.get("name"), col.get("datatype"), notnull, def, desc));
            // The backward search starts inside the trailing comment's leading " --", so a comma
            // in the comment text is never taken as the separator. For example, with desc " --
            // a,b" the comma in "a,b" is skipped and the " , " separator is found.
            sep = sb.lastIndexOf(",", sb.length() - desc.length() - 1);

        }
        for (Map<String, String> cst : csts) {
            String desc = "";
            if (cst.get("description") != null) {
                desc = " -- " + cst.get("description");
                cstDesc = cstDesc + String.format("COMMENT ON CONSTRAINT %s ON %s IS '%s';\n", cst.get("name"), objName, StringUtil.sqlQuotTrans(cst.get("description")));
            }
            // Constraint lines follow every column line, so the separator found last belongs to
            // the last constraint whenever the table has one.
            sb.append(String.format("  CONSTRAINT %s %s ,%s \n", cst.get("name"), cst.get("condef"), desc));
            sep = sb.lastIndexOf(",", sb.length() - desc.length() - 1);
        }

        // Removes the final entry's separator (not a comma of its trailing comment). The > 0 check
        // skips a table with no entries.
        if(sep>0){
            sb.deleteCharAt(sep);
        }
        sb.append(");\n");
        sb.append("\n");

        // Each indexdef is written verbatim as a full CREATE INDEX statement, and its comment is
        // qualified with the raw schema name.
        for(Map<String, String> index : indexList){
           sb.append(index.get("indexdef") +";\n");
           if(index.get("definition")!=null){
               indexDesc = indexDesc+String.format("COMMENT ON index %s.%s IS '%s';\n", schemaName, index.get("tablename"), StringUtil.sqlQuotTrans(index.get("definition")));
           }
        }

        sb.append("\n");

        // Each group is still the initial "" literal unless a statement was added to it, so empty
        // groups add no blank section.
        if (tabDesc != "") {
            sb.append(tabDesc + "\n");
        }
        if (colDesc != "") {
            sb.append(colDesc + "\n");
        }
        if (cstDesc != "") {
            sb.append(cstDesc + "\n");
        }
        if(indexDesc!=""){
            sb.append(indexDesc + "\n");
        }

        // getOwner returns "" for an unknown table, which leaves the owner blank in this
        // statement.
        sb.append(String.format("ALTER TABLE %s.%s  OWNER TO %s;\n\n", quoteIdent(schemaName), quoteIdent(objName), getOwner()));

        return sb.toString();
    }

    /**
     * Returns null for tables of this kind.
     */
    @Override
    public Map<String, String> getMgProp() throws SQLException {
        return null;
    }
}
