/*
 * Extends HHdbSeq to produce creation DDL. The statement is built from the SeqBean that the
 * inherited getSeqBean returns. A COMMENT ON SEQUENCE statement follows only when the sequence has
 * a non-empty comment.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.dbobj.bean.SeqBean;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class HHdbMgSeq extends HHdbSeq
{
    public HHdbMgSeq(Connection conn, String schemaName, String seqName, boolean isCaseSensitive,String prefix)
    {
        super(conn, schemaName, seqName, isCaseSensitive,prefix);
    }

    private void LMdebug() {
        String str =   "调用类" + HHdbMgSeq.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName()
                + "方法" + "\n"+ "属性值：" + "schemaName:" + this.schemaName+","+ "objName:" + this.objName+","+ "prefix:" + this.prefix;
        LM.debug(LM.Model.DB_OBJ.name(),str);
    }

    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        SeqBean seqBean = this.getSeqBean(); //获取序列各属性值的类

        StringBuffer sb = new StringBuffer();
        // The sequence name is wrapped in double quotes and is not qualified by schema.
        sb.append(String.format("CREATE SEQUENCE %s\n", "\""+this.objName+"\""));
        sb.append(String.format(" INCREMENT %s\n", seqBean.getIncrement()));
        sb.append(String.format(" MINVALUE %s\n", seqBean.getMin()));
        sb.append(String.format(" MAXVALUE %s\n", seqBean.getMax()));
        sb.append(String.format(" START %s\n", seqBean.getStart()));
        // CYCLE goes on its own line before the semicolon, and only when isCycle is true. With
        // cache 1 and cycling on, this line gives " CACHE 1\n CYCLE;".
        sb.append(String.format(" CACHE %s%s;\n\n", seqBean.getCache(), seqBean.isCycle() ? "\n CYCLE" : ""));

        String comment = this.getComment();
        // A null or empty comment produces no COMMENT statement.
        if (!(comment == null) && !"".equals(comment)){
            sb.append(String.format(" COMMENT ON SEQUENCE %s  \n" + "IS '%s';\n",  "\""+this.objName+"\"",StringUtil.sqlQuotTrans(comment)));
        }

        return sb.toString();
    }
}
