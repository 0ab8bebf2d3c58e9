/*
 * Static helpers that run Oracle constraint queries and DDL for an AbsCons. They read the
 * connection, constraint name and table name from it and log each statement through its debug
 * method. Lookups filter user_constraints or user_cons_columns by constraint name only, so they
 * see only the current user's constraints. The SQL builders (getConsCreateSql, getRefSql,
 * getCkCreateSql) only produce text and touch no connection. Identifiers are wrapped in double
 * quotes with embedded quotes doubled by quoteIdent, and literal values go through sqlQuotTrans.
 */
package com.hh.frame.dbobj.oracle.util;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.MapUtil;
import com.hh.frame.dbobj.base.AbsBase;
import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.enumerate.DefaultPropertyEnum;
import com.hh.frame.dbobj.util.StringUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle约束工具类
 */
public class ConsUtil {
	/**
	 * 获取约束的字段名称列表
	 * @param cons 约束信息
	 * @return 字段名称列表
	 */
    public static List<String> getColumnNameList(AbsCons cons) throws SQLException{
		//查询约束字段
        String sql="select COLUMN_NAME from user_cons_columns where Constraint_NAME='%s' order by POSITION";
        cons.debug(sql,cons.getName());
        // Ordering by POSITION keeps composite key columns in key order, so a key on (B, A) comes
        // back as [B, A] and not sorted.
        return SqlQueryUtil.selectOneColumn(cons.getConn(),sql,new Object[] { StringUtil.sqlQuotTrans(cons.getName()) });
    }
    
    /**
     * 获取约束属性
     * @param cons 约束信息
     * @return map
     */
	public static Map<String, String> getProp(AbsCons cons) throws SQLException{
		String sql = "select * from user_constraints where Constraint_NAME='%s'";
		cons.debug(sql,cons.getName());
		return SqlQueryUtil.selectOneStrMap(cons.getConn(),sql,new Object[] { StringUtil.sqlQuotTrans(cons.getName()) });
	}
   
	/**
	 * 获取约束的非默认属性
	 * @param cons 约束信息
	 * @return map
	 */
	public static Map<String, String> getMgProp(AbsCons cons) throws SQLException{
		//查询
		String sql="select DEFERRABLE, DEFERRED, VALIDATED, GENERATED, STATUS from user_constraints where Constraint_NAME='%s'";
		cons.debug(sql,cons.getName());
		// Only the five state columns are fetched, so the default map is compared against exactly
		// these keys.
		Map<String, String> mgProp=SqlQueryUtil.selectOneStrMap(cons.getConn(),sql,new Object[] { StringUtil.sqlQuotTrans(cons.getName()) });
		
		//过滤掉默认属性
		Map<String, String> defaultValueMap=DefaultPropertyEnum.Oracle.Con.getDefaultValueMap();
		// removeSameValue drops every entry whose value equals the Oracle default for that key, so
		// the returned map holds only settings that differ from the default.
		MapUtil.removeSameValue(mgProp, defaultValueMap);
		return mgProp;
	}

    /**
     * 删除约束
     * @param cons 约束
     */
    public static void dropCons(AbsCons cons) throws SQLException{
		//拼sql
    	String sql="alter table \"%s\" drop constraint \"%s\"";
        // The table name comes first and the constraint name second, matching the order of the two
        // %s placeholders.
        cons.debug(sql,cons.getTableName(), cons.getName());
        //执行删除
		SqlExeUtil.executeUpdate(cons.getConn(),sql, new Object[] { quoteIdent(cons.getTableName()), quoteIdent(cons.getName()) });
	}

	private static String quoteIdent(String name) {
		// Doubles embedded double quotes so a name stays one quoted identifier; null stays null.
		return name == null ? null : name.replace("\"", "\"\"");
	}
	
