/*
 * Extends HHdbView for view management. Both methods read prefix_views for the view identified by
 * schema and name. getProp returns the schema and owner under Chinese column aliases. getCreateSql
 * puts the stored definition text after a CREATE VIEW header.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * @description 视图管理
 */
public class HHdbMgView extends HHdbView
{

    /**
     * 构造方法
     *
     * @param conn
     * @param schemaName
     * @param viewName
     * @param isCaseSensitive
     * @param prefix
     */
    public HHdbMgView(Connection conn, String schemaName, String viewName, boolean isCaseSensitive,String prefix)
    {
        super(conn, schemaName, viewName, isCaseSensitive,prefix);
    }

    private void LMdebug() {
        String str =   "调用类" + HHdbMgView.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName()
                + "方法" + "\n"+ "属性值：" + "schemaName:" + this.schemaName+","+ "objName:" + this.objName+","+ "prefix:" + this.prefix;
        LM.debug(LM.Model.DB_OBJ.name(),str);
    }

    /**
     * @return 符合规范的Map
     * @throws SQLException
     */
    @Override
    public Map<String, String> getProp() throws SQLException
    {
        LMdebug();
        String sql = "select schemaname 模式 , viewowner 所有者  from "+prefix+"_views  where schemaname='%s' and  viewname='%s'";

        // The schema and view names are passed through StringUtil.sqlQuotTrans because they are
        // placed inside single quotes in the query.
        return SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(this.objName)});

    }

    @Override
    public String getCreateSql() throws SQLException
    {
        LMdebug();
        String sql = "select definition from "+prefix+"_views where schemaname='%s' and  viewname='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.schemaName), StringUtil.sqlQuotTrans(this.objName)});
        String definition = map.get("definition");

        StringBuffer sb = new StringBuffer();
        // The view name is wrapped in double quotes without its schema. The definition text is
        // appended unchanged, followed by a blank line.
        sb.append(String.format("CREATE VIEW \"%s\" AS \n", objName));
        sb.append(definition   + "\n\n");

        return sb.toString();
    }




}
