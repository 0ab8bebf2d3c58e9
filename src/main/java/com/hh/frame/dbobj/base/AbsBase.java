/*
 * Base for the database-object wrappers: it holds the JDBC connection and the two case flags,
 * writes SQL to the debug log under the DB_OBJ module, and folds identifiers to the database's
 * default case.
 */
package com.hh.frame.dbobj.base;

import com.hh.frame.common.log.LM;

import java.sql.Connection;

public abstract class AbsBase {

    protected Connection conn;
    /** 数据库是否区分大小写 */
    protected boolean isCaseSensitive;
    /** 默认值是大写还是小写,只有isCaseSensitive为false时才有效 */
    protected boolean defaultUpperCase;

    /**
     * Leaves both case flags false, so getProperCase lowercases names.
     */
    public AbsBase(Connection conn) {
        this.conn = conn;
    }

    public AbsBase(Connection conn, boolean isCaseSensitive, boolean defaultUpperCase){
        this(conn);
        this.isCaseSensitive = isCaseSensitive;
        this.defaultUpperCase = defaultUpperCase;
    }


    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    /**
     * 记录debug日志
     * @param sql
     * @param args
     */
    public void debug(String sql, Object... args){
        LM.debug(LM.Model.DB_OBJ.name(), sql, args);
    }


    /**
     *  得到合适的sql大小写字符串
     */
    protected String getProperCase(String name) {
        // Case-sensitive names pass unchanged; otherwise "Emp" becomes "EMP" or "emp". A null name
        // throws NullPointerException unless case-sensitive.
        if (!isCaseSensitive) {
            if (defaultUpperCase) {
                name = name.toUpperCase();
            } else {
                name = name.toLowerCase();
            }
        }
        return name;
    }

}
