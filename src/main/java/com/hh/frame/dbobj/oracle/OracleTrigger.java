/*
 * Reads and manages one Oracle trigger of the connected user through the user_objects and
 * user_triggers views. getCreateSql rebuilds a create or replace statement from the trigger's
 * DESCRIPTION and TRIGGER_BODY columns and removes a leading quoted owner, so the text does not
 * name a schema. drop and exist act on the same name, quoted as an identifier or escaped as a
 * literal.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleTrigger extends AbsDbObj {
    public OracleTrigger(Connection conn, String objName, boolean isCaseSensitive) {
        super(conn, objName, isCaseSensitive, true);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Only the STATUS column of the trigger's user_objects row is returned.
        String sql = "select status from user_objects where object_type='TRIGGER' and object_name = '%s'";
        debug(sql, objName);
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
    }

    /**
     * 获取Trigger创建语句
     * @throws SQLException
     * @return Trigger创建语句
     */
    @Override
    public String getCreateSql() throws SQLException {
        String sql = "select description,trigger_body from user_triggers where trigger_name='%s' ";
        debug(sql, objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
        // An empty map means no trigger has that name, and null is returned instead of a
        // statement.
        if (map.isEmpty()) {
            return null;
        }
        String description = map.get("DESCRIPTION");
        String triggerBody = map.get("TRIGGER_BODY");
        //desc="OWNER"."CHECK_USER" BEFORE UPDATE ON STUDENT ...
        //把描述里面的所有者去掉
        Matcher matcher = Pattern.compile("^\"[^\"]*\"\\s*\\.").matcher(description);
        if (matcher.find()) {
            description = description.substring(matcher.group().length());
        }
        StringBuffer content = new StringBuffer();
        // Description and body are joined with nothing between them, so any separator has to come
        // from the stored text.
        content.append("create or replace trigger ").append(description).append(triggerBody);
        return content.toString();
    }

    /**
     * 删除Trigger
     * @throws SQLException
     */
    @Override
    public void drop() throws SQLException {
        String sql = "DROP TRIGGER \"%s\"";
        debug(sql, objName);
        SqlExeUtil.executeUpdate(conn, sql, objName);
    }

    /**
     * 判断Trigger是否存在
     * @throws SQLException
     * @return 存在(true)或者不存在
     */
    @Override
    public boolean exist() throws SQLException {
        String sql = "select * from user_objects where object_type='TRIGGER' and object_name='%s'";
        debug(sql, objName);
        int count = SqlQueryUtil.getCountSql(conn, sql, StringUtil.sqlQuotTrans(objName));
        // Any count above zero counts as existing.
        if (count > 0) {
            return true;
        }
        return false;
    }

}
