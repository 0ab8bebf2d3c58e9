/*
 * Represents one foreign key constraint of a table in a schema and answers each query by
 * delegating to ConsUtil, passing itself along with the schema name and, in most calls, the
 * case-sensitivity flag and catalog prefix. Each method first writes a debug log naming itself and
 * the fields. The constructor normalizes the schema name with getProperCase, while setSchemaName
 * stores its argument unchanged, so a name set later is used exactly as given.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.common.log.LM;
import com.hh.frame.dbobj.base.AbsFk;
import com.hh.frame.dbobj.enumerate.ConsTypeEnum;
import com.hh.frame.dbobj.hhdb.utils.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * hhdb外键
 */
public class HHdbFk extends AbsFk {

    private String schemaName;//模式名称
    public String prefix = "hh";
    /**
     * Keeps the key name exactly as given to the constructor; setdeferrable and deferrable pass
     * this field to ConsUtil along with the object.
     */
    public String keyname;

    public HHdbFk(Connection conn, String schemaName, String tableName, String keyName,
           boolean isCaseSensitive, String prefix){
        super(conn, tableName, keyName, isCaseSensitive,false);
        this.schemaName = getProperCase(schemaName);
        this.prefix = prefix;
        this.keyname = keyName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    private void LMdebug(){
        // Frame 1 of a fresh stack trace is the caller, so the log line names the public method
        // being run.
        String str = new StringBuilder()
                .append("调用类").append(HHdbFk.class.getName()).append("的")
                .append(new Exception().getStackTrace()[1].getMethodName()).append("方法")
                .append("\n")
                .append("属性值：")
                .append("schemaName:").append(schemaName).append(",")
                .append("tableName:").append(tableName).append(",")
                .append("keyName:").append(keyname).append(",")
                .append("prefix:").append(prefix).toString();
        LM.debug(LM.Model.DB_OBJ.name(), str);
    }

    /**
     * 获取外键引用的表名
     * @return
     * @throws SQLException
     */
    @Override
    public String getRefTabName() throws SQLException {
        LMdebug();
        return ConsUtil.getFkeyReftable(this, schemaName, isCaseSensitive, prefix);
    }

    /**
     * 获取外键引用的列名
     * @return
     * @throws SQLException
     */
    @Override
    public Set<String> getRefColNameSet() throws SQLException {
        LMdebug();
        List<String>  colNames =  ConsUtil.getConsFkeyRefCol(this, schemaName, isCaseSensitive, prefix);
        // Copying into a LinkedHashSet keeps the column order returned by ConsUtil and drops any
        // repeated name; an empty list gives an empty set.
        Set<String> set = new LinkedHashSet<String>();
        for(String col:colNames){
            set.add(col);
        }
        return set;
    }

    /**
     * 获取外键的列名
     * @return
     * @throws SQLException
     */
    @Override
    public List<String> getColumnNameList() throws SQLException {
        LMdebug();
        return ConsUtil.getColumnNameList(this, schemaName, isCaseSensitive, prefix);
    }

    /**
     *获取外键属性
     * @return
     * @throws SQLException
     */
    @Override
    public Map<String, String> getProp() throws SQLException {
        LMdebug();
        return ConsUtil.getProp(this, schemaName, isCaseSensitive, prefix);
    }

    @Override
    public String getCreateSql() throws SQLException {
        LMdebug();
        // The same helper builds DDL for other constraint kinds, and this class always passes
        // ConsTypeEnum.R to it.
        return ConsUtil.getConsCreateSql(this, schemaName, ConsTypeEnum.R, isCaseSensitive, prefix);
    }

    @Override
    public void drop() throws SQLException {
        LMdebug();
        // Unlike the other delegations, dropping passes only the object and the schema name,
        // without the case flag or prefix.
        ConsUtil.dropCons(this, schemaName);
    }

    @Override
    public boolean exist() throws SQLException {
        LMdebug();
        return ConsUtil.consExist(this, schemaName, isCaseSensitive, prefix);
    }

    public Map<String, String> getMgProp() throws SQLException {
        LMdebug();
        return ConsUtil.getMgProp(this, schemaName, isCaseSensitive, prefix);
    }

    /**
     * setdeferrable and deferrable each give keyname to a different ConsUtil helper and return
     * nothing, so a failure shows only as an SQLException.
     */
    public void setdeferrable() throws SQLException {
        LMdebug();
        ConsUtil.setdeferrable(this, keyname);
    }

    public void deferrable() throws SQLException {
        LMdebug();
        ConsUtil.deferrable(this, keyname);
    }

}
