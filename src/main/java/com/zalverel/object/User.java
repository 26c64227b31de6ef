/*
 * A post's author as id and name, built from the author object of the server's JSON or from the
 * JSON text kept in a saved row's author column.
 */
package com.zalverel.object;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The author of a post.
 */
public class User implements Serializable {
    public int id;
    public String name;

    /**
     * Reads the author object of the server's JSON; id and name are required.
     */
    public User(JSONObject json_data) throws JSONException {
        this.id = json_data.getInt("id");
        this.name = json_data.getString("name");
    }

    /**
     * Rebuilds a User from the author column of a saved row, which holds the author's JSON
     * object as text. Text that is no such object is logged and gives null.
     */
    public static User decodeForSQLite(String encoded) {
        try {
            return new User(new JSONObject(encoded));
        } catch (JSONException ex) {
            Crashlytics.logException(ex);
            // Callers must cope with a null author; a row whose author column holds no JSON object
            // ends up with none.
            return null;
        }
    }
}
