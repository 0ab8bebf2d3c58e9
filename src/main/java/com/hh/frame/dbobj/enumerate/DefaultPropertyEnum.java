/*
 * Groups default property values per database as nested enums whose constants each pair a property
 * name with a default string. The outer enums declare no constants and act only as namespaces.
 * getDefaultValueMap in each inner enum copies its pairs into a new HashMap keyed by property
 * name.
 */
package com.hh.frame.dbobj.enumerate;

import java.util.HashMap;
import java.util.Map;

public enum DefaultPropertyEnum {
    /**
     * The empty constant list leaves this enum holding nested types only, and the same holds for
     * Oracle, Mysql and Hhdb.
     */
    ;

    public enum Oracle {
        ;

        public enum Con{
            /**
             * Each constant's property name matches its own constant name, while the default can
             * differ, as GENERATED maps to GENERATED NAME.
             */
            GENERATED("GENERATED","GENERATED NAME"),
            STATUS("STATUS","ENABLED"),
            VALIDATED("VALIDATED","VALIDATED"),
            DEFERRABLE("DEFERRABLE","NOT DEFERRABLE"),
            DEFERRED("DEFERRED","IMMEDIATE")
            ;

            String propName;
            String defaultValue;

            Con(String propName, String defaultValue) {
                this.propName = propName;
                this.defaultValue = defaultValue;
            }

            public String getPropName() {
                return propName;
            }

            public String getDefaultValue() {
                return defaultValue;
            }

            /**
             * Every call builds a fresh map, so a caller can change it without affecting other
             * callers. Here it holds five entries, such as STATUS=ENABLED and DEFERRED=IMMEDIATE.
             */
            public static Map<String,String> getDefaultValueMap(){
                Map<String,String> defaultValueMap = new HashMap<String, String>();
                for(Con e : values()){
                    defaultValueMap.put(e.getPropName(),e.getDefaultValue());
                }
                return defaultValueMap;
            }
        }

        public enum Index{
            UNIQUENESS("UNIQUENESS","NONUNIQUE"),
            STATUS("STATUS","VALID")
            ;

            String propName;
            String defaultValue;

            Index(String propName, String defaultValue) {
                this.propName = propName;
                this.defaultValue = defaultValue;
            }

            /**
             * The getters are private here, yet the static getDefaultValueMap can still call them
             * because it sits inside the same enum.
             */
            private String getPropName() {
                return propName;
            }

            private String getDefaultValue() {
                return defaultValue;
            }
            public static Map<String,String> getDefaultValueMap(){
                Map<String,String> defaultValueMap = new HashMap<String, String>();
                for(Index e : values()){
                    defaultValueMap.put(e.getPropName(),e.getDefaultValue());
                }
                return defaultValueMap;
            }
        }
    }

    /**
     * Declares neither constants nor nested types, so it offers no defaults.
     */
    public enum Mysql {
        ;
    }

    public enum Hhdb {
        ;
        public enum Con{
            /**
             * The defaults here are the one-letter strings t and f rather than words.
             */
            convalidated("convalidated","t"),
            condeferrable("condeferrable","f"),
            condeferred("condeferred","f")
            ;
            String propName;
            String defaultValue;

            Con(String propName, String defaultValue) {
                this.propName = propName;
                this.defaultValue = defaultValue;
            }

            public String getPropName() {
                return propName;
            }

            public String getDefaultValue() {
                return defaultValue;
            }


            public static Map<String,String> getDefaultValueMap(){
                Map<String,String> defaultValueMap = new HashMap<String, String>();
                for(Con e : values()){
                    defaultValueMap.put(e.getPropName(),e.getDefaultValue());
                }
                return defaultValueMap;
            }
        }
    }
}
