/*
 * Reads and manages one database in a catalog whose table and function names begin with a
 * configurable prefix; for example, the prefix hh makes the queries read hh_database, hh_namespace
 * and hh_get_userbyid. Each public method first logs its own name and the fields through LMdebug,
 * then builds SQL and runs it through SqlQueryUtil or SqlExeUtil on the inherited connection.
 * Lookups pass the database name through StringUtil.sqlQuotTrans and place it inside a
 * single-quoted literal, while DDL statements wrap it with quoteIdent. getCreateSql assembles a
 * CREATE DATABASE script from getProp, getOwner and getComment, so one call issues several
 * queries.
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
 * hhdb 数据库
 */
public class HHdbDatabase extends AbsDbObj {

    /**
     * Prepended, with an underscore, to each catalog table and function name in the queries; the
     * constructor replaces the default with its argument.
     */
    public String prefix = "hh";
    private String dbName;
    public HHdbDatabase(Connection conn, String dbName, boolean isCaseSensitive, String prefix) {
        super(conn, dbName, isCaseSensitive, false);
        this.dbName = dbName;
        this.prefix = prefix;
    }

    private void LMdebug(){
        // Frame 1 of a fresh stack trace is the method that called LMdebug, so the log line names
        // the public operation in progress.
        String str = new StringBuilder()
                .append("调用类").append(HHdbDatabase.class.getName()).append("的")
                .append(new Exception().getStackTrace()[1].getMethodName()).append("方法")
                .append("\n")
                .append("属性值：")
                .append("dbName:").append(dbName).append(",")
                .append("prefix:").append(prefix).toString();
        LM.debug(LM.Model.DB_OBJ.name(), str);
    }

    /**
     * 双引号包裹标识符，内部双引号转义
     */
    private static String quoteIdent(String ident) {
        // String.valueOf turns null into the text null instead of throwing, and each inner double
        // quote is doubled, so a"b becomes "a""b".
        return "\"" + String.valueOf(ident).replace("\"", "\"\"") + "\"";
    }

