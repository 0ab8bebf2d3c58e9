/*
 * Names property keys per database as nested enums under outer enums that have no constants. The
 * constants carry no fields, so each is identified only by its name.
 */
package com.hh.frame.dbobj.enumerate;

public enum PropertyEnum {
    ;

    public enum Oracle {
        ;
        public enum Table {
            tableRelType,
            nestedInformation
        }

        public enum Column {
            dataTypeOwner,
            nullable
        }

        public enum Index {
            oracleCreateSql,
            isFuncIndex
        }
    }


    public enum Mysql{
        ;

        /**
         * characterSetName and collationName appear in both Table and Column without clashing,
         * since each nested enum is its own type.
         */
        public enum Table {
            engine,
            createOpt,
            autoIncrement,
            characterSetName,
            collationName
        }
        public enum Column{
            extra,
            characterSetName,
            collationName
        }
    }

    public enum Hhdb{
        ;

        /**
         * The Table and Column enums here declare no constants.
         */
        public enum Table{
            ;
        }
        public enum Column{
            ;
        }
        public enum Index{
            hhdbCreateSql,
            isFuncIndex
        }
    }

    public enum Sqlserver{
        ;

        public enum Table{
            ;
        }
        public enum Column{
            ;
        }
        /**
         * Holds a single constant, in contrast to the Oracle and Hhdb index enums, which pair a
         * create-SQL key with isFuncIndex.
         */
        public enum Index{
            sqlserverCreateSql
        }
    }
}
