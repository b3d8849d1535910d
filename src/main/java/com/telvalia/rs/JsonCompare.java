package com.telvalia.rs;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *Json属性比较功能
 */
public class JsonCompare {
    private static Logger log = Logger.getLogger(JsonCompare.class);

    /*
    * 判断json中是否具有相应的key
    * param jo jsonObject对象
    * param attr key
    * return true 此JsonObject对象包含给定的键名称，否则返回 false。
     */
    public static boolean hasKey(JSONObject jo, String attr) {
        // A null jo throws NullPointerException here instead of returning false.
        return jo.has(attr);
    }

    /*
    *设备类型变比：遍历新JSON的属性，目前始终返回空的JSONArray
     */
    public static JSONArray deviceChangeVal(JSONObject newObj, JSONObject oldObj) {
        // A null newObj throws NullPointerException at keySet before the empty array is returned.
        for (String key : newObj.keySet()) {

        }
        return new JSONArray();
    }

}
