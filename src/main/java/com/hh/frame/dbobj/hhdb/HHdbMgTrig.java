/*
 * Extends HHdbTrig for trigger management. getProp finds a non-internal trigger by name within the
 * schema and returns the trigger name, its flags and the owning table. The schema is matched by
 * its namespace oid, which GetOidUtil resolves from the name. getCreateSql does not use that
 * result; it returns the "定义" entry from the superclass's getProp.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * @description 触发器管理
 */
public class HHdbMgTrig extends HHdbTrig
{

    public HHdbMgTrig(Connection conn, String schemaName, String trigName, boolean isCaseSensitive,String prefix)
    {
        super(conn, schemaName, trigName, isCaseSensitive,prefix);
    }

    private void LMdebug() {
        String str =   "调用类" + HHdbMgTrig.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName()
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
        // relnamespace holds a namespace oid, so the schema name must be converted to its oid
        // before the query can match it.
        String schemaOid = GetOidUtil.getSchemaOid(this.conn, this.schemaName, this.isCaseSensitive,this.prefix);

        // The join condition tgisinternal = 'f' leaves out internal triggers, so only triggers
        // defined on tables are found.
        String sql = "select t.tgname, t.tgisinternal, t.tgenabled, c.relname from "+prefix+"_trigger t inner join "+prefix+"_class c on t.tgrelid = c.oid and t.tgisinternal = 'f' where t.tgname='%s' and c.relnamespace = '%s'";

        return SqlQueryUtil.selectOneStrMap(this.conn, sql, new Object[]{StringUtil.sqlQuotTrans(this.objName), schemaOid});
    }

    /**
     * @return 返回整条创建触发器的语句
     * @throws SQLException
     */
    @Override
    public String getCreateSql() throws SQLException
    {
        LM.debug(LM.Model.DB_OBJ.name(),"HHdbMgSeq.getCreateSql()", this.schemaName, this.objName, prefix);

        // Calls super.getProp explicitly, because this class's own getProp returns no "定义" column.
        Map<String, String> map = super.getProp();
        return map.get("定义");

    }
}
