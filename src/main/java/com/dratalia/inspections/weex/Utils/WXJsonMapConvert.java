/*
 * Recursively turns org.json values into plain Java collections: objects become HashMaps and
 * arrays become ArrayLists to any depth, while other values are stored as get returns them, so
 * JSON null stays JSONObject.NULL.
 */
package com.dratalia.inspections.weex.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXJsonMapConvert {
    /**
     * A key whose value cannot be read is printed and skipped, and the remaining keys are still
     * converted.
     */
    public static HashMap<String, Object> JsonObject2HashMap(JSONObject object) {
        HashMap<String, Object> listDatas = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                if (object.get(key) instanceof JSONObject) {
                    listDatas.put(key, JsonObject2HashMap((JSONObject) object.get(key)));
                } else if (object.get(key) instanceof JSONArray) {
                    listDatas.put(key, JsonArray2HashMap((JSONArray) object.get(key)));
                } else {
                    listDatas.put(key, object.get(key));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listDatas;
    }

    /**
     * Keeps element order and converts nested values the same way, e.g. [1,{"a":2}] becomes [1,
     * {a=2}]; an unreadable element is printed and left out.
     */
    public static ArrayList<Object> JsonArray2HashMap(JSONArray jsonArray) {
        ArrayList<Object> listDatas = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i) instanceof JSONObject) {
                    listDatas.add(JsonObject2HashMap((JSONObject) jsonArray.get(i)));
                } else if (jsonArray.get(i) instanceof JSONArray) {

                    listDatas.add(JsonArray2HashMap((JSONArray) jsonArray.get(i)));
                } else {
                    listDatas.add(jsonArray.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listDatas;
    }

}
