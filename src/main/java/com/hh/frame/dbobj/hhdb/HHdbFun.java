/*
 * Represents one stored function addressed by its oid, which the constructor passes to the base
 * class as the object name, so every catalog query filters on p.oid. getProp, getOwner,
 * getComment, exist and funName each read one row from the prefixed proc catalog. funName builds
 * the quoted name followed by its argument list. drop and getCreateSql use it to form the function
 * signature, and getCreateSql writes the CREATE OR REPLACE, ALTER OWNER and optional COMMENT
 * statements from the labelled columns of getProp. Every public method logs its name and the
 * fields first.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * hhdb 函数
 */
public class HHdbFun extends AbsDbObj {

    protected String schemaName;//模式名称
    /**
     * The function oid, also stored as objName; this field is read only by the debug log.
     */
    private String funId;//函数id
    public String prefix = "hh";

    public HHdbFun(Connection conn, String schemaName, String funId,
           boolean isCaseSensitive, String prefix){
        super(conn, funId, isCaseSensitive,false);
        this.schemaName = getProperCase(schemaName);
        this.prefix = prefix;
        this.funId = funId;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    private void LMdebug(){
        String str = new StringBuilder()
                .append("调用类").append(HHdbFun.class.getName()).append("的")
                .append(new Exception().getStackTrace()[1].getMethodName()).append("方法")
                .append("\n")
                .append("属性值：")
                .append("schemaName:").append(schemaName).append(",")
                .append("funId:").append(funId).append(",")
                .append("prefix:").append(prefix).toString();
        LM.debug(LM.Model.DB_OBJ.name(), str);
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        LMdebug();
        // The aliases become map keys that getCreateSql reads by name; the argument list and
        // result type come from catalog functions applied to the oid, and the left join keeps the
        // row when no language matches.
        String sql = "select " +
                "p.oid " +
                ",p.proname 函数名称," + prefix + "_get_userbyid(p.proowner) 所有者, " +
                "" + prefix + "_catalog." + prefix + "_get_function_arguments(p.oid) 参数列表 ," +
                "p.prosrc 函数主体,lng.lanname 语言, " +
                " " + prefix + "_catalog." + prefix + "_get_function_result(p.oid) 返回值类型 ," +
                "obj_description(p.oid,'" + prefix + "_proc') 注释 " +
                "  from " +prefix + "_proc  p  " +
                " left join " + prefix + "_language lng on lng.oid=p.prolang where p.oid='%s'";
        // Unlike getOwner and getComment, the map is returned as it is, with no fallback for a
        // missing row.
        return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
    }

    /**
     * 函数所有者
     * @return
     * @throws SQLException
     */
    public String getOwner() throws SQLException {
        LMdebug();
        String sql = "select " + prefix + "_get_userbyid(p.proowner) as usename  from " + prefix+ "_proc p where  p.oid='%s' ";
        Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
        // The empty string means no function has this oid.
        if(map!=null && map.size()>0){
            return map.get("usename");
        } else {
            return "";
        }
    }

    /**
     * 函数描述
     * @return
     * @throws SQLException
     */
    public String getComment() throws SQLException {
        LMdebug();
        String sql = "select obj_description(oid,'"+prefix+"_proc') as comment from " + prefix + "_proc c  where oid='%s' ";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
        if(map!=null && map.size()>0) {
            return map.get("comment");
        }else {
            return "";
        }
    }



    @Override
    public void drop() throws SQLException {
        LMdebug();
        // funName returns the quoted name with its argument list, so the statement targets exactly
        // one overload; cascade also drops the objects that depend on it.
        String proname = funName();
        String sql = "DROP function %s.%s cascade";
        // 模式名内的双引号需转义
        SqlExeUtil.executeUpdate(conn, sql,  "\""+String.valueOf(schemaName).replace("\"", "\"\"")+"\"",proname);
    }

    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        //函数属性
        Map<String, String> prop = getProp();
        //封装sql
        StringBuffer sb=new StringBuffer();
        // funName runs its catalog query on every call, so building this script queries it three
        // or four times.
        sb.append(String.format("-- DROP FUNCTION %s;\n\n",funName()));

        sb.append(String.format("CREATE OR REPLACE FUNCTION %s.%s",
                "\""+schemaName+"\"", funName()));
        // The return type, body and language come from the labelled columns of getProp; the body
        // sits between $BODY$ markers, and VOLATILE is always written.
        sb.append(" RETURNS " + prop.get("返回值类型"));
        sb.append(" AS $BODY$\n");
        sb.append(prop.get("函数主体") + "\n");
        sb.append("$BODY$ LANGUAGE "+prop.get("语言")+" VOLATILE;\n\n");

        sb.append(String.format("ALTER FUNCTION %s.%s OWNER TO %s;\n",
                "\""+schemaName+"\"", funName(),prop.get("所有者")));
        // The COMMENT statement is added only when the comment column is non-null and non-empty,
        // and its text passes through sqlQuotTrans before quoting.
        if(prop.get("注释") !=null && !prop.get("注释").equals("")){
            sb.append(String.format("COMMENT ON FUNCTION %s.%s IS '%s'",
                    "\""+schemaName+"\"", funName(),StringUtil.sqlQuotTrans(prop.get("注释"))));
        }

        return sb.toString();
    }

    @Override
    public boolean exist() throws SQLException {
        LMdebug();
        String sql = "select p.proname from " + prefix + "_proc p where p.oid='%s'";
        return SqlQueryUtil.existData(conn, sql, StringUtil.sqlQuotTrans(objName));
    }


    /**
     * 函数名称
     * @return
     * @throws SQLException
     */
    protected String funName() throws SQLException {
        LMdebug();
        String sql = "select p.proname, " + prefix + "_catalog." + prefix + "_get_function_arguments(p.oid)" +
                " AS arguments from " + prefix + "_proc p where p.oid='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName));
        // The name goes through ConsUtil.quoteIdent and is followed by the argument list in
        // parentheses, for example the name plus (a integer, b text); a function without arguments
        // gets an empty pair of parentheses.
        String arguments = map.get("arguments");
        String proname = map.get("proname");
        return ConsUtil.quoteIdent(proname) + "(" + arguments  +")";
    }
}
