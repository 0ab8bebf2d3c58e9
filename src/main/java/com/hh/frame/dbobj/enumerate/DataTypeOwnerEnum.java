/*
 * Declares two plain constants, SYSTEM and USER, with no fields.
 */
package com.hh.frame.dbobj.enumerate;

public enum DataTypeOwnerEnum {

    SYSTEM , USER
}
