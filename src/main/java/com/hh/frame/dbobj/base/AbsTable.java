/*
 * Base for a table wrapper: subclasses answer size, row count, comment, paging, column and
 * constraint queries from the catalog. This class reads all rows with a plain select and builds
 * the create statement from column definition beans. AbsDbObj.create runs the statement that
 * getCreateSql returns, so what it creates depends on getColumnBeanList.
 */
package com.hh.frame.dbobj.base;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj.bean.ColDefineBean;
import com.hh.frame.dbobj.util.DbObjUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbsTable extends AbsDbObj {


    /**
     * 创建表
     *
     * @param conn
     * @param tableName       表名
     * @param isCaseSensitive 是否区分大小写
     */
    public AbsTable(Connection conn, String tableName, boolean isCaseSensitive, boolean defaultUpperCase) {
        // AbsDbObj folds the table name before any query uses it.
        super(conn, tableName, isCaseSensitive, defaultUpperCase);
    }


    /**
     * 获取表占用字节数
     *
     * @return 字节数
     */
    public abstract long getBytes() throws SQLException;

    /**
     * 统计表的数据条数
     *
     * @return
     * @throws SQLException
     */
    public abstract long countLineNum() throws SQLException;

    /**
     * 获取表说明
     *
     * @return 表说明 ，无则为空
     */
    public abstract String getComment() throws SQLException;

    /**
     * 删除对象
     *
     * @throws SQLException
     */
    public abstract void drop() throws SQLException;


    /**
     * 清空表数据
     *
     * @throws SQLException
     */
    public abstract void truncate() throws SQLException;

    /**
     * 删除对象及其依赖对象
     *
     * @throws SQLException
     */
    public abstract void dropCascade() throws SQLException;

    /**
     * 表是否存在
     */
    public abstract boolean exist() throws SQLException;

    /**
     * 返回所有数据
     *
     * @return 二维列表，第一级别是总行数，第二级别为每行的列
     */
    public List<List<String>> selectRowStr() throws SQLException {
        // objName is joined in unquoted and without a schema, so the name as folded at
        // construction must match a table in the connection's current schema; each cell comes back
        // as a string.
        String sql = "select * from " + objName;
        return SqlQueryUtil.selectStrList(conn, sql);
    }

    /**
     * 返回所有数据
     *
     * @return 二维列表，第一级别是总行数，第二级别为每行的列
     */
    public List<List<Object>> selectRow() throws SQLException {
        // Same query as selectRowStr, but cells keep the objects the driver returns.
        String sql = "select * from " + objName;
        return SqlQueryUtil.selectList(conn, sql);
    }

    /**
     * 返回区域数据字符串内容
     *
     * @param offset
     * @param limit
     * @return
     */
    public abstract List<List<String>> selectRowStr(long offset, long limit) throws SQLException;

    /**
     * 返回区域数据对象内容
     *
     * @param offset
     * @param limit
     * @return
     */
    public abstract List<List<Object>> selectRow(long offset, long limit) throws SQLException;

    /**
     * 获取索引名列表
     */
    public abstract Set<String> getIndexNameSet() throws SQLException;

    /**
     * 获取列名列表
     */
    public abstract List<String> getColumnNameList() throws SQLException;

    /**
     * 获取列名字段列表
     */
    public abstract List<ColDefineBean> getColumnBeanList() throws SQLException;

    /**
     * 获取约束名列表
     */
    public abstract Set<String> getConsNameSet() throws SQLException;

    /**
     * 获取主键名
     */
    public abstract String getPkName() throws SQLException;

    /**
     * 获取外键名列表
     */
    public abstract Set<String> getFkNameSet() throws SQLException;

    /**
     * 获取唯一约束键名列表
     */
    public abstract Set<String> getUkNameSet() throws SQLException;

    /**
     * 获取检查约束键名列表
     */
    public abstract Set<String> getCkNameSet() throws SQLException;

    /**
     * 重载表创建语句，考虑可能需要指定列
     */
    public String getCreateSql(List<ColDefineBean> colBeans) throws SQLException {
        // Takes the column beans from the caller, so the statement can use a chosen set or a
        // changed definition of columns.
        return DbObjUtil.getTabCreateSql(colBeans, objName);
    }

    /**
     * 获取创建当前对象的语句
     *
     * @return
     * @throws SQLException
     */
    public String getCreateSql() throws SQLException {
        // Reads the current columns through the subclass's getColumnBeanList, so the statement
        // mirrors the existing table; that catalog query runs on every call.
        List<ColDefineBean> colDefBeans = getColumnBeanList();
        return DbObjUtil.getTabCreateSql(colDefBeans, objName);
    }

    /**
     * 获取map模式表属性
     */
    abstract public Map<String, String> getMgProp() throws SQLException;

}
