package com.hh.frame.dbobj.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One column of a table as the table DDL needs it: name, type, the length part of the type
 * (define), default value, comment, and further properties by name.
 */
public class ColDefineBean {

    private String name;
    private String type;
    /** 类型的长度部分, 如 "(20)" */
    private String define;
    private String defValue;
    private String comment;
    private Map<String, String> props = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefine() {
        return define;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void addProp(String key, String value) {
        props.put(key, value);
    }

    public String getProp(String key) {
        return props.get(key);
    }
}
