/*
 * Describes one trigger, found by name among the non-internal triggers on tables in a given
 * schema. getProp reads the trigger row joined to its table, with the definition text from the
 * prefixed get_triggerdef function. getCreateSql and exist both build on getProp, while drop uses
 * this class's getProp to find the table the trigger belongs to.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.hhdb.utils.GetOidUtil;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * 触发器
 */
public class HHdbTrig extends AbsDbObj {
	/**
	 * Adjusted by getProperCase in the constructor; catalog lookups go through its oid.
	 */
	protected String schemaName; // 模式名
	public String prefix = "hh";
    /**
     * Kept only for the debug message; the queries use objName.
     */
    private String trigName;

	public HHdbTrig(Connection conn, String schemaName, String trigName, boolean isCaseSensitive,String prefix) {
		super(conn, trigName, isCaseSensitive, false);
		this.schemaName = getProperCase(schemaName);
		this.prefix = prefix;
        this.trigName = trigName;
	}


	private static String quoteIdent(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	private void LMdebug() {
		String str = "调用类" + HHdbTrig.class.getName() + "的" + new Exception().getStackTrace()[1].getMethodName() + "方法" + "\n" +
				"属性值：schemaName:"+schemaName+","+"trigName:"+trigName+","+"prefix:"+prefix;
		LM.debug(LM.Model.DB_OBJ.name(), str);
	}

	@Override
	public Map<String, String> getProp() throws SQLException {
		LMdebug();
		String schemaOid = GetOidUtil.getSchemaOid(conn,schemaName, isCaseSensitive,prefix);

		// The inner join keeps only triggers whose table is in the resolved schema and whose
		// tgisinternal is 'f'.
		String sql = "select t.oid,t.tgname 名称, t.tgisinternal 系统触发器, t.tgenabled 状态, c.relname 作用表名, "+prefix+"_get_triggerdef(t.oid) as 定义  from "+prefix+"_trigger t inner join "+prefix+"_class c on t.tgrelid = c.oid and t.tgisinternal = 'f' where t.tgname='%s' and c.relnamespace = '%s'";
		return SqlQueryUtil.selectOneStrMap(conn, sql, StringUtil.sqlQuotTrans(objName), schemaOid);
	}

	@Override
	public String getCreateSql() throws SQLException {
		LMdebug();
		Map<String, String> map = this.getProp();
		String tgName = map.get("名称");
		String sql = map.get("定义");
		String tablename = map.get("作用表名");
		StringBuffer sb = new StringBuffer();
		// The DROP line is commented out, so running the script only re-creates the trigger.
		sb.append("-- DROP  TRIGGER " + tgName + " ON " + tablename + ";\n");
		sb.append("\n");
		sb.append(sql + ";");
		return sb.toString();
	}

	@Override
	public void drop() throws SQLException {
		LMdebug();
		// DROP TRIGGER needs the owning table, which is read from the catalog (through this class's
		// getProp: HHdbMgTrig overrides it with other keys).
		Map<String,String> map = new HHdbTrig(conn, schemaName, objName, isCaseSensitive, prefix).getProp();
		String tgName = map.get("名称");
		String tabName = map.get("作用表名");
		String dropSql = "drop trigger %s on %s.%s";
		// The trigger name and the owning table are both quoted, and the table is qualified with
		// this schema.
		SqlExeUtil.executeUpdate(conn, dropSql, quoteIdent(tgName),quoteIdent(schemaName),quoteIdent(tabName));
	}

	@Override
	public boolean exist() throws SQLException {
		LMdebug();
		Map<String,String> map = this.getProp();
		// The trigger counts as present when getProp returns a non-empty row.
		if(map.size() !=0){
			return true;
		}else{
		return false;
		}
	}
}
