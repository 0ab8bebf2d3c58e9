/*
 * Tests the MariaDB table, column, comment, key and index objects on a schema that the constructor
 * fills with dept, emp and three dept rows; emp's fk_dept references dept's primary key. Most
 * tests read properties and take an object's DDL. They then drop the object, run the DDL back and
 * check that it exists again or that its DDL reads the same. A change in DDL text therefore shows
 * as a failed replay or a mismatch. Later tests add their own tables or columns (stock, pre, cols,
 * cols2, ts, d) to reach unnamed keys, prefix lengths and defaults.
 */
package com.hh.frame.dbobj.mysql;

import com.hh.frame.dbobj.base.AbsCons;
import com.hh.frame.dbobj.bean.ColDefineBean;
import org.junit.jupiter.api.Test;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tables, columns, comments, keys and indexes. */
class MysqlTableTest extends MysqlTestBase {

    /**
     * Prefix of the ALTER TABLE statements that key, index and table comment DDL begin with; the
     * schema is written into it.
     */
    private static final String T = "ALTER TABLE `t_mysql_tab`.";

    MysqlTableTest() {
        // code's unique key is unnamed and uses a 10-character prefix, so the server names it code
        // after its column, and the prefix appears in the key DDL.
        super("t_mysql_tab",
                "create table dept (id int primary key, name varchar(20) not null default 'x', code varchar(30),"
                        + " unique key (code(10)), constraint ck_id check (id > 0)) comment 'departments'",
                "create table emp (id int primary key, dept_id int, nick char(8) not null comment 'nick name',"
                        + " key ix_nick (nick) comment 'by nick',"
                        + " constraint fk_dept foreign key (dept_id) references dept (id))",
                "insert into dept values (1, 'a', 'c1'), (2, 'b', 'c2'), (3, 'c', 'c3')");
    }

    @Test
    void table() throws Exception {
        // DEPT in capitals finds dept.
        MysqlTable dept = new MysqlTable(conn, db, "DEPT");
        MysqlTable emp = new MysqlTable(conn, db, "emp");
        assertEquals(asList("id", "name", "code"), dept.getColumnNameList());
        ColDefineBean name = dept.getColumnBeanList().get(1);
        // The default comes back quoted as 'x', and isNull reads NO for the not-null name column.
        assertEquals(asList("name", "varchar", "(20)", "'x'", "NO"),
                asList(name.getName(), name.getType(), name.getDefine(), name.getDefValue(), name.getProp("isNull")));
        assertEquals("nick name", emp.getColumnBeanList().get(2).getComment());
        assertEquals("departments", dept.getComment());
        assertEquals("InnoDB", dept.getProp().get("ENGINE"));
        // The character set comes from getMgProp, while the engine comes from getProp.
        assertEquals("utf8mb4", dept.getMgProp().get("character_set_name"));
        assertEquals(set("ix_nick"), emp.getIndexNameSet());
        // The set mixes the primary key PRIMARY, the unnamed unique key code and the check ck_id.
        assertEquals(set("PRIMARY", "code", "ck_id"), dept.getConsNameSet());
        assertEquals("PRIMARY", emp.getPkName());
        assertEquals(set("fk_dept"), emp.getFkNameSet());
        assertEquals(set("code"), dept.getUkNameSet());
        assertEquals(set("ck_id"), dept.getCkNameSet());
        // emp has no check, so the result is an empty set rather than null.
        assertEquals(set(), emp.getCkNameSet());
        assertEquals(3, dept.countLineNum());
        // selectRowStr(1, 1) skips one row and takes one: the header comes first, then the row for
        // id 2.
        assertEquals(asList(asList("id", "name", "code"), asList("2", "b", "c2")), dept.selectRowStr(1, 1));
        // selectRow(2, 5) leaves only id 3 of the three rows; it sits at index 1 after the leading
        // entry, with id as an integer.
        assertEquals(asList(3, "c", "c3"), dept.selectRow(2, 5).get(1));
        assertTrue(dept.getBytes() > 0);
        // Table DDL holds only the columns, with no NOT NULL, keys or comments, and a nullable
        // column without a default gets default NULL.
        assertEquals("create table `dept` ( \n\t`id` int(11) ,\n\t`name` varchar(20)  default 'x',\n"
                + "\t`code` varchar(30)  default NULL\n)", dept.getCreateSql());

        String ddl = emp.getCreateSql();
        assertEquals("create table `emp` ( \n\t`id` int(11) ,\n\t`dept_id` int(11)  default NULL,\n"
                + "\t`nick` char(8) \n)", ddl);
        // The rebuilt emp has only the three columns, without its keys, index or comment.
        emp.drop();
        assertFalse(emp.exist());
        exec(ddl);
        // nick's length survives the replay as (8).
        assertEquals("(8)", emp.getColumnBeanList().get(2).getDefine());
        // Runs after emp was rebuilt without fk_dept; InnoDB refuses to truncate a table that a
        // foreign key references.
        dept.truncate();
        assertEquals(0, dept.countLineNum());
        assertFalse(new MysqlTable(conn, db, "nothing").exist());
    }

