/*
 * A video of a post, holding only its url.
 */
package com.zalverel.object;

import java.io.Serializable;

public class Video implements Serializable {
    public String url;

    public Video(String url) {
        this.url = url;
    }
}
