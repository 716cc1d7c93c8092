/*
 * Copies a JSON object's top-level entries into a HashMap; nested objects and arrays stay as
 * org.json values and are not converted in turn.
 */
package com.velvevan.velvevan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJson {

    /**
     * Top-level names of a JSON object with their values.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // For a JSON null, org.json's get gives JSONObject.NULL, not Java null.
            map.put(key, json.get(key));
        }
        return map;
    }
}
