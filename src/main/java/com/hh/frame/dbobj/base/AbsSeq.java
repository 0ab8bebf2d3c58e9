package com.hh.frame.dbobj.base;

import com.hh.frame.dbobj.bean.SeqBean;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Sequence. It has both getCreateSql from AbsDbObj and its own toCreateSql.
 */
public abstract class AbsSeq extends AbsDbObj {

    /**
     * 序列对象
     * @param conn
     * @param seqName 序列名
     * @param isCaseSensitive
     * @param defaultUpperCase
     */
    public AbsSeq(Connection conn, String seqName, boolean isCaseSensitive, boolean defaultUpperCase){
        // AbsDbObj folds the sequence name before any subclass code runs.
        super(conn, seqName, isCaseSensitive, defaultUpperCase);
    }

    /**
     * 获取SEQ表信息Bean
     * @return
     */
    public abstract SeqBean getSeqBean() throws SQLException;

    /**
     * 获取 SEQ表信息sql
     * @return
     * @throws SQLException
     */
    public abstract String toCreateSql() throws SQLException;

}
