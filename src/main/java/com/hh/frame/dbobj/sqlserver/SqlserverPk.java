/*
 * Represents a SQL Server primary key constraint identified by schema and key name. ConsUtil
 * handles the column list, properties, CREATE text, existence check and plain drop, each called
 * with ConsTypeEnum.P. The foreign keys that reference the key are found here by joining
 * information_schema.referential_constraints to sys.key_constraints on the unique-constraint
 * schema and name. dropCascade uses that lookup to drop each referencing foreign key before
 * dropping the key itself.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsPk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.sqlserver.util.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlserverPk extends AbsPk {

    /**
     * Schema that owns the key; read by every query and ConsUtil call, and can be changed after
     * construction.
     */
    private String schemaName;


    public SqlserverPk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive)
    {
        super(conn, tableName, keyName, isCaseSensitive,false);
        this.schemaName = schemaName;
    }


    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }


    @Override
    public boolean beRef() throws SQLException {
        // True as soon as any foreign key column references this key; runs the full getBeRefMap
        // query on each call.
        return getBeRefMap().size() > 0;
    }

    /**
     * Returns the foreign keys that reference this key, one row per referencing column. The
     * key_column_usage join matches on the foreign key's own schema, which may differ from the
     * key's.
     */
    @Override
    public List<Map<String, String>> getBeRefMap() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT r.constraint_name,kc.table_name,kc.column_name FROM information_schema.referential_constraints r ");
        sb.append("LEFT JOIN sys.schemas s ON s.name = r.unique_constraint_schema  ");
        sb.append("LEFT JOIN sys.key_constraints K ON s.schema_id=k.schema_id AND k.name=r.unique_constraint_name ");
        sb.append("LEFT JOIN information_schema.key_column_usage kc ON kc.constraint_schema = r.constraint_schema AND kc.constraint_name=r.constraint_name ");
        sb.append("WHERE k.TYPE='PK' AND s.name='%s' AND k.name='%s' ");
        debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
        return SqlQueryUtil.selectStrMapList(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName)});
    }

    @Override
    public List<String> getColumnNameList() throws SQLException {
        return ConsUtil.getColumnNameList(this,schemaName,ConsTypeEnum.P);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        return ConsUtil.getProp(this,schemaName,ConsTypeEnum.P);
    }

    @Override
    public String getCreateSql() throws SQLException {
        return ConsUtil.getConsCreateSql(this,schemaName,ConsTypeEnum.P);
    }

    @Override
    public void drop() throws SQLException {
        // When the key is absent, ConsUtil.dropCons is not reached, so a second call does nothing.
        if(exist()){
            ConsUtil.dropCons(this,schemaName);
        }
    }

    @Override
    public boolean exist() throws SQLException {
        return ConsUtil.consExist(this,schemaName,ConsTypeEnum.P);
    }

    /**
     * Does nothing when the key is absent. SQL Server refuses to drop a primary key that a foreign
     * key still references, so the referencing constraints are removed first in one batch; then
     * drop() removes the key, checking existence again.
     */
    public void dropCascade() throws SQLException {
        if(exist()){
            StringBuffer sb = new StringBuffer();
            // DISTINCT collapses the per-column rows of a multi-column foreign key, so each
            // constraint gets one ALTER TABLE; for example fk_x over two columns of table t yields
            // a single drop of fk_x.
            sb.append("SELECT DISTINCT r.constraint_schema,r.constraint_name,kc.table_name FROM information_schema.referential_constraints r ");
            sb.append("LEFT JOIN sys.schemas s ON s.name = r.unique_constraint_schema  ");
            sb.append("LEFT JOIN sys.key_constraints K ON s.schema_id=k.schema_id AND k.name=r.unique_constraint_name ");
            sb.append("LEFT JOIN information_schema.key_column_usage kc ON kc.constraint_schema = r.constraint_schema AND kc.constraint_name=r.constraint_name ");
            sb.append("WHERE k.TYPE='PK' AND s.name='%s' AND k.name='%s' ");
            debug(sb.toString(), StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName));
            List<Map<String,String>> mapList = SqlQueryUtil.selectStrMapList(conn, sb.toString(), new Object[]{StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(objName)});
            List<String> list = new ArrayList<String>();
            for (Map<String,String> map: mapList) {
                // The referencing table is addressed in the foreign key's own schema.
                list.add(String.format("alter table \"%s\".\"%s\" drop constraint \"%s\"",
                        StringUtil.sqlserverSymbolTransBeforeWhere(map.get("constraint_schema")),
                        StringUtil.sqlserverSymbolTransBeforeWhere(map.get("table_name")),
                        StringUtil.sqlserverSymbolTransBeforeWhere(map.get("constraint_name"))));
            }
            SqlExeUtil.batchExecute(conn, list);
            drop();
        }
    }


}
