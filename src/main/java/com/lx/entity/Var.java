/*
 * String-keyed map whose getStr turns any stored value into text through String.valueOf and keeps
 * null as null.
 */
package com.lx.entity;

import java.util.HashMap;

/**
 * 通用参数Map
 */
public class Var extends HashMap<String, Object> {

    public String getStr(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }
}
