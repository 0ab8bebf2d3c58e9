/*
 * Declares three plain constants, LOB, NORMAL and FULLTEXT, with no fields.
 */
package com.hh.frame.dbobj.enumerate;

public enum IndexTypeEnum {
    LOB,
    NORMAL,
    FULLTEXT
}
