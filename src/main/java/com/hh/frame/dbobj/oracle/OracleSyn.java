/*
 * Reads and manages one Oracle synonym in the connected user's schema by querying the user_objects
 * and user_synonyms views and issuing DDL on the shared connection. Wherever the object name goes
 * into a string literal it is escaped with StringUtil.sqlQuotTrans, and wherever it is an
 * identifier it is wrapped in double quotes, so the stored name must match the case the dictionary
 * holds. getCreateSql rebuilds the DDL from the synonym's dictionary row, while exist and getProp
 * only look the name up.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OracleSyn extends AbsDbObj {
    public OracleSyn(Connection conn, String objName, boolean isCaseSensitive) {
        super(conn, objName, isCaseSensitive, true);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Only the STATUS column is returned, such as VALID or INVALID, not the full user_objects
        // row.
        String sql = "select status from user_objects where object_type='SYNONYM' and object_name='%s'";
        debug(sql, objName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
    }

    /**
     * 获取Synonym创建语句
     * @throws SQLException
     * @return Synonym创建语句
     */
    @Override
    public String getCreateSql() throws SQLException {
        String sql = "select * from user_synonyms where synonym_name='%s'";
        debug(sql, objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
        // A null or empty map, meaning no synonym of that name, leads to the null return below
        // rather than a partial statement.
        if (map != null && map.size() > 0) {
            String tabName = map.get("TABLE_NAME");
            String dbLink = map.get("DB_LINK");
            String tabOwner = map.get("TABLE_OWNER");
            StringBuffer sb = new StringBuffer();
            sb.append("create or replace synonym \"");
            sb.append(objName);
            sb.append("\" for ");
            // A target owned by another user keeps its owner, e.g. SCOTT.EMP.
            if (StringUtils.isNotBlank(tabOwner) && !tabOwner.equals(conn.getMetaData().getUserName())) {
                sb.append(tabOwner).append(".");
            }
            // The target is appended unquoted, followed by @ and the link name when DB_LINK is
            // set; for example, synonym S for EMP owned by the current user through link L gives
            // create or replace synonym "S" for EMP@L.
            sb.append(tabName);
            if (StringUtils.isNotBlank(dbLink)) {
                sb.append("@");
                sb.append(dbLink);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * 删除Synonym
     * @throws SQLException
     */
    @Override
    public void drop() throws SQLException {
        String sql = "drop synonym \"%s\"";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, objName);
    }

    /**
     * 判断Synonym是否存在
     * @throws SQLException
     * @return 存在(true)或者不存在
     */
    @Override
    public boolean exist() throws SQLException {
        String sql = "select * from user_synonyms where synonym_name='%s'";
        debug(sql, objName);
        // Any count above zero counts as existing.
        if (SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(objName)) == 0) {
            return false;
        }
        return true;
    }

}
