-- Stand-in for a SQL Server catalog, for tests on H2 (MODE=MSSQLServer; DATABASE_TO_UPPER=FALSE;
-- CASE_INSENSITIVE_IDENTIFIERS=TRUE; NON_KEYWORDS=VALUE): plain tables named like the catalog views
-- that package sqlserver reads, with only the columns it reads, joins, orders or filters on, and the
-- stored procedures its statements call as small aliases writing these tables. Tests insert their
-- own rows. Not a SQL Server database. Bit flags are TINYINT, type ids SMALLINT, sql_variant values
-- VARCHAR or NUMERIC. The upper-case INFORMATION_SCHEMA (TABLE_CONSTRAINTS, VIEWS) is H2's own.

CREATE SCHEMA IF NOT EXISTS dbo;
CREATE SCHEMA IF NOT EXISTS sys;
CREATE SCHEMA IF NOT EXISTS "information_schema";
SET SCHEMA dbo;

-- Compatibility views of dbo
CREATE TABLE dbo.sysobjects(id INT, name VARCHAR(128), xtype VARCHAR(2), type VARCHAR(2), uid SMALLINT,
    parent_obj INT, status INT);
CREATE TABLE dbo.syscolumns(id INT, colid SMALLINT, name VARCHAR(128), xtype SMALLINT, xusertype SMALLINT,
    isnullable INT, prec SMALLINT, scale INT, collation VARCHAR(128));
CREATE TABLE dbo.systypes(xusertype SMALLINT);

-- Catalog views of sys
CREATE TABLE sys.schemas(schema_id INT, name VARCHAR(128));
CREATE TABLE sys.objects(object_id INT, name VARCHAR(128), schema_id INT, type VARCHAR(2), type_desc VARCHAR(60),
    parent_object_id INT);
CREATE TABLE sys.tables(object_id INT, name VARCHAR(128), schema_id INT);
CREATE TABLE sys.columns(object_id INT, column_id INT, name VARCHAR(128), system_type_id SMALLINT,
    user_type_id SMALLINT, collation_name VARCHAR(128), is_nullable TINYINT, max_length SMALLINT,
    precision SMALLINT);
CREATE TABLE sys.all_columns(object_id INT, name VARCHAR(128), default_object_id INT, rule_object_id INT);
CREATE TABLE sys.types(name VARCHAR(128), system_type_id SMALLINT, user_type_id SMALLINT);
CREATE TABLE sys.extended_properties(major_id INT, minor_id INT, name VARCHAR(128), value VARCHAR(7500));
CREATE TABLE sys.key_constraints(name VARCHAR(128), schema_id INT, parent_object_id INT, type VARCHAR(2),
    unique_index_id INT);
CREATE TABLE sys.foreign_keys(name VARCHAR(128), parent_object_id INT, key_index_id INT, is_disabled TINYINT,
    delete_referential_action_desc VARCHAR(60), update_referential_action_desc VARCHAR(60));
CREATE TABLE sys.default_constraints(name VARCHAR(128), schema_id INT, parent_object_id INT,
    parent_column_id INT, definition VARCHAR(4000), is_system_named TINYINT);
CREATE TABLE sys.indexes(object_id INT, index_id INT, name VARCHAR(128), type TINYINT, type_desc VARCHAR(60),
    is_unique TINYINT, filter_definition VARCHAR(4000), ignore_dup_key TINYINT, is_disabled TINYINT,
    fill_factor TINYINT, is_padded TINYINT);
CREATE TABLE sys.index_columns(object_id INT, index_id INT, index_column_id INT, column_id INT,
    is_descending_key TINYINT, is_included_column TINYINT);
CREATE TABLE sys.stats(object_id INT, name VARCHAR(128), no_recompute TINYINT);
CREATE TABLE sys.sequences(name VARCHAR(128), object_id INT, principal_id INT, schema_id INT,
    parent_object_id INT, type VARCHAR(2), type_desc VARCHAR(60), create_date TIMESTAMP, modify_date TIMESTAMP,
    is_ms_shipped TINYINT, is_published TINYINT, is_schema_published TINYINT, start_value NUMERIC(38),
    increment NUMERIC(38), minimum_value NUMERIC(38), maximum_value NUMERIC(38), is_cycling TINYINT,
    is_cached TINYINT, cache_size INT, system_type_id SMALLINT, user_type_id SMALLINT, precision SMALLINT,
    scale SMALLINT, current_value NUMERIC(38), is_exhausted TINYINT);
CREATE TABLE sys.synonyms(name VARCHAR(128), schema_id INT, base_object_name VARCHAR(1035));
CREATE TABLE sys.sql_modules(object_id INT, definition VARCHAR(100000));

