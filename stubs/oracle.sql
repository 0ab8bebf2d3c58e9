-- Stand-in for an Oracle dictionary, for tests on H2 (MODE=Oracle): plain tables named like the
-- user_* views that package oracle reads, with only the columns it reads, joins, orders or filters
-- on. Tests insert their own rows. Not an Oracle database.

-- Tables, columns, comments, constraints, indexes, materialized views (oracle part 1)


-- Sequences, views, links, synonyms, jobs, source, triggers, types, objects (oracle part 2)
create table user_objects (object_name varchar2(128), object_type varchar2(23), status varchar2(7));
create table user_sequences (sequence_name varchar2(128), min_value number(38), max_value number(38),
  increment_by number(38), cycle_flag varchar2(1), order_flag varchar2(1), cache_size number(38),
  last_number number(38));
create table user_views (view_name varchar2(128), text varchar2(4000));
create table user_db_links (db_link varchar2(128), username varchar2(128), host varchar2(2000));
create table user_synonyms (synonym_name varchar2(128), table_name varchar2(128), db_link varchar2(128));
create table user_jobs (job number(38), last_date date, next_date date, broken varchar2(1),
  what varchar2(4000), "INTERVAL" varchar2(200));
create table user_source (name varchar2(128), type varchar2(12), line number(38), text varchar2(4000));
create table user_triggers (trigger_name varchar2(128), description varchar2(4000), trigger_body varchar2(4000));
create table user_types (type_name varchar2(128));


