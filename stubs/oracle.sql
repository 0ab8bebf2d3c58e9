-- Stand-in for an Oracle dictionary, for tests on H2 (MODE=Oracle): plain tables named like the
-- user_* views that package oracle reads, with only the columns it reads, joins, orders or filters
-- on. Tests insert their own rows. Not an Oracle database.

-- Tables, columns, comments, constraints, indexes, materialized views
CREATE TABLE user_objects (OBJECT_NAME VARCHAR2(128), OBJECT_TYPE VARCHAR2(23), STATUS VARCHAR2(7));
CREATE TABLE user_tables (TABLE_NAME VARCHAR2(128));
CREATE TABLE user_nested_tables (TABLE_NAME VARCHAR2(128), PARENT_TABLE_NAME VARCHAR2(128),
    PARENT_TABLE_COLUMN VARCHAR2(4000));
CREATE TABLE user_dependencies (NAME VARCHAR2(128), TYPE VARCHAR2(18), REFERENCED_NAME VARCHAR2(128),
    REFERENCED_TYPE VARCHAR2(18));
CREATE TABLE user_segments (SEGMENT_NAME VARCHAR2(128), SEGMENT_TYPE VARCHAR2(18), BYTES NUMBER(38));
CREATE TABLE user_tab_comments (TABLE_NAME VARCHAR2(128), COMMENTS VARCHAR2(4000));
CREATE TABLE user_col_comments (TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128), COMMENTS VARCHAR2(4000));
CREATE TABLE user_tab_columns (TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128), COLUMN_ID NUMBER(38),
    DATA_TYPE VARCHAR2(128), DATA_TYPE_OWNER VARCHAR2(128), DATA_LENGTH NUMBER(38), DATA_PRECISION NUMBER(38),
    DATA_SCALE NUMBER(38), NULLABLE VARCHAR2(1), DATA_DEFAULT VARCHAR2(4000));
CREATE TABLE user_constraints (CONSTRAINT_NAME VARCHAR2(128), CONSTRAINT_TYPE VARCHAR2(1), TABLE_NAME VARCHAR2(128),
    SEARCH_CONDITION VARCHAR2(4000), R_CONSTRAINT_NAME VARCHAR2(128), STATUS VARCHAR2(8), DEFERRABLE VARCHAR2(14),
    DEFERRED VARCHAR2(9), VALIDATED VARCHAR2(13), GENERATED VARCHAR2(14));
CREATE TABLE user_cons_columns (CONSTRAINT_NAME VARCHAR2(128), TABLE_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(4000),
    POSITION NUMBER(38));
CREATE TABLE user_indexes (INDEX_NAME VARCHAR2(128), INDEX_TYPE VARCHAR2(27), TABLE_NAME VARCHAR2(128),
    UNIQUENESS VARCHAR2(9), STATUS VARCHAR2(8));
CREATE TABLE user_ind_columns (INDEX_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(4000), COLUMN_POSITION NUMBER(38),
    DESCEND VARCHAR2(4));
CREATE TABLE user_ind_expressions (INDEX_NAME VARCHAR2(128), COLUMN_EXPRESSION VARCHAR2(4000),
    COLUMN_POSITION NUMBER(38));
CREATE TABLE user_mviews (MVIEW_NAME VARCHAR2(128));

-- DBMS_METADATA.GET_DDL(type, name) gives the DDL text a test stored for that object in
-- DBMS_METADATA.DDL (null when there is none).
CREATE SCHEMA DBMS_METADATA;
CREATE TABLE DBMS_METADATA.DDL (OBJECT_TYPE VARCHAR2(30), NAME VARCHAR2(128), DDL CLOB);
CREATE ALIAS DBMS_METADATA.GET_DDL AS $$
String getDdl(java.sql.Connection conn, String type, String name) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement(
            "select DDL from DBMS_METADATA.DDL where OBJECT_TYPE = ? and NAME = ?")) {
        ps.setString(1, type);
        ps.setString(2, name);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
$$;


-- Sequences, views, links, synonyms, jobs, source, triggers, types, objects
create table user_sequences (sequence_name varchar2(128), min_value number(38), max_value number(38),
  increment_by number(38), cycle_flag varchar2(1), order_flag varchar2(1), cache_size number(38),
  last_number number(38));
create table user_views (view_name varchar2(128), text varchar2(4000));
create table user_db_links (db_link varchar2(128), username varchar2(128), host varchar2(2000));
create table user_synonyms (synonym_name varchar2(128), table_owner varchar2(128), table_name varchar2(128),
  db_link varchar2(128));
create table user_jobs (job number(38), last_date date, next_date date, broken varchar2(1),
  what varchar2(4000), "INTERVAL" varchar2(200));
create table user_source (name varchar2(128), type varchar2(12), line number(38), text varchar2(4000));
create table user_triggers (trigger_name varchar2(128), description varchar2(4000), trigger_body varchar2(4000));
create table user_types (type_name varchar2(128));