    @Test
    void column() throws Exception {
        // CODE in capitals finds column code, whose only constraint is the unique key code.
        MysqlColumn code = new MysqlColumn(conn, db, "dept", "CODE");
        assertEquals(set("code"), code.getConsNameSet());
        assertTrue(code.isNull());
        // Here the type holds the full varchar(30), while the table's column bean splits it into
        // varchar and (30).
        assertEquals("varchar(30)", code.getBean().getType());
        assertEquals("UNI", code.getProp().get("COLUMN_KEY"));
        assertEquals(3, code.getAllProp().size());

        MysqlColumn nick = new MysqlColumn(conn, db, "emp", "nick");
        assertEquals(set(), nick.getConsNameSet());
        assertFalse(nick.isNull());
        assertEquals("nick name", nick.getComment("nick"));
        // The clause carries the character set, collation, NOT NULL and comment, so adding it back
        // restores the column as it was.
        String clause = nick.getCreateSql();
        assertEquals("`nick` char(8)  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL   COMMENT 'nick name'",
                clause);
        nick.drop();
        assertFalse(nick.exist());
        // nick was already the last column of emp, so adding it back at the end keeps the column
        // order.
        exec("alter table emp add column " + clause);
        assertEquals(clause, nick.getCreateSql());
        assertFalse(new MysqlColumn(conn, db, "emp", "nothing").exist());
    }

    @Test
    void comment() throws Exception {
        MysqlComment comment = new MysqlComment(conn, db, false);
        assertEquals("departments", comment.getTabComment("DEPT"));
        assertEquals("nick name", comment.getColComment("emp", "nick"));
        // Index 3 is nick: index 0 is the header row, then come id and dept_id.
        assertEquals(asList("nick", "nick name"), comment.getColComment("emp").get(3));
        // Table comment DDL is an ALTER TABLE with COMMENT=.
        assertEquals(T + "`emp` COMMENT='staff'", comment.getCreateSql("emp", "staff"));
        comment.addTabComment("emp", "staff");
        assertEquals("staff", comment.getTabComment("emp"));
        comment.dropTabComment("emp");
        // A dropped table comment reads as the empty string.
        assertEquals("", comment.getTabComment("emp"));

        // The comment is set by a MODIFY that restates the whole column, so the type, character
        // set and NOT NULL have to come along or the column itself would change.
        assertEquals("alter table `t_mysql_tab`.`emp` MODIFY column `nick` char(8)  CHARACTER SET utf8mb4 COLLATE  "
                + "utf8mb4_general_ci NOT NULL  comment 'nn' ", comment.getCreateSql("emp", "nick", "nn"));
        comment.addColComment("emp", "nick", "nn");
        assertEquals("nn", comment.getColComment("emp", "nick"));
        comment.dropColComment("emp", "nick");
        assertEquals("", comment.getColComment("emp", "nick"));
        // An unknown table gives null.
        assertNull(comment.getTabComment("nothing"));
        // a nullable column keeps its default and ON UPDATE
        exec("alter table emp add ts timestamp null default current_timestamp on update current_timestamp,"
                + " add d varchar(5) default 'it''s'");
        // Adding a comment must change only the COMMENT part of each new column's clause, so the
        // default, the ON UPDATE and the quote in the default are all kept.
        for (String name : asList("ts", "d")) {
            MysqlColumn col = new MysqlColumn(conn, db, "emp", name);
            String clause = col.getCreateSql();
            comment.addColComment("emp", name, "it's");
            // The new comment is written with its quote doubled, as SQL needs.
            assertEquals(clause.replace("COMMENT ''", "COMMENT 'it''s'"), col.getCreateSql());
        }
    }

    @Test
    void primaryKey() throws Exception {
        MysqlPk dept = new MysqlPk(conn, db, "dept", "PRIMARY", false);
        MysqlPk emp = new MysqlPk(conn, db, "emp", "PRIMARY", false);
        assertEquals(asList("id"), dept.getColumnNameList());
        assertEquals("PRIMARY KEY", emp.getProp().get("CONSTRAINT_TYPE"));
        // dept's key is referenced by fk_dept while emp's is not; getBeRefMap lists the
        // referencing constraints.
        assertTrue(dept.beRef());
        assertFalse(emp.beRef());
        assertEquals("fk_dept", dept.getBeRefMap().get(0).get("CONSTRAINT_NAME"));
        String ddl = emp.getCreateSql();
        // The DDL names no constraint, since a MariaDB primary key is always called PRIMARY.
        assertEquals(T + "`emp` ADD PRIMARY KEY(`id`)", ddl);
        // Dropping emp's key is allowed because no foreign key references it.
        emp.drop();
        assertFalse(emp.exist());
        exec(ddl);
        assertTrue(emp.exist());
        assertFalse(new MysqlPk(conn, db, "nothing", "PRIMARY", false).exist());
    }