    public Set<String> getSchemaNameSet() throws SQLException {
        LMdebug();
        // Excludes information_schema, the prefixed catalog and toast schemas, and temporary
        // schemas matched with escaped underscores in LIKE patterns, then orders the names.
        String sql = new StringBuilder().append("select nspname from ").append(prefix).append("_namespace  ")
                .append(" where nspname NOT IN('information_schema', '").append(prefix).append("_catalog','")
                .append(prefix).append("_toast')")
                .append(" AND nspname NOT LIKE E'").append(prefix)
                .append("\\_temp\\_%'AND nspname NOT LIKE E'").append(prefix)
                .append("\\_toast_temp\\_%'")
                .append(" ORDER BY nspname").toString();
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql));
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        LMdebug();
        // The column aliases become the map keys, and getCreateSql reads them by these exact
        // labels, so renaming one here breaks the generated script; the left join keeps the row
        // when the tablespace lookup finds nothing.
        String sql =    "select dat.datname 数据库名称,dat.oid 数据库id," +
                "" + prefix + "_get_userbyid(dat.datdba) 所有者," +
                "" + prefix + "_encoding_to_char(dat.encoding)字符编码," +
                "dat.datcollate 字符排序,dat.datctype 字符分类, " +
                "dat.datconnlimit 连接数限制 ,t.spcname as 所属表空间  " +
                "from " + prefix + "_database dat " +
                "left join " + prefix + "_tablespace t on dat.dattablespace=t.oid where dat.datname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, name);
        // The comment comes from a separate query and is stored under its own key, so the map
        // holds one more entry than the select returns.
        map.put("注释",getComment());
        return map;
    }

    public  String getComment() throws SQLException {
        LMdebug();
        // The left outer join, limited to descriptions whose classoid is the database catalog,
        // still yields a row with a null comment when the database has no description.
        String sql = "select descr.description as comment from " + prefix +
                "_database dat " +
                "LEFT OUTER JOIN " + prefix + "_shdescription descr on (dat.oid=descr.objoid  " +
                "and descr.classoid='" + prefix + "_database'::regclass) where dat.datname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, name);
        // A missing database row gives the empty string, but an existing database without a
        // description gives null, so callers check both.
        if(map!=null && map.size()>0) {
            return map.get("comment");
        }else {
            return "";
        }
    }

    /**
     * 获取所有者
     * @return
     * @throws SQLException
     */
    public String getOwner() throws SQLException {
        LMdebug();
        String sql = "select usename  from " + prefix + "_database left join " + prefix +
                "_user on datdba=usesysid where datname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn, sql, name);
        // The empty string means no database row matched; the left join yields null when the owner
        // id has no user row.
        if(map!=null && map.size()>0){
            return map.get("usename");
        } else {
            return "";
        }
    }

    /**
     * 获取数据库占用磁盘大小（字节）
     * @return
     * @throws SQLException
     */
    public long getBytes() throws SQLException {
        LMdebug();
        String sql = "select " + prefix + "_database_size(" + prefix + "_database.datname) AS size from "
                +  prefix + "_database where datname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql, name);
        return  (Long)map.get("size");
    }

    /**
     * 取消共有数据库连接权
     * @throws SQLException
     */
    public void rmPublic() throws SQLException {
        LMdebug();
        String formatSql = "revoke all on DATABASE  %s from public ";
        // The name is quoted as an identifier rather than as a literal because it is placed
        // directly into DDL.
        SqlExeUtil.executeUpdate(conn, formatSql, quoteIdent(objName));
    }

    /**
     * 判断数据库public用户是否有连接权
     * @return
     * @throws SQLException
     */
    public boolean isPublic() throws SQLException {
        LMdebug();
        String sql = "select has_database_privilege('public', '%s','CONNECT') as ispublic";
        String name = StringUtil.sqlQuotTrans(objName);
        Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn, sql, name);
        // The privilege result is read as a string; both the short form t and the word true count
        // as granted, and any other value returns false.
        if(map.get("ispublic").equals("t") || map.get("ispublic").equals("true")){
            return true;
        } else {
            return false;
        }
    }

    public void create(String owner) throws SQLException {
        LMdebug();
        String formatSql = "create database %s OWNER %s; ";
        // Both the new database name and the owner go through quoteIdent, so mixed-case names and
        // names containing quotes are kept as written.
        SqlExeUtil.executeUpdate(conn, formatSql, quoteIdent(objName), quoteIdent(owner));
    }

    @Override
    public boolean exist() throws SQLException {
        LMdebug();
        String sql = "select datname from " + prefix + "_database where datname='%s'";
        String name = StringUtil.sqlQuotTrans(objName);
        return SqlQueryUtil.existData(conn, sql, name);
    }

    @Override
    public void drop() throws SQLException {
        LMdebug();
        // if exists lets the drop succeed without an error when the database is already gone.
        String formatSql = "drop database if exists  %s  ";
        SqlExeUtil.executeUpdate(conn, formatSql, quoteIdent(objName));
    }

    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        // The keys read below must match the aliases in the select of getProp.
        Map<String, String> valueMap = getProp();
        String spcname = valueMap.get("所属表空间");
        String datcollate = valueMap.get("字符排序");
        String datctype = valueMap.get("字符分类");
        String datconnlimit = valueMap.get("连接数限制").toString();
        StringBuffer sb = new StringBuffer();
        sb.append("-- DROP DATABASE "+ quoteIdent(objName) + "\n");
        sb.append("\n");
        sb.append("CREATE DATABASE " + quoteIdent(objName) + "\n");
        // The owner comes from a separate getOwner query rather than from the owner column of
        // getProp, and it is written unquoted.
        sb.append("\t WITH OWNER = "+ getOwner()+"\n");
        sb.append("\t\t ENCODING = '" + valueMap.get("字符编码") + "'\n");
        sb.append("\t\t TABLESPACE = " + spcname + "\n");
        sb.append("\t\t LC_COLLATE = '" + datcollate+"'\n");
        sb.append("\t\t LC_CTYPE = '" + datctype+"'\n");
        sb.append("\t\t CONNECTION LIMIT = " + datconnlimit + ";\n" );
        String comment = this.getComment();
        // The COMMENT statement is added only for a non-empty description, and the text passes
        // through sqlQuotTrans before it goes inside single quotes.
        if(comment!=null && !comment.equals("")){
            sb.append("\n");
            sb.append("\n");
            sb.append("COMMENT ON DATABASE "+quoteIdent(objName));
            sb.append(" IS '"+StringUtil.sqlQuotTrans(comment)+"'");
        }
        return sb.toString();
    }

}
