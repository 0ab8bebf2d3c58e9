/*
 * Wraps one schema, found in the prefix + "_namespace" catalog by its name objName, and offers
 * lookups of its tables, oid, owner and comment, an existence check, a drop and DDL generation.
 * Each query quotes objName through StringUtil.sqlQuotTrans into a string literal and runs on the
 * shared connection. getProp and getCreateSql build on getComment and getOwner, so each of them
 * issues several queries.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title: HHdbSchema</p>
 * <p>Description: 模式实现类</p>
 */

public class HHdbSchema extends AbsDbObj {
    public String prefix = "hh";

    private String schemaName;

    public HHdbSchema(Connection conn, String schemaName, boolean isCaseSensitive, String prefix) {
        super(conn, schemaName, isCaseSensitive, false);

        this.prefix = prefix;
        // Kept only for the debug log; every query uses the inherited objName instead.
        this.schemaName = schemaName;
    }

    private void LMdebug() {
        StringBuilder msg = new StringBuilder();
        msg.append("调用类").append(HHdbSchema.class.getName()).append("的").append(new Exception().getStackTrace()[1].getMethodName()).append("方法").append("\n");
        msg.append("属性值：schemaName:").append(this.schemaName).append(",").append("prefix:").append(this.prefix);
        LM.debug(LM.Model.DB_OBJ.name(), msg.toString());
    }

    private static String escapeIdent(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * 获取表名
     */
    public Set<String> getTableNameSet() throws SQLException {
        LMdebug();
        // Tables are matched by schema name as text, so this query needs no oid lookup.
        String sql = "select tablename from " + this.prefix + "_tables where schemaname='%s' order by tablename";
        String name = StringUtil.sqlQuotTrans(objName);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[] { name }));
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        LMdebug();
        // The column aliases become the keys of the returned map, so callers read the Chinese
        // labels plus "oid" and "acl"; the comment is then added under "注释".
        String sql = "select oid ,nspname 模式名称," + this.prefix + "_get_userbyid(nspowner) 所有者,nspacl  acl from " + this.prefix + "_namespace where  nspname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { name });
        map.put("注释", getComment());
        return map;

    }

    /**
     * @return String
     * @throws SQLException
     * @Title getOid
     * @Description 获取模式的oid
     * @return String 返回类型
     */
    public String getOid() throws SQLException {
        LMdebug();
        String sql = "SELECT oid  FROM " + this.prefix + "_namespace where nspname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { name });
        // Returns null when no namespace row matches the name.
        if (map != null && map.size() > 0) {
            return map.get("oid");
        }
        return null;
    }

    @Override
    public void drop() throws SQLException {
        LMdebug();
        // Without CASCADE the database applies its default restrict behaviour and refuses to drop
        // a schema that still holds objects.
        String sql = "drop schema %s";
        SqlExeUtil.executeUpdate(this.conn, sql, new Object[] { "\"" + escapeIdent(objName) + "\"" });
    }

    @Override
    public boolean exist() throws SQLException {
        LMdebug();
        String sql = "select nspname from " + prefix + "_namespace where nspname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        return SqlQueryUtil.existData(conn, sql, new Object[] { name });
    }

    /**
     * @return String
     * @throws SQLException
     * @Title getOwner
     * @Description 获取模式所有者
     * @return String 返回类型
     */
    public String getOwner() throws SQLException {
        LMdebug();
        // The left join keeps the schema row even when no user matches nspowner, so the result may
        // be null; "" is returned only when the schema itself is missing.
        String sql = "select usename  from " + prefix + "_namespace left join " + prefix + "_user on nspowner=usesysid where nspname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { name });
        if (map != null && map.size() > 0) {
            return map.get("usename");
        } else {
            return "";
        }
    }

    /**
     * @return String
     * @throws SQLException
     * @Title getComment
     * @Description 获取模式注释
     * @return String 返回类型
     */
    public String getComment() throws SQLException {
        LMdebug();
        // Restricting des.classoid to the namespace catalog keeps descriptions of other kinds of
        // object that share the same oid from being matched.
        String sql = "select description as comment from " + prefix + "_namespace nsp LEFT OUTER JOIN " + prefix + "_description des " + "ON (des.objoid=nsp.oid AND des.classoid='"
                + prefix + "_namespace'::regclass) where nspname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { name });
        if (map != null && map.size() > 0) {
            return map.get("comment");
        } else {
            return "";
        }
    }

    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        // The schema and owner names go into the script unquoted, and getOwner runs twice, once
        // for AUTHORIZATION and once for the GRANT.
        StringBuffer sb = new StringBuffer();
        sb.append("-- DROP SCHEMA " + objName + ";\n");
        sb.append("\n");
        sb.append("CREATE SCHEMA " + objName + "\n");
        sb.append("\tAUTHORIZATION " + getOwner() + ";" + "\n");
        sb.append("\n");
        sb.append("GRANT ALL ON SCHEMA " + objName + " TO " + getOwner() + ";" + "\n");
        sb.append("GRANT ALL ON SCHEMA " + objName + " TO public;" + "\n");
        String comment = getComment();
        // The COMMENT statement is emitted only for a non-null, non-empty comment.
        if (comment != null && !comment.equals("")) {
            sb.append("COMMENT ON SCHEMA " + objName);
            sb.append(" IS '" + StringUtil.sqlQuotTrans(comment) + "';" + "\n");
        }
        return sb.toString();
    }
}
