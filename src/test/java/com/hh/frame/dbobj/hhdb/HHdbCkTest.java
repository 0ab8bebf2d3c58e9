/*
 * Checks HHdbCk on a check constraint in a throwaway schema on the 9.6 server. It reads the stored
 * rule, the CHECK definition and the constrained column, then compares the DDL returned by the
 * fixture's recreate round trip. An unknown constraint name must report exist() false.
 */
package com.hh.frame.dbobj.hhdb;

import com.hh.frame.dbobj.TestDb;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;

import static com.hh.frame.dbobj.hhdb.HHdbTableFixture.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** HHdbCk reads consrc, which PostgreSQL has only before 12: it runs on the embedded 9.6. */
class HHdbCkTest {

    @Test
    void ckReadsDropsAndCreatesItself() throws Exception {
        try (Connection conn = TestDb.postgres96(); Statement st = conn.createStatement()) {
            // Dropping with cascade first clears a schema left by an earlier failed run, so the
            // create cannot collide.
            st.execute("drop schema if exists t_hh1_ck cascade; create schema t_hh1_ck;"
                    + "create table t_hh1_ck.person (id int, age int constraint hh1_age_ck check (age > 0))");
            // The schema is passed in upper case, yet the assertions expect the constraint found
            // and its DDL quoted as "t_hh1_ck", so the lookup matches this schema name regardless
            // of case.
            HHdbCk ck = new HHdbCk(conn, "T_HH1_CK", "person", "hh1_age_ck", false, P);
            assertEquals("(age > 0)", ck.getCheckRule());
            assertEquals("CHECK (age > 0)", ck.getProp().get("定义"));
            assertEquals(Collections.singletonList("age"), ck.getColumnNameList());
            assertEquals("ALTER TABLE \"t_hh1_ck\".\"person\" ADD CONSTRAINT \"hh1_age_ck\" check (age > 0)",
                    HHdbTableFixture.recreate(conn, ck));
            // The schema is spelled correctly here, so exist() is false only because "nope" names
            // no constraint.
            assertFalse(new HHdbCk(conn, "t_hh1_ck", "person", "nope", false, P).exist());
            st.execute("drop schema t_hh1_ck cascade");
        }
    }
}
