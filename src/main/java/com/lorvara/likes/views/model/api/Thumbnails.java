/*
 * Gson model of a thumbnails object; only the default size is mapped.
 */
package com.lorvara.likes.views.model.api;

import com.google.gson.annotations.SerializedName;

public class Thumbnails {

    /**
     * default is a Java keyword, so SerializedName maps that JSON key onto aDefault.
     */
    @SerializedName("default")
    public Thumbnail aDefault;

    public Thumbnail getaDefault() {
        return aDefault;
    }

    public static class Thumbnail {
        public String url;

        public String getUrl() {
            return url;
        }
    }
}
