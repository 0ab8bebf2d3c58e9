/*
 * Wraps one DB2 check constraint identified by schema, table and name. Catalog rows come from
 * SYSCAT.CHECKS joined to SYSCAT.TABCONST on table, schema and constraint. getCheckRule takes the
 * TEXT column from that row. Existence, drop, column names, ENFORCED and the create statement go
 * through ConsUtil with this object and the schema.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsCk;
import com.hh.frame.dbobj.db2.util.ConsUtil;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DB2Ck extends AbsCk {
    private String schemaName;

    public DB2Ck(Connection conn, String schemaName, String tableName, String keyName, boolean isCaseSensitive) {
        // Passes true, so when not case-sensitive all names fold to upper case, the form DB2
        // stores unquoted names in.
        super(conn, tableName, keyName, isCaseSensitive, true);
        // The schema is folded by the same rule as the table and constraint names.
        this.schemaName = getProperCase(schemaName);
    }


    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public String getCheckRule() throws SQLException {
        Map<String, String> map = getProp();
        // TEXT holds the condition as DB2 stored it; the schema prefix is stripped from it before
        // it is returned.
        return dealTabSchema(map.get("TEXT"));
    }

    /**
     * 去掉引用表的模式名
     *
     * @param text 待处理字符串
     * @return
     */
    private String dealTabSchema(String text) {
        // Removes every "schema." occurrence as plain text: with schema APP, "C1 > APP.F(C2)"
        // becomes "C1 > F(C2)".
        return text.replace(schemaName + ".", "");
    }

    public String getEnforced() throws SQLException {
        Map<String, String> map = ConsUtil.getProp(this, schemaName);
        return map.get("ENFORCED");
    }

    @Override
    public List<String> getColumnNameList() throws SQLException {
        return ConsUtil.getColumnNameList(this, schemaName);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        String sql = "SELECT * FROM SYSCAT.CHECKS  C " +
                "INNER JOIN SYSCAT.TABCONST T " +
                "ON C.TABNAME=T.TABNAME AND C.TABSCHEMA=T.TABSCHEMA " +
                "AND C.CONSTNAME=T.CONSTNAME " +
                "WHERE T.TYPE='K' AND C.TABSCHEMA='%s' AND C.TABNAME='%s' AND C.CONSTNAME='%s'";
        // Logs the statement with the same escaped values that the query gets.
        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));

        return SqlQueryUtil.selectOneStrMap(conn, sql,
                StringUtil.sqlQuotTrans(schemaName),
                StringUtil.sqlQuotTrans(tableName),
                StringUtil.sqlQuotTrans(objName)
                );
    }

    @Override
    public String getCreateSql() throws SQLException {
        // Type K marks a check constraint, matching T.TYPE='K' in the catalog queries.
        return ConsUtil.getConsCreateSql(this, schemaName,
                getColumnNameList(), ConsTypeEnum.K
        );
    }

    @Override
    public void drop() throws SQLException {
        ConsUtil.dropCons(this, schemaName);
    }

    @Override
    public boolean exist() throws SQLException {
        return ConsUtil.consExist(this, schemaName);
    }

    public Map<String, String> getMgProp() throws SQLException {
        // Narrower than getProp: it returns only the owner, the enforcement flag, the remarks and
        // the check text, for the map view.
        String sql = "SELECT T.OWNER, T.ENFORCED, T.REMARKS, C.TEXT " +
                "FROM SYSCAT.CHECKS  C " +
                "INNER JOIN SYSCAT.TABCONST T " +
                "ON C.TABNAME=T.TABNAME AND C.TABSCHEMA=T.TABSCHEMA " +
                "AND C.CONSTNAME=T.CONSTNAME " +
                "WHERE T.TYPE='K' AND C.TABSCHEMA='%s' AND C.TABNAME='%s' AND C.CONSTNAME='%s'";
        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));

        return SqlQueryUtil.selectOneStrMap(conn, sql,
                StringUtil.sqlQuotTrans(schemaName),
                StringUtil.sqlQuotTrans(tableName),
                StringUtil.sqlQuotTrans(objName)
        );
    }

}
