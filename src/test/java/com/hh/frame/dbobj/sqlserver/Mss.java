/*
 * Builds a fresh in-memory H2 database in SQL Server mode for the sqlserver object tests, creates
 * real tables, keys, indexes, sequences, synonyms, views and a trigger, and then fills the stubbed
 * catalog tables with rows that describe them. open must run first; rows and run are the insert
 * helpers it shares with the tests, and in both "~" binds SQL null. count and set serve the
 * assertions: count gives a query's row count through DbObjUtil, and set builds an order-free set
 * of names. Each test class passes its own database name.
 */
package com.hh.frame.dbobj.sqlserver;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.util.DbObjUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A fresh SQL Server stand-in (H2): tables dept and emp with keys, a check, indexes, sequences,
 * synonyms, views and a trigger as real H2 objects, and the catalog rows describing them and the
 * objects H2 can't hold (default constraint, default, rule, procedures, functions).
 */
final class Mss {

    private Mss() {
    }

    static Connection open(String db) throws SQLException {
        // MODE=MSSQLServer makes H2 accept SQL Server syntax such as bracketed names,
        // DATABASE_TO_UPPER=FALSE keeps identifiers as written, CASE_INSENSITIVE_IDENTIFIERS=TRUE
        // lets them match in any case, and NON_KEYWORDS=VALUE lets "value" be used as a column
        // name.
        Connection c = TestDb.h2("jdbc:h2:mem:" + db + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
                + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE", "stubs/sqlserver.sql");
        try (Statement st = c.createStatement()) {
            // The order matters: dept must exist before emp's foreign key references it. The
            // trigger body is Java source that H2 compiles, and the lambda it returns does
            // nothing, so inserts into emp still succeed.
            for (String sql : new String[] {
                "create table dept(id int not null, name varchar(20) not null, constraint pk_dept primary key(id),"
                    + " constraint uq_dept_name unique(name))",
                // H2 has no named default constraint: df_emp_bonus is a check here, for SqlserverDk.drop()
                "create table emp(id int not null, dept_id int, name nvarchar(30) not null, salary decimal(10,2),"
                    + " bonus int, photo varbinary(16), rate float, constraint pk_emp primary key(id),"
                    + " constraint fk_emp_dept foreign key(dept_id) references dept(id),"
                    + " constraint ck_emp_sal check(salary>0), constraint df_emp_bonus check(bonus>=0))",
                "create index ix_emp_name on emp(name)", "create index ix_emp_dept on emp(dept_id desc)",
                "create sequence s1", "create sequence s2", "create synonym syn_emp for emp",
                "create synonym syn_dept for dept", "create view v_one as select 1 as a",
                "create view v_two as select 2 as b", "create trigger tr_emp after insert on emp"
                    + " for each row as $$org.h2.api.Trigger create() { return (c, o, n) -> { }; }$$"}) {
                st.execute(sql);
            }
        }
        // The emp rows point at dept 1 and 2 so the foreign key holds, and their salaries of 10
        // and 20 pass ck_emp_sal; "~" leaves bonus and photo null.
        rows(c, "dept", "1,a; 2,b; 3,c");
        rows(c, "emp", "1,1,Ann,10,~,~,1.5; 2,2,Bob,20,~,~,~");
        rows(c, "sys.schemas", "1,dbo");
        // Each row's last value is the parent object id: constraints and tr_emp hang off emp (20),
        // and pk_dept, uq_dept_name and tr_dept hang off dept (10). Objects from tr_dept onward,
        // apart from sequences, synonyms and views, exist only as these catalog rows.
        rows(c, "sys.objects", "10,dept,1,U,USER_TABLE,0; 11,pk_dept,1,PK,PRIMARY_KEY_CONSTRAINT,10;"
                + "12,uq_dept_name,1,UQ,UNIQUE_CONSTRAINT,10; 20,emp,1,U,USER_TABLE,0;"
                + "21,pk_emp,1,PK,PRIMARY_KEY_CONSTRAINT,20; 22,fk_emp_dept,1,F,FOREIGN_KEY_CONSTRAINT,20;"
                + "23,ck_emp_sal,1,C,CHECK_CONSTRAINT,20; 24,df_emp_bonus,1,D,DEFAULT_CONSTRAINT,20;"
                + "25,tr_emp,1,TR,SQL_TRIGGER,20; 26,tr_dept,1,TR,SQL_TRIGGER,10; 30,d_zero,1,D,DEFAULT_CONSTRAINT,0;"
                + "31,d_unb,1,D,DEFAULT_CONSTRAINT,0; 32,r_pos,1,R,RULE,0; 40,s1,1,SO,SEQUENCE_OBJECT,0;"
                + "41,s2,1,SO,SEQUENCE_OBJECT,0; 42,syn_emp,1,SN,SYNONYM,0; 43,syn_dept,1,SN,SYNONYM,0;"
                + "44,v_one,1,V,VIEW,0; 45,v_two,1,V,VIEW,0; 46,p_one,1,P,SQL_STORED_PROCEDURE,0;"
                + "47,p_two,1,P,SQL_STORED_PROCEDURE,0; 48,f_one,1,FN,SQL_SCALAR_FUNCTION,0;"
                + "49,f_two,1,FN,SQL_SCALAR_FUNCTION,0");
        // Copies every sys.objects row into dbo.sysobjects, repeating type in two columns and
        // setting the last column to 0 for all of them.
        run(c, "insert into dbo.sysobjects select object_id, name, type, type, schema_id, parent_object_id, ?"
                + " from sys.objects", 0);
        // Only rows of type U qualify, so sys.tables gets just dept and emp.
        run(c, "insert into sys.tables select object_id, name, schema_id from sys.objects where type = ?", "U");
        String ci = "SQL_Latin1_General_CP1_CI_AS";
        // Rows are keyed by table object id and column order. Each type id matches a sys.types row
        // below; for example, 231 with length 30 is emp.name as nvarchar(30). Only the character
        // columns carry a collation.
        rows(c, "dbo.syscolumns", "10,1,id,56,56,0,10,0,~; 10,2,name,167,167,0,20,0," + ci + "; 20,1,id,56,56,0,10,0,~;"
                + "20,2,dept_id,56,56,1,10,0,~; 20,3,name,231,231,0,30,0," + ci + "; 20,4,salary,106,106,1,10,2,~;"
                + "20,5,bonus,56,56,1,10,0,~; 20,6,photo,165,165,1,16,0,~; 20,7,rate,62,62,1,53,0,~");
        run(c, "insert into sys.columns select id, colid, name, xtype, xusertype, collation, isnullable, prec, prec"
                + " from dbo.syscolumns");
        rows(c, "sys.types", "int,56,56; varchar,167,167; nvarchar,231,231; decimal,106,106; varbinary,165,165;"
                + "float,62,62; bigint,127,127");
        // These rows bind default 30 (d_zero) to emp.rate and rule 32 (r_pos) to emp.salary. d_unb
        // has no row, so the tests see it as unbound.
        rows(c, "sys.all_columns", "20,rate,30,0; 20,salary,0,32");
        // Minor id 0 is the table's own comment, and 3 is emp's third column, name. dept gets no
        // row, so its comment reads as null.
        rows(c, "sys.extended_properties", "20,0,MS_Description,employees; 20,3,MS_Description,full name");
        // The last value is the unique index id that the key tests read back, and it matches the
        // index_id of the same name in sys.indexes.
        rows(c, "sys.key_constraints", "pk_dept,1,10,PK,1; uq_dept_name,1,10,UQ,2; pk_emp,1,20,PK,2");
        rows(c, "sys.foreign_keys", "fk_emp_dept,20,1,0,NO_ACTION,CASCADE");
        rows(c, "sys.default_constraints", "df_emp_bonus,1,20,5,((0)),0");
        // emp has a nameless heap row with index id 0. ix_emp_dept is the only index with a
        // filter, a fill factor of 80 and options switched on, which is what indexDdlOptions
        // expects in its DDL.
        rows(c, "sys.indexes", "10,1,pk_dept,1,CLUSTERED,1,~,0,0,0,0; 10,2,uq_dept_name,2,NONCLUSTERED,1,~,0,0,0,0;"
                + "20,0,~,0,HEAP,0,~,0,0,0,0; 20,2,pk_emp,2,NONCLUSTERED,1,~,0,0,0,0;"
                + "20,3,ix_emp_name,2,NONCLUSTERED,0,~,0,0,0,0;"
                + "20,4,ix_emp_dept,2,NONCLUSTERED,1,([dept_id] IS NOT NULL),1,0,80,1");
        // In the last two rows, ix_emp_dept gets dept_id as a descending key and salary as an
        // included column, which produce the DESC and include parts of its expected DDL.
        rows(c, "sys.index_columns", "10,1,1,1,0,0; 10,2,1,2,0,0; 20,2,1,1,0,0; 20,3,1,3,0,0; 20,4,2,4,0,1;"
                + "20,4,1,2,1,0");
        // pk_dept has no stats row, so its generated DDL has no statistics_norecompute option.
        // ix_emp_dept's 1 turns that option ON, and ix_emp_name's 0 leaves it OFF.
        rows(c, "sys.stats", "20,ix_emp_name,0; 20,ix_emp_dept,1");
        String day = "2024-01-02 03:04:05,2024-01-02 03:04:05";
        // s1 uses type id 127 (bigint in sys.types) and a cache of 50. s2 is decimal with
        // precision 10, cycling and uncached, with a null cache size.
        rows(c, "sys.sequences", "s1,40,~,1,0,SO,SEQUENCE_OBJECT," + day + ",0,0,0,1,1,1,100,0,1,50,127,127,19,0,3,0;"
                + "s2,41,~,1,0,SO,SEQUENCE_OBJECT," + day + ",0,0,0,10,5,10,1000,1,0,~,106,106,10,0,10,0");
        rows(c, "sys.synonyms", "syn_emp,1,[dbo].[emp]; syn_dept,1,[dbo].[dept]");
        // Definitions are keyed by object id; the trigger, procedure and function tests expect
        // exactly this text as their create SQL.
        rows(c, "sys.sql_modules", "25,CREATE TRIGGER tr_emp ON emp AFTER INSERT AS SELECT 1;"
                + "26,CREATE TRIGGER tr_dept ON dept AFTER INSERT AS SELECT 2; 46,CREATE PROCEDURE p_one AS SELECT 1;"
                + "47,CREATE PROCEDURE p_two AS SELECT 2; 48,CREATE FUNCTION f_one() RETURNS INT AS BEGIN RETURN 1 END;"
                + "49,CREATE FUNCTION f_two() RETURNS INT AS BEGIN RETURN 2 END");
        String is = "\"information_schema\".";
        // Only the four dbo keys and ck_emp_sal are listed; df_emp_bonus has no row here.
        rows(c, is + "table_constraints", "dbo,pk_dept,dbo,dept; dbo,uq_dept_name,dbo,dept; dbo,pk_emp,dbo,emp;"
                + "dbo,fk_emp_dept,dbo,emp; dbo,ck_emp_sal,dbo,emp");
        rows(c, is + "key_column_usage", "dbo,pk_dept,dbo,dept,id,1; dbo,uq_dept_name,dbo,dept,name,1;"
                + "dbo,pk_emp,dbo,emp,id,1; dbo,fk_emp_dept,dbo,emp,dept_id,1");
        rows(c, is + "referential_constraints", "dbo,fk_emp_dept,dbo,pk_dept");
        rows(c, is + "check_constraints", "dbo,ck_emp_sal,([salary]>(0))");
        return c;
    }

    /** Inserts rows into table: rows split by ';', values by ',' ("~" for null), bound as parameters. */
    static void rows(Connection c, String table, String rows) throws SQLException {
        // String.split drops trailing empty pieces, so a final ';' adds no row. Values are not
        // trimmed and cannot contain ',' or ';'. For example, "1,a; 2,b" runs two inserts of
        // values(?,?).
        for (String row : rows.split(";")) {
            String[] v = row.trim().split(",");
            // The number of placeholders comes from the row itself, so each row must give every
            // column in table order. Values are bound as strings and H2 converts them to the
            // column types.
            run(c, "insert into " + table + " values(" + String.join(",", Collections.nCopies(v.length, "?")) + ")",
                    (Object[]) v);
        }
    }

    static void run(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based; a literal "~" can never be stored, because it
                // always becomes null.
                ps.setObject(i + 1, "~".equals(args[i]) ? null : args[i]);
            }
            ps.execute();
        }
    }

    /** The number of rows the query gives. */
    static int count(Connection c, String sql, Object... args) throws SQLException {
        // Every row is fetched into a map just to take the list size.
        return DbObjUtil.selectStrMapList(c, sql, args).size();
    }

    /**
     * Duplicates collapse and order is ignored, which matches the unordered name sets the wrappers
     * return.
     */
    static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
