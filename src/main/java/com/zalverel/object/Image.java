/*
 * An image of a post, holding only its big thumbnail url, built either from the server's JSON or
 * from the single url a database row keeps.
 */
package com.zalverel.object;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Serializable {
    private String big_thumb_url;

    /**
     * Reads an image object of the server's JSON; big_thumb_url is required.
     */
    public Image(JSONObject json_data) throws JSONException {
        this.big_thumb_url = json_data.getString("big_thumb_url");
    }

    /**
     * A database row keeps one image url, which becomes the big thumb.
     */
    public Image(String url) {
        this.big_thumb_url = url;
    }

    public String getBig_thumb_url() {
        return big_thumb_url;
    }
}
