/*
 * Lists object names of the current schema from Oracle's user_* data dictionary views over one
 * connection, and returns two row-based results: dependencies of types and per-table segment
 * sizes. Each name query selects a single column, logs it through debug, reads it with
 * SqlQueryUtil.selectOneColumn and turns it into a set with ListUtil.toSet, so duplicate values
 * collapse into one entry. Names come back as the dictionary stores them, so names created without
 * quotes appear in upper case. None of the queries takes arguments.
 */
package com.hh.frame.dbobj.oracle;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.dataset.ListUtil;
import com.hh.frame.dbobj.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OracleSession extends AbsSession {
	
	public OracleSession(Connection conn) {
		super(conn);
	}

    @Override
    public Set<String> getViewNames() throws SQLException {
        String sql = "select VIEW_NAME from user_views";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }
    
    /**
     * Materialized views come from user_mviews; getViewNames reads user_views only.
     */
    public Set<String> getMtViewNames() throws SQLException {
        String sql = "select MVIEW_NAME from user_mviews";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }

    public Set<String> getTypeNames() throws SQLException {
        String sql = "select type_name from user_types";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }

	public Set<String> getSeqNames() throws SQLException {
		String sql = "select sequence_name from user_sequences";
	    debug(sql);
	    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
	}

    public Set<String> getFunNames() throws SQLException {
        // Functions, procedures, packages, package bodies, triggers, type bodies and tables are
        // read from user_objects filtered on OBJECT_TYPE. A package that has a body therefore
        // appears in both getPackageNames and getPackBodyNames under the same name.
        String sql = "select object_name from user_objects where object_type='FUNCTION' ";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }

    public Set<String> getProcNames() throws SQLException {
        String sql = "select object_name from user_objects where object_type='PROCEDURE' ";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }

    public Set<String> getPackageNames() throws SQLException {
        String sql = "select object_name from user_objects where object_type='PACKAGE' ";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }

    public Set<String> getPackBodyNames() throws SQLException {
        String sql = "select object_name from user_objects where object_type='PACKAGE BODY'";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }

	public Set<String> getDbLinkNames() throws SQLException {
		// DB_LINK holds the link name as stored, which can include a domain suffix.
		String sql = "select DB_LINK from user_db_links";
	    debug(sql);
	    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
	}
    
    public Set<String> getSynonymNames() throws SQLException {
        String sql = "select SYNONYM_NAME from user_synonyms";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }
    
    public Set<String> getTriggerNames() throws SQLException {
        String sql = "select object_name from user_objects where object_type='TRIGGER'";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }
    
    public Set<String> getTypebodyNames() throws SQLException {
        String sql = "select object_name  from user_objects where object_type= 'TYPE BODY'";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
    }

	public Set<String> getJobNames() throws SQLException {
		// Job identifiers are numbers in user_jobs and are returned here in their string form.
		String sql = "select job from user_jobs";
	    debug(sql);
	    return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
	}
	
	public Set<String> getTableNames() throws SQLException {
		String sql = "select object_name from user_objects where object_type='TABLE'";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
	}
	
	public Set<String> getMgTableNames() throws SQLException{
		// The left join with the null test keeps only tables that have no row in
		// user_nested_tables, so nested-table storage tables are left out.
		String sql = "select o.object_name from user_objects o left join user_nested_tables nt" +
				" on o.OBJECT_NAME = nt.TABLE_NAME where nt.TABLE_NAME is null " +
				"and o.object_type='TABLE'";
        debug(sql);
        return ListUtil.toSet(SqlQueryUtil.selectOneColumn(conn, sql, new Object[0]));
	}

	public List<Map<String, String>> getReferencedNameList() throws SQLException {
		// Each row pairs a TYPE with one object it depends on and that object's type, so a type
		// with several dependencies yields several rows.
		String sql = "select name,referenced_name,referenced_type from user_dependencies"
				+ " where type='TYPE'";
		debug(sql);
		return SqlQueryUtil.selectStrMapList(conn, sql, new Object[] {});
	}
	
    public Map<String,Long> getTableTotalSize() throws SQLException{
    	// The left join keeps tables that have no matching segment, and for those sum(bytes) is
    	// null; only segments named exactly like the table are summed, so index and LOB segments
    	// under other names are not counted.
    	String sql = "select t2.TABLE_NAME,sum(bytes) as TABLESIZE from   user_tables t2"
            +" left join user_segments t1 on  t1.segment_name=t2.TABLE_NAME"
            +" GROUP by t2.TABLE_NAME";
    	debug(sql);
        List<Map<String,String>> totalSizeList=SqlQueryUtil.selectStrMapList(conn,sql,new Object[0]);
        Map<String, Long> totalSize=new HashMap<>();
        for (Map<String,String> row:totalSizeList) {
        	// A null TABLESIZE is stored as 0, and any other value is parsed as a byte count. For
        	// example, two segments named T of 65536 bytes each give T mapped to 131072, and a
        	// table with no segment gives 0.
        	if(row.get("TABLESIZE")==null)
        		totalSize.put(row.get("TABLE_NAME"), 0l);
        	else
        		totalSize.put(row.get("TABLE_NAME"), Long.parseLong(row.get("TABLESIZE")));
        }
        return totalSize;
    }

}
