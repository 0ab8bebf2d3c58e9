/*
 * Wraps one DB2 column, named by schema, table and column, and reads it from SYSCAT.COLUMNS.
 * getProp fetches the column's catalog row; isNull and getBean build on that row, and getCreateSql
 * builds on getBean. getComment and exist query the same view on their own, getConsNameSet reads
 * SYSCAT.KEYCOLUSE, and drop issues ALTER TABLE with quoted identifiers.
 */
package com.hh.frame.dbobj.db2;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsColumn;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.util.DbObjUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DB2Column extends AbsColumn {

    private String schemaName;

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public DB2Column(Connection conn, String schemaName, String tableName, String columnName,
                     boolean isCaseSensitive) {
        // Passes true, so names fold to upper case unless case-sensitive.
        super(conn, tableName, columnName, isCaseSensitive, true);
        this.schemaName = getProperCase(schemaName);
    }

    @Override
    public List<Map<String, String>> getAllProp() throws SQLException {
        // Returns one map per column of the whole table, not just this column.
        String sql = "SELECT * FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s'";

        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));

        return SqlQueryUtil.selectStrMapList(conn, sql,
                StringUtil.sqlQuotTrans(schemaName),
                StringUtil.sqlQuotTrans(tableName),
                StringUtil.sqlQuotTrans(objName)
                );
    }

    @Override
    public String getComment(String colName) throws SQLException {
        // Looks up the column named by the argument, not this object's own name.
        String sql = "SELECT REMARKS FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s' AND COLNAME='%s'";

        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(colName));

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
                StringUtil.sqlQuotTrans(tableName),
                StringUtil.sqlQuotTrans(colName)
                );

        return map.get("REMARKS");
    }

    @Override
    public boolean isNull() throws SQLException {
        // Runs a full catalog query on each call.
        Map<String, String> map = getProp();
        String flag = map.get("NULLS");
        // Only "Y" counts as nullable; "N" or a missing value gives false.
        if ("Y".equals(flag)) {
            return true;
        }
        return false;
    }

    @Override
    public ColDefineBean getBean() throws SQLException {
        Map<String, String> map = getProp();
        ColDefineBean colDefineBean = new ColDefineBean();
        // COLNAME and TYPENAME come straight from the catalog row, in the case DB2 stored them.
        colDefineBean.setName(map.get("COLNAME"));
        colDefineBean.setType(map.get("TYPENAME"));
        String len = map.get("LENGTH");
        String scale = map.get("SCALE");
        // LENGTH must be present, or this throws NullPointerException. Length "0" and types other
        // than character (CODEPAGE not 0) and DECIMAL give no size suffix, so INTEGER gives "".
        // Examples: LENGTH 10 with SCALE 2 gives "(10,2)", and LENGTH 50 with SCALE 0 gives "(50)".
        if (len.equals("0") || "0".equals(map.get("CODEPAGE")) && !"DECIMAL".equals(map.get("TYPENAME"))) {
            colDefineBean.setDefine("");
        } else if (scale.equals("0")) {
            colDefineBean.setDefine(String.format("(%s)", len));
        } else {
            colDefineBean.setDefine(String.format("(%s,%s)", len, scale));
        }

        // DEFAULT is the catalog's default text, which getCreateSql uses as it is.
        colDefineBean.setDefValue(map.get("DEFAULT"));
        // A second catalog query, which reads REMARKS for this column.
        colDefineBean.setComment(getComment(objName));
        // Keeps the raw NULLS flag so getCreateSql can add not null.
        colDefineBean.addProp("isNull", map.get("NULLS"));

        return colDefineBean;
    }

    @Override
    public Set<String> getConsNameSet() throws SQLException {
        // Key constraints (primary, unique, foreign) whose columns include this column.
        String sql = "SELECT CONSTNAME FROM SYSCAT.KEYCOLUSE WHERE TABSCHEMA=? AND TABNAME=? AND COLNAME=?";

        debug(sql, schemaName, tableName, objName);

        Set<String> set = new LinkedHashSet<String>();
        // LinkedHashSet drops duplicate names and keeps catalog order.
        for (Map<String, String> map : DbObjUtil.selectStrMapList(conn, sql, schemaName, tableName, objName)) {
            set.add(map.get("CONSTNAME"));
        }
        return set;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Values come back as strings keyed by catalog column name, which getBean and isNull read.
        String sql = "SELECT * FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s' AND COLNAME='%s'";

        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));

        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(schemaName),
                StringUtil.sqlQuotTrans(tableName),
                StringUtil.sqlQuotTrans(objName)
                );
    }

    @Override
    public String getCreateSql() throws SQLException {
        // The column clause, e.g. "NAME" VARCHAR(20) default 'x' not null.
        ColDefineBean bean = getBean();
        // The name is quoted with inner quotes doubled, and the size suffix follows the type with
        // no space, e.g. DECIMAL(10,2).
        StringBuffer sb = new StringBuffer(String.format("\"%s\" %s%s", identQuotTrans(bean.getName()),
                bean.getType(), bean.getDefine()));
        // A blank default adds nothing.
        if (StringUtils.isNotBlank(bean.getDefValue())) {
            sb.append(" default ").append(bean.getDefValue());
        }
        // Only an explicit "N" adds not null.
        if ("N".equals(bean.getProp("isNull"))) {
            sb.append(" not null");
        }
        return sb.toString();
    }

    @Override
    public void drop() throws SQLException {
        // Identifiers go in double quotes, so they are used exactly as folded at construction.
        String sql = "ALTER TABLE \"%s\".\"%s\" DROP COLUMN \"%s\"";

        debug(sql, identQuotTrans(schemaName), identQuotTrans(tableName), identQuotTrans(objName));

        SqlExeUtil.executeUpdate(conn, sql, identQuotTrans(schemaName), identQuotTrans(tableName),
                identQuotTrans(objName));
    }

    /**
     * 转义双引号标识符中的双引号
     */
    private static String identQuotTrans(String name) {
        // Doubling keeps a quote as part of the name: a"b becomes a""b inside the quotes.
        return name == null ? null : name.replace("\"", "\"\"");
    }

    @Override
    public boolean exist() throws SQLException {
        // True when the catalog has a row for this schema, table and column.
        String sql = "SELECT COLNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s' AND COLNAME='%s'";
        debug(sql, StringUtil.sqlQuotTrans(schemaName), StringUtil.sqlQuotTrans(tableName), StringUtil.sqlQuotTrans(objName));

        return SqlQueryUtil.existData(conn, sql, StringUtil.sqlQuotTrans(schemaName),
                StringUtil.sqlQuotTrans(tableName),
                StringUtil.sqlQuotTrans(objName)
                );
    }


}