-- Lower-case information_schema
CREATE TABLE "information_schema".table_constraints(constraint_schema VARCHAR(128),
    constraint_name VARCHAR(128), table_schema VARCHAR(128), table_name VARCHAR(128));
CREATE TABLE "information_schema".key_column_usage(constraint_schema VARCHAR(128),
    constraint_name VARCHAR(128), table_schema VARCHAR(128), table_name VARCHAR(128),
    column_name VARCHAR(128), ordinal_position INT);
CREATE TABLE "information_schema".referential_constraints(constraint_schema VARCHAR(128),
    constraint_name VARCHAR(128), unique_constraint_schema VARCHAR(128), unique_constraint_name VARCHAR(128));
CREATE TABLE "information_schema".check_constraints(constraint_schema VARCHAR(128),
    constraint_name VARCHAR(128), check_clause VARCHAR(4000));

-- Stored procedures: EXEC name 'arg', ... calls these aliases.
-- sp_addextendedproperty name, value, 'schema', s, 'table', t, 'column'|null, c|null
CREATE ALIAS sp_addextendedproperty AS $$
int add(java.sql.Connection conn, String name, String value, String t0, String s, String t1, String t,
        String t2, String c) throws java.sql.SQLException {
    java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO sys.extended_properties"
        + "(major_id, minor_id, name, value) SELECT o.object_id, COALESCE(c.column_id, 0), ?, ? FROM sys.objects o"
        + " JOIN sys.schemas s ON s.schema_id = o.schema_id"
        + " LEFT JOIN sys.columns c ON c.object_id = o.object_id AND c.name = ? WHERE s.name = ? AND o.name = ?");
    ps.setString(1, name);
    ps.setString(2, value);
    ps.setString(3, c);
    ps.setString(4, s);
    ps.setString(5, t);
    return ps.executeUpdate();
}
$$;

-- sp_dropextendedproperty name, 'schema', s, 'table', t, 'column'|null, c|null
CREATE ALIAS sp_dropextendedproperty AS $$
int drop(java.sql.Connection conn, String name, String t0, String s, String t1, String t, String t2, String c)
        throws java.sql.SQLException {
    java.sql.PreparedStatement ps = conn.prepareStatement("DELETE FROM sys.extended_properties e"
        + " WHERE e.name = ? AND EXISTS(SELECT 1 FROM sys.objects o JOIN sys.schemas s ON s.schema_id = o.schema_id"
        + " LEFT JOIN sys.columns c ON c.object_id = o.object_id AND c.name = ? WHERE s.name = ? AND o.name = ?"
        + " AND e.major_id = o.object_id AND e.minor_id = COALESCE(c.column_id, 0))");
    ps.setString(1, name);
    ps.setString(2, c);
    ps.setString(3, s);
    ps.setString(4, t);
    if (ps.executeUpdate() == 0) {
        throw new java.sql.SQLException("Property cannot be dropped: " + name + " does not exist");
    }
    return 0;
}
$$;

-- sp_unbindefault 'schema.table.column'
CREATE ALIAS sp_unbindefault AS $$
int unbind(java.sql.Connection conn, String objname) throws java.sql.SQLException {
    String[] n = objname.split("\\.");
    java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE sys.all_columns SET default_object_id = 0"
        + " WHERE name = ? AND object_id = (SELECT o.object_id FROM sys.objects o"
        + " JOIN sys.schemas s ON s.schema_id = o.schema_id WHERE s.name = ? AND o.name = ?)");
    ps.setString(1, n[2]);
    ps.setString(2, n[0]);
    ps.setString(3, n[1]);
    if (ps.executeUpdate() == 0) {
        throw new java.sql.SQLException("No column " + objname);
    }
    return 0;
}
$$;

-- sp_unbindrule 'schema.table.column'
CREATE ALIAS sp_unbindrule AS $$
int unbind(java.sql.Connection conn, String objname) throws java.sql.SQLException {
    String[] n = objname.split("\\.");
    java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE sys.all_columns SET rule_object_id = 0"
        + " WHERE name = ? AND object_id = (SELECT o.object_id FROM sys.objects o"
        + " JOIN sys.schemas s ON s.schema_id = o.schema_id WHERE s.name = ? AND o.name = ?)");
    ps.setString(1, n[2]);
    ps.setString(2, n[0]);
    ps.setString(3, n[1]);
    if (ps.executeUpdate() == 0) {
        throw new java.sql.SQLException("No column " + objname);
    }
    return 0;
}
$$;
