/*
 * Represents the MySQL primary key of one table. The column list, properties, DDL, drop and
 * existence check are delegated to MysqlConsUtil with ConsTypeEnum.P, passing this object and the
 * schema. The class itself queries information_schema.KEY_COLUMN_USAGE for foreign keys that point
 * at the table. dropCascade uses that lookup to remove those foreign keys before it drops the key
 * itself.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsPk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.mysql.utils.MysqlConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mysql 主键
 */
public class MysqlPk extends AbsPk {

    /**
     * Normalized with getProperCase in the constructor; setSchemaName stores its argument
     * unchanged.
     */
    private String schemaName;

    /**
     * 主键
     *
     * @param conn           数据库连接
     * @param schemaName     模式名
     * @param tableName      表名
     * @param keyName        主键名
     * @param isCaseSensitive 是否大小写敏感
     */
    public MysqlPk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive) {
        super(conn, tableName, keyName, isCaseSensitive, false);

        this.schemaName = this.getProperCase(schemaName);
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public List<String> getColumnNameList() throws SQLException {
        return MysqlConsUtil.getColumnNameList(this, this.schemaName);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        return MysqlConsUtil.getProp(this, this.schemaName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        return MysqlConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.P);
    }

    @Override
    public void drop() throws SQLException {
        MysqlConsUtil.dropCons(this, schemaName, ConsTypeEnum.P);
    }

    @Override
    public boolean exist() throws SQLException {
        return MysqlConsUtil.consExist(this, schemaName, ConsTypeEnum.P);
    }

    @Override
    public boolean beRef() throws SQLException {
        // True when at least one foreign-key column references this table.
        return getBeRefMap().size() > 0 ? true : false;
    }

    @Override
    public List<Map<String, String>> getBeRefMap() throws SQLException {
        // Filters only on the referenced schema and table, so every foreign key pointing at this
        // table is returned, with one row per referencing column.
        String sql = "select CONSTRAINT_NAME,TABLE_NAME,COLUMN_NAME from information_schema.KEY_COLUMN_USAGE  where REFERENCED_TABLE_SCHEMA='%s' and  REFERENCED_TABLE_NAME='%s' ";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
        debug(sql, schName, tabName);
        return SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{schName, tabName});
    }

    public Map<String, String> getMgProp() throws SQLException {
        Map<String, String> map = new HashMap<String, String>();
        List<String> keyLength = MysqlConsUtil.getKeyLength(this, schemaName);
        StringBuffer sb = new StringBuffer();
        // Joins the key lengths from MysqlConsUtil, one per key column, with commas. For example,
        // ["10","20"] gives "10,20", and an empty list gives an empty string.
        for (int i = 0; i < keyLength.size(); i++) {
            if (i != keyLength.size() - 1) {
                sb.append(keyLength.get(i)).append(",");
            } else {
                sb.append(keyLength.get(i));
            }
        }
        map.put("keyLength", sb.toString());
        return map;
    }

    public void dropCascade() throws SQLException {
        // DISTINCT leaves one row per foreign-key constraint, even when the constraint spans
        // several columns.
        String sql = "select DISTINCT  CONSTRAINT_NAME,TABLE_NAME from information_schema.KEY_COLUMN_USAGE  where REFERENCED_TABLE_SCHEMA='%s' and  REFERENCED_TABLE_NAME='%s' ";
        String schName = StringUtil.mysqlSymbolTransAfterWhere(schemaName);
        String tabName = StringUtil.mysqlSymbolTransAfterWhere(tableName);
        debug(sql, schName, tabName);
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql, new Object[]{schName, tabName});
        List<String> conFkList = new ArrayList<String>();
        // Builds one ALTER per constraint, with the referencing table and the constraint name
        // escaped for backquotes.
        for (Map<String, String> map : mapList) {
            conFkList.add(String.format("ALTER TABLE `%s`.`%s` DROP FOREIGN KEY `%s`",
                    StringUtil.mysqlSymbolTransBeforeWhere(schemaName),
                    StringUtil.mysqlSymbolTransBeforeWhere(map.get("TABLE_NAME")),
                    StringUtil.mysqlSymbolTransBeforeWhere(map.get("CONSTRAINT_NAME"))));
        }
        // The foreign keys are dropped first because MySQL refuses to drop an index that a foreign
        // key constraint needs; only after that does drop remove the primary key.
        SqlExeUtil.batchExecute(conn, conFkList);
        this.drop();
    }
}
