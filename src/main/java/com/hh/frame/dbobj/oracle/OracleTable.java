/*
 * Reads the structure, data and metadata of one Oracle table in the connected user's schema, and
 * issues DDL against it through SqlQueryUtil and SqlExeUtil on the shared connection. Each query
 * filters a dictionary view by the table name, escaped with StringUtil.sqlQuotTrans as a literal
 * or double-quoted as an identifier, so the stored name must match the dictionary case exactly.
 * getIndexNameSet depends on getConsNameSet, and getColumnBeanList merges column rows with
 * comments from OracleComment. getMgProp gathers object-table and nested-table details through
 * three private helpers.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsTable;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.enumerate.DataTypeOwnerEnum;
import com.hh.frame.dbobj.enumerate.PropertyEnum;
import com.hh.frame.dbobj.oracle.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OracleTable extends AbsTable {
    public OracleTable(Connection conn, String tableName) {
        // The two-argument form treats the name as not case-sensitive.
        this(conn, tableName, false);
    }

    public OracleTable(Connection conn, String tableName, boolean isCaseSensitive) {
        super(conn, tableName, isCaseSensitive, true);
    }

    @Override
    public long getBytes() throws SQLException {
        //user_segments表里面只存段信息
        String sql = "select bytes from user_segments where segment_type = 'TABLE' and segment_name = '%s'";
        debug(sql, objName);
        // Only the segment of type TABLE is read, so LOB and index segments belonging to the table
        // do not add to the byte count.
        Map<String, String> segmentMap = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
        // No segment row (no segment created yet, or a partitioned table) yields 0.
        String bStr = segmentMap.get("BYTES");
        return bStr == null ? 0L : Long.parseLong(bStr);
    }

    @Override
    public long countLineNum() throws SQLException {
        String sql = "select 1 from \"%s\"";
        debug("Count:"+sql, objName);
        // Counts rows by running select 1 over the quoted table name, so the count is the table's
        // row count at the time of the query.
        return SqlQueryUtil.getCountSql(conn, sql, objName);
    }

    @Override
    public String getComment() throws SQLException {
        String sql = "select comments from user_tab_comments where table_name = '%s'";
        debug(sql, objName);
        // Oracle keeps COMMENTS null for a table that was never given a comment, so null is a
        // normal result here.
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName)).get("COMMENTS");
    }

    /**
     * 从数据库删除当前表
     *
     * @throws SQLException
     */
    @Override
    public void drop() throws SQLException {
        String sql = "drop table \"%s\"";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, objName);
    }

    @Override
    public void truncate() throws SQLException {
        // Truncate is DDL in Oracle, so it commits implicitly and the removed rows cannot be
        // rolled back.
        String sql = "truncate table \"%s\"";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, objName);
    }

    @Override
    public void dropCascade() throws SQLException {
        // Cascade constraints also drops foreign keys in other tables that reference this one,
        // which would otherwise make the plain drop above fail.
        String sql = "drop table \"%s\" cascade constraints";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, objName);
    }

    /**
     * 判断表是否在数据库存在
     *
     * @throws SQLException
     */
    @Override
    public boolean exist() throws SQLException {
        // The left join keeps only names with no match in user_nested_tables, so the storage table
        // of a nested-table column, which user_objects also lists as TABLE, reports as not
        // existing.
        String sql = "select * from user_objects o left join user_nested_tables nt on o.OBJECT_NAME = nt.TABLE_NAME where nt.TABLE_NAME is null and o.object_type='TABLE' and o.object_name='%s'";
        debug(sql, objName);
        return SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(objName)) != 0;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Unlike the synonym and trigger lookups, the whole user_objects row is returned, with
        // columns such as STATUS, CREATED and LAST_DDL_TIME.
        String sql = "select * from user_objects where object_type='TABLE' and object_name = '%s'";
        debug(sql, objName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
    }

    /**
     * 选择表的所有内容
     *
     * @return 表的内容(字符串表示)
     * @throws SQLException
     */
    @Override
    public List<List<String>> selectRowStr() throws SQLException {
        String sql = "select * from \"%s\"";
        debug(sql, objName);
        // Every row is read in one call; the overloads taking offset and limit read one page
        // instead.
        return SqlQueryUtil.selectStrList(conn, sql, objName);
    }

    @Override
    public List<List<Object>> selectRow() throws SQLException {
        String sql = "select * from \"%s\"";
        debug(sql, objName);
        return SqlQueryUtil.selectList(conn, sql, objName);
    }

    @Override
    public List<List<String>> selectRowStr(long offset, long limit) throws SQLException {
        // The inner query numbers rows with ROWNUM up to offset+limit, and the outer query keeps
        // rn > offset. The filter on rn has to sit outside because ROWNUM > n in the same query
        // never matches. For example, offset 20 and limit 10 give ROWNUM <= 30 and rn > 20, which
        // is rows 21 to 30. The inner select has no ORDER BY, and each row carries the extra RN
        // column at its end.
        String sql = "select * from (select a.*, ROWNUM rn from (select * from \"%s\") a where ROWNUM <=%d) where rn>%d";
        debug(sql, objName, offset+limit, offset);
        return SqlQueryUtil.selectStrList(conn, sql, objName, offset+limit, offset);
    }

    @Override
    public List<List<Object>> selectRow(long offset, long limit) throws SQLException {
        // Same paging as the string overload above, with values returned as objects instead of
        // strings.
        String sql = "select * from (select a.*, ROWNUM rn from (select * from \"%s\") a where ROWNUM <=%d) where rn>%d";
        debug(sql, objName, offset+limit, offset);
        return SqlQueryUtil.selectList(conn, sql, objName, offset+limit, offset);
    }

    @Override
    public Set<String> getIndexNameSet() throws SQLException {
        Set<String> result = new HashSet<String>();
        // LOB indexes, which Oracle creates for LOB columns, are left out of the query.
        String sql = "select INDEX_NAME from user_indexes where table_name='%s' and index_type <> 'LOB'";
        debug(sql, objName);
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, StringUtil.sqlQuotTrans(objName));
        for (Map<String, String> map : mapList) {
            result.add(map.get("INDEX_NAME"));
        }

        //oracle略去索引和约束一样的名字
        Set<String> conSet = getConsNameSet();
        // Any index whose name equals a constraint name on this table, such as the index behind a
        // primary key, is removed so it is reported only as a constraint.
        for (String consName : conSet) {
            result.remove(consName);
        }
        return result;
    }

    @Override
    public List<String> getColumnNameList() throws SQLException {
        // This query has no ORDER BY, so the list follows whatever order the database returns,
        // unlike getColumnBeanList, which sorts by column_id.
        String sql = "select column_name from user_tab_columns where table_name = '%s'";
        debug(sql, objName);
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, StringUtil.sqlQuotTrans(objName));
        List<String> nameList = new ArrayList<String>();
        for (Map<String, String> map : mapList) {
            nameList.add(map.get("COLUMN_NAME"));
        }

        return nameList;
    }

    @Override
    public Set<String> getConsNameSet() throws SQLException {
        Set<String> result = new HashSet<String>();
        String sql = "select CONSTRAINT_NAME from user_constraints where table_name='%s'";
        debug(sql, StringUtil.sqlQuotTrans(objName));
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, StringUtil.sqlQuotTrans(objName));
        // A null or empty result gives an empty set, never null.
        if (mapList == null || mapList.size() == 0) {
            return result;
        }
        for (Map<String, String> map : mapList) {
            result.add(map.get("CONSTRAINT_NAME"));
        }
        return result;
    }


    @Override
    public String getPkName() throws SQLException {
        // Type P selects the primary key; getFkNameSet and getCkNameSet below use R for foreign
        // keys and C for check constraints.
        Set<String> set = ConsUtil.getCons(this, objName, ConsTypeEnum.P);
        //主键唯一
        if (set.size() == 0) {
            // A table without a primary key gives null.
            return null;
        }
        return set.iterator().next();
    }

    @Override
    public Set<String> getFkNameSet() throws SQLException {
        return ConsUtil.getCons(this, objName, ConsTypeEnum.R);
    }

    @Override
    public Set<String> getUkNameSet() throws SQLException {
        // The join to user_tab_columns keeps only unique constraints whose columns exist in this
        // table, and the group by collapses multi-column constraints to one row per name.
        String sql = "select a.constraint_name from user_constraints a " +
                "join user_cons_columns b on a.constraint_name = b.constraint_name " +
                "join user_tab_columns c on b.column_name = c.COLUMN_NAME and b.table_name = c.TABLE_NAME " +
                "where a.table_name = '%s' and a.constraint_type = '%s' " +
                "group by a.constraint_name";
        Set<String> set = new HashSet<String>();
        ConsTypeEnum consType = ConsTypeEnum.U;
        debug(sql, StringUtil.sqlQuotTrans(objName), StringUtil.sqlQuotTrans(consType.name()));
        // The constraint type goes into the query as the literal 'U', taken from the enum name.
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(getConn(), sql, StringUtil.sqlQuotTrans(objName), StringUtil.sqlQuotTrans(consType.name()));
        for (Map<String, String> map : mapList) {
            set.add(map.get("CONSTRAINT_NAME"));
        }
        return set;
    }

    @Override
    public Set<String> getCkNameSet() throws SQLException {
        return ConsUtil.getCons(this, objName, ConsTypeEnum.C);
    }

    /**
     * 获取表字段定义信息
     *
     * @return List表列信息
     * @throws SQLException
     */
    @Override
    public List<ColDefineBean> getColumnBeanList() throws SQLException {
        // Builds one ColDefineBean per column in column_id order, mapping Oracle's stored type,
        // length, precision and scale back to a type name and a size suffix such as (10,2).
        List<ColDefineBean> colDefBeans = new ArrayList<ColDefineBean>();
        //获取列定义信息
        StringBuffer sb = new StringBuffer();
        sb.append("select COLUMN_NAME, ");
        sb.append("DATA_TYPE, ");
        sb.append("DATA_LENGTH, ");
        sb.append("DATA_PRECISION, ");
        sb.append("DATA_DEFAULT, ");
        sb.append("DATA_SCALE, ");
        sb.append("NULLABLE, ");
        sb.append("DATA_TYPE_OWNER ");
        sb.append("from user_tab_columns ");
        sb.append("where table_name='%s'");
        //按照定义序号排序
        sb.append("order by column_id");
        debug(sb.toString(), objName);
        // Row 0 of dataList is the header row, which is why the loop below starts at index 1.
        List<List<String>> dataList = SqlQueryUtil.selectStrList(conn, sb.toString(), StringUtil.sqlQuotTrans(objName));
        //获取列注释信息
        OracleComment ocmt = new OracleComment(conn, isCaseSensitive, defaultUpperCase);
        // The comment rows are matched to the column rows by position, so both queries must list
        // the columns in the same order and with the same header row.
        List<List<String>> cmtData = ocmt.getColComment(objName);

        //拼装列数据
            /*
             * 获取的记录从1开始，不算表头
             */
        for (int i = 1; i < dataList.size(); i++) {
            //循环每一列
            List<String> data = dataList.get(i);
            String columnName = data.get(0);
            String dataType = data.get(1);
            String dataLen = data.get(2);
            String dataPreci = data.get(3);
            String dataDefv = data.get(4);
            String dataScale = data.get(5);
            String nullable = data.get(6);
            //如果为空则表示是系统内置类型
            String dataTypeOwner = data.get(7);
            //列拼装
            String define = "";
            // NUMBER with no precision or scale stays NUMBER. Blank precision with scale 0 becomes
            // INT. Any other NUMBER becomes NUMBER(p,s); for example, precision 10 and scale 2
            // give (10,2).
            if (dataType.equals("NUMBER")) {
                //单独数字的时候,precision和scale都是空
                if (StringUtils.isBlank(dataPreci) && StringUtils.isBlank(dataScale)) {
                    dataType = "NUMBER";
                    define = "";
                } else if (StringUtils.isBlank(dataPreci) && dataScale.equals("0")){
                    //precision为空, scale为0的时候，等价于INT
                    dataType = "INT";
                    define = "";
                } else {
                    dataType = "NUMBER";
                    define = String.format("(%s,%s)", dataPreci, dataScale);
                }
            }
            if (dataType.equals("VARCHAR2") || dataType.equals("CHAR") || dataType.equals("RAW")) {
                // VARCHAR2, CHAR and RAW take DATA_LENGTH as the size; for example, a length of 50
                // gives (50).
                define = String.format("(%s)", dataLen);
            }
            if (dataType.equals("NVARCHAR2") || dataType.equals("NCHAR")) {
                // DATA_LENGTH is halved with integer division, so a stored length of 40 gives (20)
                // and 41 also gives (20).
                define = String.format("(%d)", Integer.parseInt(dataLen)/2);
            }
            if (dataType.equals("FLOAT")) {
                // FLOAT takes its binary precision as the size.
                define = String.format("(%s)", dataPreci);
                //126是默认值不需要
                if (define.equals("(126)")) {
                    define = "";
                }
            }
            ColDefineBean colDefineBean = new ColDefineBean();
            // A non-null owner marks a user-defined type: the bean gets dataTypeOwner USER, and
            // the type name is double-quoted, for example ADDR_T becomes "ADDR_T".
            if (dataTypeOwner != null) {
                colDefineBean.addProp(PropertyEnum.Oracle.Column.dataTypeOwner.name(), DataTypeOwnerEnum.USER.name());
                dataType = "\""+dataType+"\"";
            }
            // The nullable property is set only for NOT NULL columns, with value N; nullable
            // columns carry no such property.
            if (nullable.equals("N")) {
                colDefineBean.addProp(PropertyEnum.Oracle.Column.nullable.name(), nullable);
            }
            // The comment for column i is taken from row i of the COMMENTS column, relying on the
            // positional match set up above.
            colDefineBean.setComment(ListUtil.getColumn(cmtData, "COMMENTS").get(i));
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
        Map<String, String> propMap = new HashMap<String, String>();

        // A table missing from user_tables, such as an object table, gets a tableRelType property
        // naming the TYPE it depends on.
        if (!isTableNormal(conn, objName)) {
            propMap.put(PropertyEnum.Oracle.Table.tableRelType.name(), getObjectTableRelType(conn, objName));
        }

        String nestedInformation = getNestedInformation(conn, objName);
        // An empty string means the table has no nested-table columns, so the property is left
        // out.
        if (!nestedInformation.isEmpty()) {
            propMap.put(PropertyEnum.Oracle.Table.nestedInformation.name(), nestedInformation);
        }
        return propMap;
    }

    private String getNestedInformation(Connection conn, String tableName) throws SQLException {
        // Each row names a nested-table column of this table and the storage table that holds its
        // data.
        String sql = "select * from user_nested_tables where parent_table_name = '%s'";
        debug(sql, tableName);
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, StringUtil.sqlQuotTrans(tableName));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, String> map = mapList.get(i);
            String nestedTableName = map.get("TABLE_NAME");
            String parentTableColumn = map.get("PARENT_TABLE_COLUMN");
            // For example, two rows give NESTED TABLE C1 STORE AS T1,NESTED TABLE C2 STORE AS T2.
            sb.append("NESTED TABLE ").append(parentTableColumn).append(" STORE AS ").append(nestedTableName);
            // A comma goes between entries but not after the last one.
            if (i != mapList.size()-1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    private boolean isTableNormal(Connection conn, String tableName) throws SQLException {
        String sql = "select * from user_tables where table_name = '%s'";
        debug(sql, tableName);
        // Any matching row in user_tables counts as a normal table.
        return SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(tableName))>0;
    }

    private String getObjectTableRelType(Connection conn, String tableName) throws SQLException {
        String sql = "select referenced_name from user_dependencies where referenced_type = 'TYPE' and name = '%s'";
        debug(sql, tableName);
        // Returns the REFERENCED_NAME of the row read from user_dependencies where the referenced
        // object is a TYPE and the dependent name is this table.
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(tableName)).get("REFERENCED_NAME");
    }
}