	/**
	 * 检查约束是否存在
	 * @param cons 约束
	 */
    public static boolean consExist(AbsCons cons) throws SQLException{
        String sql="select * from user_constraints where constraint_name='%s'";
        cons.debug(sql,cons.getName());
        //有数据就说明存在，否则不存在。
        return SqlQueryUtil.existData(cons.getConn(),sql,new Object[] { StringUtil.sqlQuotTrans(cons.getName())});
    }
    
	/**
	 * 查询约束是否可用
	 * @param cons 约束
	 */
    public static boolean consEnabled(AbsCons cons)  throws SQLException{
        String sql="select STATUS from user_constraints where Constraint_NAME='%s'";
        cons.debug(sql,cons.getName());
        //查询约束状态
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(cons.getConn(),sql,new Object[] { StringUtil.sqlQuotTrans(cons.getName())});
        String status=map.get("STATUS");
        
        // Only the exact value ENABLED yields true; DISABLED or any other text yields false.
        if(status.equals("ENABLED")){
        	return true;
        }else{
        	return false;
        }
    }
	
    /**
     * 获取表的约束名称集合
     * @param base 数据库对象
     * @param tableName 表名
     * @param consType 约束类型
     * @return
     */
    public static Set<String> getCons(AbsBase base,String tableName,ConsTypeEnum consType) throws SQLException{
    	// A HashSet drops duplicate names and keeps no order.
    	Set<String> set=new HashSet<>();
    	String sql="select CONSTRAINT_NAME from user_constraints where TABLE_NAME='%s' and CONSTRAINT_TYPE='%s'";
    	// consType.name() is the enum constant's name, e.g. P for ConsTypeEnum.P, and it is
    	// matched directly against CONSTRAINT_TYPE.
    	base.debug(sql,tableName,consType.name());
		List<Map<String,String>> mapList=SqlQueryUtil.selectStrMapList(base.getConn(), sql, 
				new Object[] {StringUtil.sqlQuotTrans(tableName),StringUtil.sqlQuotTrans(consType.name()) });
		for(Map<String,String> map:mapList){
			set.add(map.get("CONSTRAINT_NAME"));
		}
		return set;
    }

    /**
     * 获取创建约束的SQL
     * @param tableName 表名
     * @param consName 约束名称
     * @param colNames 约束字段名称列表
     * @param consType 约束类型
     * @return
     * @throws SQLException
     */
	public static String getConsCreateSql(String tableName, String consName, List<String> colNames, ConsTypeEnum consType) throws SQLException {
		String fields="";
		// With several columns they are joined by commas, e.g. [A, B] gives "A","B". The else
		// branch handles exactly one column; an empty list throws IndexOutOfBoundsException at
		// get(0).
		if(colNames.size()>1){
			String delimiter="";
			for(int i=0;i<colNames.size();i++){
				fields+=delimiter+"\""+quoteIdent(colNames.get(i))+"\"";
				delimiter=",";
			}
		}else{
			fields="\""+quoteIdent(colNames.get(0))+"\"";
		}
		
		String keyType="";
		// Only P, U and R produce a key keyword. Any other type leaves keyType empty.
		if(consType.equals(ConsTypeEnum.P)){
			keyType="primary key";
		}
		if(consType.equals(ConsTypeEnum.U)){
			keyType="unique";
		}
		// For R only "foreign key(cols)" is produced; the references part is built separately by
		// getRefSql.
		if(consType.equals(ConsTypeEnum.R)){
			keyType="foreign key";
		}
		
		String sql="alter table \"%s\" add constraint \"%s\" %s(%s)";
		// A blank name drops the constraint clause and lets Oracle generate a name. For example,
		// table T, type P and columns [ID] give: alter table "T" add primary key("ID").
		if(StringUtils.isBlank(consName)){
			sql="alter table \"%s\" add %s(%s)";
			return String.format(sql, quoteIdent(tableName),keyType,fields);
		}else{
			// For example, table T, name PK_T, type U and columns [A, B] give: alter table "T" add
			// constraint "PK_T" unique("A","B").
			return String.format(sql, quoteIdent(tableName),quoteIdent(consName),keyType,fields);
		}
	}

