/*
 * Stand-in for the Facebook SDK 3 (its published AAR needs support-v4 builds no registry serves; sign-in is a service not rebuilt): a user as the Graph API gives it.
 */
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A user's fields, read from their JSON. */
public class GraphUser {

    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getFirstName() {
        return json.optString("first_name", null);
    }

    public String getLastName() {
        return json.optString("last_name", null);
    }

    /** MM/dd/yyyy. */
    public String getBirthday() {
        return json.optString("birthday", null);
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
