/*
 * Handles a SQL Server stored procedure by schema and name, passing each operation to
 * SqlserverObjUtil with the sys.objects type code "P", or the keyword procedure for drop.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.base.AbsDbObj;
import com.hh.frame.dbobj.sqlserver.util.SqlserverObjUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class SqlserverProc extends AbsDbObj {

    /**
     * Owning schema; setSchemaName retargets later calls.
     */
    private String schemaName;

    public SqlserverProc(Connection conn, String schemaName, String objName, boolean isCaseSensitive)
    {
        super(conn, objName, isCaseSensitive,false);
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        return SqlserverObjUtil.getProp(this,schemaName,"P");
    }

    @Override
    public String getCreateSql() throws SQLException {
        return SqlserverObjUtil.getCreateSql(this,schemaName,"P");
    }

    @Override
    public void drop() throws SQLException {
        // Drop takes the SQL keyword rather than the type code, and no existence check is made
        // here.
        SqlserverObjUtil.drop(this,schemaName,"procedure");
    }

    @Override
    public boolean exist() throws SQLException {
        return SqlserverObjUtil.exist(this,schemaName,"P");
    }

}
