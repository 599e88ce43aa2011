/*
 * Holds a channel's id, title and url. NavigationActivity passes all three to the Live screen and
 * rebuilds a Channel from an intent's JSON extra through Gson.
 */
package com.lorvara.likes.views.model;

public class Channel {

    public String id;
    public String title;
    public String url;

    public Channel(String id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
