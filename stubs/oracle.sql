-- Stand-in for an Oracle dictionary, for tests on H2 (MODE=Oracle): plain tables named like the
-- user_* views that package oracle reads, with only the columns it reads, joins, orders or filters
-- on. Tests insert their own rows. Not an Oracle database.

-- Tables, columns, comments, constraints, indexes, materialized views (oracle part 1)


-- Sequences, views, links, synonyms, jobs, source, triggers, types, objects (oracle part 2)