    @Test
    void uniqueKey() throws Exception {
        MysqlUk uk = new MysqlUk(conn, db, "dept", "code", false);
        assertEquals(asList("code"), uk.getColumnNameList());
        assertEquals("UNIQUE", uk.getProp().get("CONSTRAINT_TYPE"));
        String ddl = uk.getCreateSql();
        // The prefix length 10 is written after its column.
        assertEquals(T + "`dept` ADD UNIQUE(`code`(10))", ddl);
        uk.drop();
        assertFalse(uk.exist());
        // Dropping the unique key leaves dept's primary key in place.
        assertTrue(new MysqlPk(conn, db, "dept", "PRIMARY", false).exist());
        exec(ddl);
        assertTrue(uk.exist());
        assertFalse(new MysqlUk(conn, db, "dept", "nothing", false).exist());
    }

    @Test
    void foreignKey() throws Exception {
        MysqlFk fk = new MysqlFk(conn, db, "emp", "fk_dept", false);
        assertEquals("dept", fk.getRefTabName());
        assertEquals(set("id"), fk.getRefColNameSet());
        assertEquals(asList("dept_id"), fk.getColumnNameList());
        assertEquals("FOREIGN KEY", fk.getProp().get("CONSTRAINT_TYPE"));
        String ddl = fk.getCreateSql();
        // The DDL names the constraint and writes the referenced table and column without a
        // schema.
        assertEquals(T + "`emp` ADD CONSTRAINT `fk_dept` FOREIGN KEY(`dept_id`) REFERENCES `dept`(`id`)", ddl);
        fk.drop();
        assertFalse(fk.exist());
        exec(ddl);
        assertTrue(fk.exist());
        assertFalse(new MysqlFk(conn, db, "emp", "nothing", false).exist());
        // an unnamed FK: the constraint is stock_ibfk_1, its index is named after the column
        exec("create table stock (aid int, foreign key (aid) references dept (id))");
        // The DDL names the constraint stock_ibfk_1, not the index on aid.
        assertEquals(T + "`stock` ADD CONSTRAINT `stock_ibfk_1` FOREIGN KEY(`aid`) REFERENCES `dept`(`id`)",
                new MysqlFk(conn, db, "stock", "stock_ibfk_1", false).getCreateSql());
    }

    @Test
    void index() throws Exception {
        MysqlIndex ix = new MysqlIndex(conn, db, "emp", "ix_nick", false);
        assertEquals(asList("nick"), ix.getColumnNameList());
        assertFalse(ix.isUnique());
        assertTrue(new MysqlIndex(conn, db, "dept", "code", false).isUnique());
        assertEquals("BTREE", ix.getType());
        assertEquals("1", ix.getProp().get("NON_UNIQUE"));
        // The index comment comes from getMgProp and is written last in the DDL.
        assertEquals("by nick", ix.getMgProp().get("comment"));
        String ddl = ix.getCreateSql();
        // Index DDL ends with USING BTREE and a comment clause, followed by a trailing space.
        assertEquals(T + "`emp` ADD index `ix_nick`(`nick`)  USING BTREE comment 'by nick' ", ddl);
        ix.drop();
        assertFalse(ix.exist());
        exec(ddl);
        assertTrue(ix.exist());
        assertFalse(new MysqlIndex(conn, db, "emp", "nothing", false).exist());
        exec("alter table emp add key ix_id (id) comment 'it''s'");
        // A quote in the index comment is doubled in the DDL.
        assertEquals(T + "`emp` ADD index `ix_id`(`id`)  USING BTREE comment 'it''s' ",
                new MysqlIndex(conn, db, "emp", "ix_id", false).getCreateSql());
    }

