/*
 * Wraps one primary-key constraint of a table in a schema and answers questions about it using
 * catalog tables whose names start with the configurable prefix, such as prefix + "_class". Most
 * methods log the call and hand this object, the schema name, the case flag and the prefix to
 * ConsUtil. beRef, getBeRefMap, dropCascade and updateName build their SQL here instead and run it
 * on the shared connection through SqlQueryUtil or SqlExeUtil. Those dependency queries first
 * resolve the schema oid with GetOidUtil, because the catalog matches the namespace by oid rather
 * than by name.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsPk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: HHdbPk</p>
 * <p>Description: 主键实现类</p>
 */
public class HHdbPk extends AbsPk {
    /**
     * Glued in front of catalog table names, so "hh" yields hh_class, hh_depend and hh_constraint;
     * the constructor always overwrites this default with its argument.
     */
    public String prefix = "hh";

    private String schemaName;

    private String keyName;

    /**
     * schemaName is normalised through the inherited getProperCase, while keyName is stored
     * exactly as passed and later serves as the new name in updateName and the name handed to the
     * deferrable helpers.
     */
    public HHdbPk(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive, String prefix) {
        super(conn, tableName, keyName, isCaseSensitive, false);
        this.schemaName = getProperCase(schemaName);
        this.prefix = prefix;
        this.keyName = keyName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Stores the value as given, without the getProperCase step the constructor applies.
     */
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Frame 1 of a fresh stack trace is the direct caller, so the logged method name is correct
     * only while each public method calls this helper itself.
     */
    private void LMdebug() {
        StringBuilder msg = new StringBuilder();
        msg.append("调用类").append(HHdbPk.class.getName()).append("的").append(new Exception().getStackTrace()[1].getMethodName()).append("方法").append("\n");
        msg.append("属性值：schemaName:").append(this.schemaName).append(",").append("tableName:").append(this.tableName).append(",").append("keyName:").append(this.keyName)
                .append(",").append("prefix:").append(this.prefix);
        LM.debug(LM.Model.DB_OBJ.name(), msg.toString());
    }

    /**
     * Doubles each embedded double quote so the name stays inside a "..." quoted identifier; for
     * example a"b becomes a""b. A null input yields null.
     */
    private static String escapeIdent(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    @Override
    public List<String> getColumnNameList() throws SQLException {
        LMdebug();
        return ConsUtil.getColumnNameList(this, schemaName, isCaseSensitive, prefix);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        LMdebug();
        return ConsUtil.getProp(this, schemaName, isCaseSensitive, prefix);
    }

    public Map<String, String> getMgProp() throws SQLException {
        LMdebug();
        return ConsUtil.getMgProp(this, schemaName, isCaseSensitive, prefix);
    }

    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        return ConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.P, isCaseSensitive, prefix);
    }

    @Override
    public void drop() throws SQLException {
        LMdebug();
        ConsUtil.dropCons(this, schemaName);
    }

    @Override
    public boolean exist() throws SQLException {
        LMdebug();
        return ConsUtil.consExist(this, schemaName, isCaseSensitive, prefix);
    }

    @Override
    public boolean beRef() throws SQLException {
        LMdebug();
        // True when at least one dependency row references the relation named objName in this
        // schema; the schema is filtered by oid, hence the lookup first.
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, this.isCaseSensitive, prefix);
        String sql = "select refobjid from " + prefix + "_class c join " + prefix + "_depend  d on  c.oid=d.refobjid where  relname='%s' and relnamespace='%s'";
        return SqlQueryUtil.existData(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName), schemaOid });

    }

    @Override
    public List<Map<String, String>> getBeRefMap() throws SQLException {
        LMdebug();
        // The left joins keep dependency rows that have no matching constraint, so conname,
        // relname and the deferrable flags can come back null in such rows.
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, this.isCaseSensitive, prefix);
        StringBuilder sql = new StringBuilder();
        sql.append("select cons.conname as conname,cc.relname as relname, condeferrable, condeferred from ");
        sql.append(this.prefix).append("_class c ");
        sql.append(" join ").append(this.prefix).append("_depend  d on  c.oid=d.refobjid ");
        sql.append(" left join ").append(this.prefix).append("_constraint cons on d.objid=cons.oid ");
        sql.append(" left join ").append(this.prefix).append("_class cc on cc.oid=cons.conrelid");
        sql.append(" where  c.relname='%s' and c.relnamespace='%s'");
        return SqlQueryUtil.selectStrMapList(conn, sql.toString(), new Object[] { StringUtil.sqlQuotTrans(objName), schemaOid });
    }

    public void dropCascade() throws SQLException {
        LMdebug();
        // CASCADE also removes objects that depend on the constraint; each identifier is escaped
        // before being placed between the quotes.
        String sql = "alter table \"%s\".\"%s\" drop constraint \"%s\" cascade";
        SqlExeUtil.executeUpdate(conn, sql, new Object[] { escapeIdent(schemaName), escapeIdent(tableName), escapeIdent(objName) });
    }

    public void updateName() throws SQLException {
        LMdebug();
        // Finds the table's current primary-key name (contype 'p') by table oid, then renames it
        // to keyName; for example, pk "t_pkey" with keyName "t_pk" gives RENAME CONSTRAINT
        // "t_pkey" TO "t_pk".
        String tableId = GetOidUtil.getTableOid(conn, schemaName, tableName, isCaseSensitive, prefix);
        String sql = "select p.conname from " + prefix + "_constraint p," + prefix + "_class c where p.conrelid = c.oid  and c.oid='%s' and p.contype='p'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { tableId });
        String pkeyname = map.get("conname");
        String keysql = "ALTER TABLE  \"%s\".\"%s\" RENAME CONSTRAINT  \"%s\" TO  \"%s\"";
        SqlExeUtil.executeUpdate(conn, keysql, new Object[] { escapeIdent(schemaName), escapeIdent(tableName), escapeIdent(pkeyname), escapeIdent(keyName) });
    }

    /**
     * 获取主键约束类型信息
     *
     * @return Map<String,String>
     * @throws SQLException
     */
    public Map<String, String> ConType() throws SQLException {
        // Unlike the other delegations, this one passes tableName and the primary-key type P
        // instead of schemaName.
        LMdebug();
        return ConsUtil.getConType(this, tableName, ConsTypeEnum.P, prefix);
    }

    public void setdeferrable() throws SQLException {
        LMdebug();
        ConsUtil.setdeferrable(this, keyName);
    }

    public void deferrable() throws SQLException {
        LMdebug();
        ConsUtil.deferrable(this, keyName);
    }

}
