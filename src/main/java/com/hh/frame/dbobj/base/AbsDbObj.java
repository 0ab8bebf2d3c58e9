package com.hh.frame.dbobj.base;

import com.hh.frame.common.util.db.SqlExeUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * 封装最基本数据库操作, 按照数据库对象进入dbobj包下，可以去相应子包查看 <br>
 * 对象名<br>
 */
public abstract class AbsDbObj extends AbsBase {

    /** 数据库对象名 */
    protected String objName;

    /**
     * 获取数据库对象的属性
     * @return
     * @throws SQLException
     */
    public abstract Map<String, String> getProp() throws SQLException;

    /**
     *
     * @param conn
     * @param objName 数据库对象名
     * @param isCaseSensitive 是否区分大小写
     */
    public AbsDbObj(Connection conn, String objName, boolean isCaseSensitive, boolean defaultUpperCase){
        // super must run first so that the case flags are set before getProperCase folds objName.
        super(conn, isCaseSensitive, defaultUpperCase);
        this.objName = getProperCase(objName);
    }


    public String getName() {
        return objName;
    }

    public void setName(String objName) {
        // The name is stored as given, with no case folding, unlike in the constructor.
        this.objName = objName;
    }

    public abstract String getCreateSql() throws SQLException;

    /**
     * 删除此数据库对象
     * @throws SQLException
     */
    public abstract void drop() throws SQLException;

    /**
     * 数据库对象是否存在
     * @return
     * @throws SQLException
     */
    public abstract boolean exist() throws SQLException;


    /**
     * 创建数据库对象
     * @throws SQLException
     */
    public void create() throws SQLException{
        // Executes whatever getCreateSql returns. The statement is built again on every call.
        String sql = getCreateSql();
        SqlExeUtil.executeUpdate(conn, sql);
    };

}
