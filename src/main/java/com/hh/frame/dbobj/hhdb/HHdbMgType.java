/*
 * Overrides the four DDL generators of HHdbType for composite, enum, range and domain types. Each
 * generator takes catalog rows from the matching inherited get…Rs(typeoid) and concatenates a
 * CREATE statement, using the type name exactly as passed in. The composite and enum generators
 * return an empty string when there are no rows. The range and domain generators build their text
 * from whatever rows come back.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HHdbMgType extends HHdbType {

    public HHdbMgType(Connection conn, String schemaName, String typeName, boolean isCaseSensitive,String prefix) {
        super(conn, schemaName, typeName, isCaseSensitive,prefix);
    }

    private void LMdebug() {
        String str =   "调用类" + HHdbMgType.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName()
                + "方法" + "\n"+ "属性值：" + "schemaName:" + this.schemaName+","+ "objName:" + this.objName+","+ "prefix:" + this.prefix;
        LM.debug(LM.Model.DB_OBJ.name(),str);
    }


    /**
     * @return create type xxx
     * @throws SQLException
     */
    @Override
    protected String getCompositeCode(String typeoid,String name) throws SQLException {
        LMdebug();
        List<Map<String, Object>> rs = getCompositeRs(typeoid);
        String result;
        String atts = "";
        for(Map<String,Object> map : rs){
            // Each attribute becomes a tab-indented line ending in ",\n".
            atts += "\t" + map.get("attname") +"\t"+ map.get("datatype") +",\n";

        }
        result = "";
        if(!atts.equals("")){
            // Removing the last two characters drops the final ",\n". For example, "\ta\tint,\n"
            // becomes "\ta\tint" before the closing ")".
            atts = atts.substring(0,atts.length()-2);
            result +=  "CREATE TYPE "+name+" AS ( \n"+atts+"\n)";
        }
        return result;

    }

    @Override
    protected String getEnumCode(String typeoid,String name) throws SQLException {
        LMdebug();
        List<Map<String, Object>> rs = getEnumRs(typeoid);
        String result="";
        String enums="";
        for(Map<String,Object> map : rs){
            // Each label is passed through StringUtil.sqlQuotTrans and put in single quotes,
            // followed by a comma.
            enums+="'"+StringUtil.sqlQuotTrans((String) map.get("enumlabel"))+"',";
        }
        if(!enums.equals("")){
            // Drops the trailing comma, so 'x','y', becomes 'x','y'.
            enums=enums.substring(0,enums.length()-1);
            result+= "CREATE TYPE "+name+" AS ENUM \n";
            result+= "\t("+enums+")";
        }
        return result;
    }

    @Override
    protected String getRangeCode(String typeoid,String name) throws SQLException {
        LMdebug();
        List<Map<String,Object>> rs = getRangeRs(typeoid);
        //字符串拼装
        StringBuilder content = new StringBuilder();
        // The opening and the closing ")" are written even when there are no rows, giving "create
        // type name as range ()".
        content.append("create type ").append(name).append(" as range (");

        for (Map<String,Object> map:rs) {
            content.append("SUBTYPE=").append(map.get("typname")).append(",");
            content.append("SUBTYPE_OPCLASS = ").append(map.get("opcname"));
            // the catalog gives "-" for a range without a subtype_diff function
            if (!"-".equals(String.valueOf(map.get("rngsubdiff")))) {
                content.append(",SUBTYPE_DIFF = ").append(map.get("rngsubdiff"));
            }
        }
        content.append(")");

        return content.toString();
    }

    @Override
    protected String getDomainCode(String typeoid,String name) throws SQLException {
        LMdebug();

        List<Map<String, Object>> rs = getDomainRs(typeoid);
        String result = "";
        for(Map<String,Object> map : rs){
            // One CREATE DOMAIN is emitted per row, followed by optional DEFAULT, NOT NULL and
            // check lines.
            result += "CREATE DOMAIN "+name+" AS "+map.get("base_type")+"\n";
            if(map.get("typdefault") != null && !"".equals(map.get("typdefault"))){
                result += "\tDEFAULT "+map.get("typdefault")+"\n";
            }
            if((Boolean)map.get("typnotnull")){
                result += "\tNOT NULL\n";
            }
            // The check text is appended as returned, after a tab, with no newline after it.
            if (map.get("check") != null && StringUtils.isNoneBlank(map.get("check") + "")){
                result += "\t"+map.get("check");
            }
        }
        return result;
    }

}
