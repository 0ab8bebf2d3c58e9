/*
 * Extends HHdbFun for function management. Both queries match p.oid against objName, so objName
 * must hold the function's oid rather than its name. getProp returns the name, argument list and
 * owner. getCreateSql rebuilds a complete CREATE OR REPLACE FUNCTION statement from the catalog,
 * then records a display name built from the function's name and argument list.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * @description 函数管理
 */
public class HHdbMgFun extends HHdbFun
{

    public HHdbMgFun(Connection conn, String schemaName, String funId, boolean isCaseSensitive,String prefix)
    {
        super(conn, schemaName, funId, isCaseSensitive,prefix);
    }

    private void LMdebug() {
        String str =   "调用类" + HHdbMgFun.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName()
                + "方法" + "\n"+ "属性值：" + "schemaName:" + this.schemaName+","+ "objName:" + this.objName+","+ "prefix:" + this.prefix;
        LM.debug(LM.Model.DB_OBJ.name(),str);
    }


    /**
     * @return 含函数名称、函数参数、拥有者的Map
     * @throws SQLException
     */
    @Override
    public Map<String, String> getProp() throws SQLException
    {
        LMdebug();
        // Argument text comes from the get_function_arguments function in the prefix_catalog
        // schema. The owner's name is resolved from proowner.
        String sql = "SELECT proname 函数名称,"+(prefix)+"_catalog."+prefix+"_get_function_arguments(p.oid) AS 函数参数, "
                +prefix+"_get_userbyid(p.proowner) 拥有者  "
                +"FROM "+prefix+"_proc p,"+prefix+"_language l  WHERE p.prolang = l.oid AND p.oid ='%s'";

        return SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{ this.objName});
    }

    /**
     * @return 返回整条创建函数的语句。
     * @throws SQLException
     */
    @Override
    public String getCreateSql() throws SQLException
    {
        LMdebug();
        // A single row supplies every part of the statement: name, source body, language, result
        // type and argument list.
        String sql="SELECT proname,p.prosrc, l.lanname,   "+prefix+"_catalog."+prefix+"_get_function_result(p.oid) AS result_type, "+prefix+"_catalog."+prefix+"_get_function_arguments(p.oid) AS arguments FROM "+prefix+"_proc p,"+prefix+"_language l  WHERE p.prolang = l.oid AND p.oid ='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{this.objName});
        String proname = map.get("proname");
        String arguments = map.get("arguments");
        StringBuffer sb = new StringBuffer();
        // Only the function name is quoted; the argument text is inserted exactly as the catalog
        // returns it.
        sb.append(String.format("CREATE OR REPLACE FUNCTION %s(%s)", ConsUtil.quoteIdent(proname), arguments));
        sb.append(" RETURNS " + map.get("result_type"));
        sb.append(" AS $BODY$");
        sb.append(map.get("prosrc"));
        // The body sits between $BODY$ markers unchanged, and VOLATILE is written for every
        // function.
        sb.append("$BODY$ LANGUAGE " + map.get("lanname")+" VOLATILE;");

        // For a function f with arguments "a integer", the name set here is "f(a integer)".
        this.setName(proname + "("+arguments+")");

        return sb.toString();

    }
}