	/**
	 * 获取外键引用部分的SQL, 如 references "R"("A","B")
	 * @param refTabName 引用的表名
	 * @param refColNames 引用的字段名称
	 */
	public static String getRefSql(String refTabName, Collection<String> refColNames) {
		String fields="";
		String delimiter="";
		// Columns keep the collection's iteration order, which must match the order of the foreign
		// key columns.
		for(String colName:refColNames){
			fields+=delimiter+"\""+quoteIdent(colName)+"\"";
			delimiter=",";
		}
		// The leading space lets the result be appended directly after a foreign key clause from
		// getConsCreateSql.
		return String.format(" references \"%s\"(%s)", quoteIdent(refTabName), fields);
	}

	/**
	 * 获取创建检查约束的SQL, 如 alter table "T" add constraint "C" check (A > 0)
	 * @param tableName 表名
	 * @param consName 约束名称
	 * @param rule 检查规则
	 */
	public static String getCkCreateSql(String tableName, String consName, String rule) {
		// The check rule is inserted verbatim; only the table and constraint names are quoted.
		return String.format("alter table \"%s\" add constraint \"%s\" check (%s)", quoteIdent(tableName), quoteIdent(consName), rule);
	}

	/**
	 * 启用约束
	 * @param cons 约束
	 */
	public static void consEnable(AbsCons cons) throws SQLException{
		//拼sql
    	String sql = "alter table \"%s\" enable  constraint \"%s\"";
    	cons.debug(sql,cons.getTableName(), cons.getName());
    	//执行
		SqlExeUtil.executeUpdate(cons.getConn(), sql,new Object[] { quoteIdent(cons.getTableName()),quoteIdent(cons.getName()) });
	}

	/**
	 * 禁用约束
	 * @param cons 约束
	 */
	public static void consDisable(AbsCons cons) throws SQLException{
		//拼sql
    	String sql = "alter table \"%s\" disable  constraint \"%s\"";
    	cons.debug(sql,cons.getTableName(), cons.getName());
    	//执行
		SqlExeUtil.executeUpdate(cons.getConn(), sql,new Object[] { quoteIdent(cons.getTableName()),quoteIdent(cons.getName()) });
	}

	/**
	 * 约束是否验证
	 * @param cons 约束
	 */
	public static boolean consIsValidated(AbsCons cons) throws SQLException{
		//查询约束信息
		String sql = "select VALIDATED from user_constraints where Constraint_NAME='%s'";
		cons.debug(sql,cons.getName());
		Map<String, String> map=SqlQueryUtil.selectOneStrMap(cons.getConn(),sql,new Object[] { StringUtil.sqlQuotTrans(cons.getName()) });
		String status=map.get("VALIDATED");
		// Oracle reports VALIDATED or NOT VALIDATED; only the first returns true.
		return status.equals("VALIDATED");
	}
	
	/**
	 * 更新约束状态信息
	 * @param cons 约束
	 * @param isEnabled 如果为真启动约束,为假禁用约束
	 * @param isValidated  如果为真验证约束,为假不验证约束
	 */
	public static void updateConsStatusInfo(AbsCons cons,boolean isEnabled,boolean isValidated) throws SQLException{
		//拼sql
		String status=isEnabled?"enable":"disable";
		String validated=isValidated?"validate":"novalidate";
    	// For example, isEnabled true and isValidated false on table T, constraint C give: alter
    	// table "T" enable novalidate constraint "C".
    	String sql = "alter table \"%s\" %s %s constraint \"%s\"";
    	cons.debug(sql,cons.getTableName(),status,validated,cons.getName());
    	//执行
		SqlExeUtil.executeUpdate(cons.getConn(), sql,new Object[] { 
				quoteIdent(cons.getTableName()),
				status,
				validated,
				quoteIdent(cons.getName())
			});
	}
	
}
