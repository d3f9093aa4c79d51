/*
 * Serializes a string-keyed map to JSON text through one shared Gson instance.
 */
package com.yc.common;

import com.google.gson.Gson;

import java.util.Map;

/**
 * JSON工具类
 */
public class JsonTool
{

    private static final Gson gson = new Gson();

    public static String toString(final Map<String, Object> map)
    {
        return gson.toJson(map);
    }
}