    /** A prefix length is written after its column; a whole column gets none, in keys and indexes alike. */
    @Test
    void prefixLengthClause() throws Exception {
        // the unique key bears the name MariaDB gives an unnamed key (its first column), as its DDL names none
        exec("create table pre (a varchar(20), b int, primary key (a(4), b), unique key b (b, a(6)),"
                + " key ix (a(5), b))");
        // Held as AbsCons so that one drop-and-replay loop runs over a primary key, a unique key
        // and an index.
        AbsCons[] keys = {new MysqlPk(conn, db, "pre", "PRIMARY", false), new MysqlUk(conn, db, "pre", "b", false),
                new MysqlIndex(conn, db, "pre", "ix", false)};
        // A prefixed column gets (n) and a whole column gets nothing, and columns follow the key's
        // own order, such as b before a in the unique key.
        List<String> ddl = asList(T + "`pre` ADD PRIMARY KEY(`a`(4),`b`)", T + "`pre` ADD UNIQUE(`b`,`a`(6))",
                T + "`pre` ADD index `ix`(`a`(5),`b`)  USING BTREE comment '' ");
        for (int i = 0; i < keys.length; i++) {
            assertEquals(ddl.get(i), keys[i].getCreateSql());
            keys[i].drop();
            assertFalse(keys[i].exist());
            exec(ddl.get(i));
            // Reading the DDL again after the replay shows the prefix lengths were rebuilt.
            assertEquals(ddl.get(i), keys[i].getCreateSql());
        }
        // keyLength has one entry per key column in order: 4 for a(4) and null for the whole
        // column b.
        assertEquals("4,null", ((MysqlPk) keys[0]).getMgProp().get("keyLength"));
    }

    @Test
    void dropCascadeWithReferencingKey() throws Exception {
        MysqlTable dept = new MysqlTable(conn, db, "dept");
        // The drop fails while fk_dept on emp still references dept.
        assertThrows(SQLIntegrityConstraintViolationException.class, dept::drop);
        MysqlPk pk = new MysqlPk(conn, db, "dept", "PRIMARY", false);
        MysqlFk fk = new MysqlFk(conn, db, "emp", "fk_dept", false);
        String pkDdl = pk.getCreateSql();
        String fkDdl = fk.getCreateSql();
        // Dropping the key with cascade also removes fk_dept, which depends on it.
        pk.dropCascade();
        assertFalse(fk.exist());
        assertFalse(pk.exist());

        // The primary key goes back first, because the foreign key needs its referenced key before
        // it can be added.
        exec(pkDdl);
        exec(fkDdl);
        // This removes dept but leaves emp, the referencing table, in place.
        dept.dropCascade();
        assertFalse(dept.exist());
        assertTrue(new MysqlTable(conn, db, "emp").exist());
        // the key checks are on again afterwards
        assertThrows(SQLIntegrityConstraintViolationException.class,
                () -> exec("insert into emp values (1, 9, 'n')"));
    }

    /**
     * MariaDB gives COLUMN_DEFAULT as SQL: a literal ('x') or keyword stays as it is, NULL means none; a
     * plain value is quoted. Every clause but the generated column's builds a table that reads back the same.
     */
    @Test
    void columnClauseBranches() throws Exception {
        // The columns cover a quoted default, keyword defaults with and without ON UPDATE, a plain
        // number, a nullable function default, a quoted comment and a virtual generated column.
        exec("create table cols (a int not null, b varchar(5) not null default 'it''s',"
                + " c timestamp not null default current_timestamp on update current_timestamp,"
                + " d int default 5, f datetime null default current_timestamp, g char(2) comment 'it''s',"
                + " e int as (a + 1) virtual)");
        // Character types carry the character set and collation; numeric and time types carry
        // none.
        String utf8 = "  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci";
        List<String> expected = asList("`a` int(11)  NOT NULL   COMMENT ''",
                "`b` varchar(5)" + utf8 + " NOT NULL  DEFAULT 'it''s'  COMMENT ''",
                "`c` timestamp  NOT NULL  DEFAULT current_timestamp() on update current_timestamp() COMMENT ''",
                "`d` int(11)  DEFAULT '5'  COMMENT ''",
                "`f` datetime  DEFAULT current_timestamp()  COMMENT ''",
                "`g` char(2)" + utf8 + " DEFAULT NULL   COMMENT 'it''s'",
                "`e` int(11)  DEFAULT NULL  VIRTUAL GENERATED COMMENT ''");
        for (int i = 0; i < expected.size(); i++) {
            // The letters follow the order of expected, a b c d f g e, so the generated column e
            // is checked last.
            String name = "abcdfge".substring(i, i + 1);
            assertEquals(expected.get(i), new MysqlColumn(conn, db, "cols", name).getCreateSql());
        }
        // subList(0, 6) stops before index 6, so e's clause is left out of cols2.
        exec("create table cols2 (" + String.join(", ", expected.subList(0, 6)) + ")");
        for (int i = 0; i < 6; i++) {
            // The same letters as above without the final e.
            String name = "abcdfg".substring(i, i + 1);
            assertEquals(expected.get(i), new MysqlColumn(conn, db, "cols2", name).getCreateSql());
        }
    }
}
