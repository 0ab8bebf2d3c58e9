/*
 * Handles one stored PROCEDURE of the current schema. getProp reads its status and exist checks
 * for it in user_objects, getCreateSql joins its user_source lines behind "create or replace ",
 * and drop issues DROP PROCEDURE on the quoted name. Values inside literals pass through
 * StringUtil.sqlQuotTrans, while the identifier in drop is escaped by escapeIdent.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class OracleProc extends AbsDbObj {

    public OracleProc(Connection conn, String objName, boolean isCaseSensitive) {
        super(conn, objName, isCaseSensitive, true);
    }

    public Map<String, String> getProp() throws SQLException {
		String sql = "select status from user_objects where object_type='PROCEDURE'" +
         		" and object_name = '%s'";
		debug(sql, objName);
		// Only STATUS is selected, so a found procedure yields a map with that single entry.
		return SqlQueryUtil.selectOneStrMap(conn, sql, new Object[] { StringUtil.sqlQuotTrans(objName) });
	}
    
    @Override
    public String getCreateSql() throws SQLException {
    	String sql = "SELECT TEXT FROM USER_SOURCE WHERE TYPE = 'PROCEDURE' and " +
        		"name='%s' ORDER BY NAME, LINE";
		debug(sql, objName);
		StringBuffer content = new StringBuffer();
		List<Map<String,String>> mapList=SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {StringUtil.sqlQuotTrans(objName) });
		// TEXT values are appended in LINE order with no separator between them; with no rows the
		// result is an empty string instead of a bare prefix.
		if(mapList!=null && mapList.size()>0){
			content.append("create or replace ");
			for(Map<String,String> map:mapList){
	    		content.append(map.get("TEXT"));
	    	}
		}
        return content.toString();
    }

    @Override
    public void drop() throws SQLException {
    	String sql = "drop procedure \"%s\"";
		debug(sql, objName);
		SqlExeUtil.executeUpdate(conn, sql, new Object[]{escapeIdent(objName)});
    	
    }

    /**
     * Doubles embedded double quotes, e.g. p"1 becomes p""1, so the name cannot close the quoted
     * identifier early; null is returned unchanged.
     */
    private static String escapeIdent(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    @Override
    public boolean exist() throws SQLException {
    	String sql = "select * from user_objects where object_type='PROCEDURE' and object_name='%s'";
		debug(sql, objName);
    	// Any matching row counts as existing.
    	if(SqlQueryUtil.getCountSql(conn, sql, new Object[]{StringUtil.sqlQuotTrans(objName)})>0){
    		return true;
    	}else{
    		return false;
    	}
    }
}
