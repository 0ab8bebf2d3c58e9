package com.hh.frame.dbobj.enumerate;

/**
 * Constraint type codes. getCons compares them to TYPE by name.
 */
public enum  ConsTypeEnum {

    /**
     * The constraint is a unique constraint
     * */
    U,
    R,
    F,
    C,
    /**
     * The constraint is a check constraint
     * */
    K,
    /**
     * Primary key
     * */
    P,
    X,
    D
    ;

    /**
     * Exact, case-sensitive name match. Null or unknown gives false.
     */
    public static boolean containts(String type) {
        for (ConsTypeEnum consType : values()) {
            if (consType.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

}
