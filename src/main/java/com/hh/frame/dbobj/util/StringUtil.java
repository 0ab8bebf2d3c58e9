/*
 * Escapes quote and delimiter characters in names so they can be embedded in MySQL and SQL Server
 * SQL text, and checks array membership. Each escape method returns null for null input.
 */
package com.hh.frame.dbobj.util;

public class StringUtil {
	/**
	 * sql语句中'-->''替换
	 */
	public static String sqlQuotTrans(String name) {
		return name==null?null:name.replaceAll("'", "''");
	}
	/**
	 *  ` --> ``
	 */
	public static String mysqlSymbolTransBeforeWhere(String name) {
		return name==null?null:name.replaceAll("`", "``");
	}
	public static String mysqlSymbolTransAfterWhere(String name) {
		// The regex matches one backslash and the replacement writes two, so a'\b becomes a''\\b.
		return name==null?null:name.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
	}
	public static String sqlserverSymbolTransBeforeWhere(String name) {
		// Doubles double quotes for identifiers delimited by them; for example, a"b becomes a""b.
		return name==null?null:name.replaceAll("\"", "\"\"");
	}
	public static boolean contains(String[] strs,String str){
		for(String s:strs){
			// The match is exact and case-sensitive.
			if(s.equals(str)){
				return true;
			}
		}
		return false;
	}
	public static void main(String[] args) {
		String s="12'3'";
		System.out.println(sqlQuotTrans(s));
		String str="`'\\";
		String[] strs={"0","2"};
		String sr="0";
		System.out.println(contains(strs, sr));
		System.out.println(sqlserverSymbolTransBeforeWhere("\"2[3]"));
	}
}
