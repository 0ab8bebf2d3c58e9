/*
 * Wraps one sequence in a schema. Its settings are read by selecting straight from the sequence
 * relation, turned into a SeqBean, and rebuilt into CREATE SEQUENCE DDL. Catalog lookups for the
 * oid, owner, comment, existence and owning column go through the prefix + "_class", "_namespace"
 * and "_depend" tables, with the schema matched by the oid from GetOidUtil. One getCreateSql call
 * runs the chain getSeqBean → getProp → getOid, plus getOwner and getComment, so it issues several
 * queries. getSeqTnameandCname relies on getTabidandColposition to find the table column the
 * sequence belongs to.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsSeq;
import com.hh.frame.dbobj.bean.SeqBean;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * <p>Title: HHdbSeq</p>
 * <p>Description: 序列实现类</p>
 */
public class HHdbSeq extends AbsSeq {
    /**
     * Set through getProperCase in the constructor; the setter stores later values unchanged.
     */
    protected String schemaName;

    public String prefix = "hh";

    private String seqName;

    public HHdbSeq(Connection conn, String schemaName, String seqName, boolean isCaseSensitive, String prefix) {
        super(conn, seqName, isCaseSensitive, false);
        this.schemaName = getProperCase(schemaName);
        this.prefix = prefix;
        // Kept only for the debug log; the queries use the inherited objName.
        this.seqName = seqName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    private void LMdebug() {
        StringBuilder msg = new StringBuilder();
        // Frame 1 of the stack trace is the direct caller, so every public method must call this
        // helper itself for the logged name to be right.
        msg.append("调用类").append(HHdbSeq.class.getName()).append("的").append(new Exception().getStackTrace()[1].getMethodName()).append("方法").append("\n");
        msg.append("属性值：schemaName:").append(this.schemaName).append(",").append("seqName:").append(this.seqName).append(",").append("prefix:").append(this.prefix);
        LM.debug(LM.Model.DB_OBJ.name(), msg.toString());
    }

    /**
     * Doubles embedded double quotes so a name fits inside a quoted identifier; null passes
     * through as null.
     */
    private static String escapeIdent(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /**
     * 获取序列信息对象
     *
     * @return SeqBean
     * @throws SQLException
     */
    @Override
    public SeqBean getSeqBean() throws SQLException {
        LMdebug();
        // The numeric fields are parsed from the strings in getProp, so each one must hold a
        // numeric text; increment and cache are parsed as int, so values beyond the int range
        // throw NumberFormatException.
        SeqBean bean = new SeqBean();
        Map<String, String> prop = getProp();
        bean.setName(prop.get("序列名称"));
        bean.setMin(Long.parseLong(prop.get("最小值")));
        bean.setMax(Long.parseLong(prop.get("最大值")));
        bean.setPresentValue(Long.parseLong(prop.get("现值")));
        bean.setStart(Long.parseLong(prop.get("初始值")));
        bean.setIncrement(Integer.parseInt(prop.get("增长值")));
        bean.setCache(Integer.parseInt(prop.get("缓存值")));
        // The boolean can arrive as "t" or "true" depending on how it is rendered as text; any
        // other value leaves cycle false.
        String iscyled = prop.get("是否循环");
        bean.setCycle(false);
        if (iscyled.equals("t") || iscyled.equals("true")) {
            bean.setCycle(true);
        }

        return bean;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        LMdebug();
        // Reads the sequence relation itself as "schema"."name"; the aliases become the map keys
        // that getSeqBean looks up, and the catalog oid is added under 序列id.
        String sql = "select sequence_name 序列名称,start_value 初始值,increment_by 增长值,max_value 最大值,min_value 最小值,last_value 现值,cache_value 缓存值,is_cycled 是否循环 from  \"%s\".\"%s\"";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { escapeIdent(this.schemaName), escapeIdent(objName) });
        map.put("序列id", getOid());
        return map;
    }

    public String getComment() throws SQLException {
        LMdebug();
        // Returns "" both when the schema oid cannot be resolved and when no matching relation row
        // exists.
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, this.isCaseSensitive, prefix);

        if (schemaOid != null) {
            String sql = "select obj_description(oid,'" + prefix + "_class') as comment from " + prefix + "_class c  where relname='%s'and relnamespace='%s'";
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName), schemaOid });
            if (map == null || map.size() <= 0)
                return "";
            return map.get("comment");
        }
        return "";

    }

    /**
     * @return String
     * @throws SQLException
     * @Title getOwner
     * @Description 获取序列所有者
     * @return String 返回类型
     */
    public String getOwner() throws SQLException {
        LMdebug();
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, this.isCaseSensitive, prefix);
        // prefix + "_get_userbyid" turns the relowner id into a user name; "" is returned when no
        // row matches.
        String sql = "select  " + prefix + "_get_userbyid(relowner) as usename from " + prefix + "_class   where relname='%s' and relnamespace='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName), schemaOid });
        if (map != null && map.size() > 0) {
            return map.get("usename");
        } else {
            return "";
        }

    }

    /**
     * @return String
     * @throws SQLException
     * @Title getOid
     * @Description 获取序列的oid
     * @return String 返回类型
     */
    public String getOid() throws SQLException {
        LMdebug();
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, this.isCaseSensitive, prefix);
        // Unlike exist, this lookup does not filter on relkind, so any relation with the same name
        // in the schema matches; null means none was found.
        String sql = "select oid from " + prefix + "_class where relname='%s' and relnamespace='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName), schemaOid });
        if (map != null && map.size() > 0) {
            return map.get("oid");
        }
        return null;
    }

    @Override
    public void drop() throws SQLException {
        LMdebug();
        // Each identifier is escaped and then wrapped in quotes; CASCADE also drops dependent
        // objects.
        String sql = "DROP SEQUENCE %s.%s cascade;  ";
        SqlExeUtil.executeUpdate(conn, sql, new Object[] { "\"" + escapeIdent(schemaName) + "\"", "\"" + escapeIdent(objName) + "\"" });

    }

    @Override
    public boolean exist() throws SQLException {
        LMdebug();
        String schemaOid = GetOidUtil.getSchemaOid(conn, schemaName, this.isCaseSensitive, prefix);
        // relkind 'S' limits the match to sequences, so a table or view with the same name does
        // not count.
        String sql = " select relname from " + prefix + "_class where relnamespace='%s' and relname='%s' and relkind = 'S'";
        return SqlQueryUtil.existData(conn, sql, new Object[] { schemaOid, StringUtil.sqlQuotTrans(objName) });
    }

    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        // The settings come from getSeqBean; identifiers are wrapped in quotes but not escaped,
        // and the owner is written unquoted.
        SeqBean seqBean = getSeqBean();
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("-- DROP SEQUENCE %s;\n\n", objName));
        sb.append(String.format("CREATE SEQUENCE %s.%s\n", "\"" + schemaName + "\"", "\"" + objName + "\""));
        sb.append(String.format(" INCREMENT %s\n", seqBean.getIncrement()));
        sb.append(String.format(" MINVALUE %s\n", seqBean.getMin()));
        sb.append(String.format(" MAXVALUE %s\n", seqBean.getMax()));
        sb.append(String.format(" START %s\n", seqBean.getStart()));
        // CYCLE is appended before the semicolon; for example, cache 1 with cycling on produces "
        // CACHE 1\n CYCLE;".
        sb.append(String.format(" CACHE %s%s;\n\n", seqBean.getCache(), seqBean.isCycle() ? "\n CYCLE" : ""));
        sb.append(String.format(" ALTER TABLE %s.%s \n OWNER TO  %s;\n\n", "\"" + schemaName + "\"", "\"" + objName + "\"", getOwner()));
        String comment = getComment();
        if (comment != null && !"".equals(comment)) {
            sb.append(String.format(" COMMENT ON SEQUENCE %s.%s  \nIS '%s';\n", "\"" + schemaName + "\"", "\"" + objName + "\"", StringUtil.sqlQuotTrans(comment)));
        }
        return sb.toString();
    }

    public Map<String, String> getSeqTnameandCname() throws SQLException {
        LMdebug();
        // refobjid is the owning table's oid and refobjsubid its column number; for example, a
        // sequence owned by column 2 of table t yields ordinal_position '2', and the query returns
        // that column's name and "t".
        Map<String, String> map = getTabidandColposition();
        String refobjid = map.get("refobjid");
        String refobjsubid = map.get("refobjsubid");
        String sql = "select b.column_name,b.table_name from " + prefix + "_class a join information_schema.columns b on(a.relname=b.table_name and b.table_schema=(select nspname from " + prefix + "_namespace where oid=a.relnamespace)) where a.oid='%s' and b.ordinal_position='%s' ";
        Map<String, String> tabColMap = new HashMap<String, String>();
        // An empty map is returned when no column dependency was found.
        if (refobjid != null && refobjsubid != null) {
            tabColMap = SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { refobjid, refobjsubid });
        }
        return tabColMap;

    }

    /**
     * @return Map<String,String>
     * @throws SQLException
     * @Title getTabidandColposition
     * @Description 获取序列依赖的表oid和列号
     * @return Map<String,String> 返回类型
     */
    private Map<String, String> getTabidandColposition() throws SQLException {
        LMdebug();
        String oid = getOid();
        // refobjsubid > 0 keeps only dependencies on a specific column and skips rows that
        // reference a whole object, whose subid is 0.
        String sql = "select refobjid,refobjsubid from " + prefix + "_depend where objid='%s' and refobjsubid>0 ";
        return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { oid });
    }

    @Override
    public String toCreateSql() throws SQLException {
        // Produces the same DDL text as getCreateSql.
        LMdebug();
        return getCreateSql();
    }

}
