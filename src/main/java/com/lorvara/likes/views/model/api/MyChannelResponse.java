/*
 * Gson model of the mine=true channels reply: the signed-in user's channel id, title and default
 * thumbnail, reached through items, snippet and thumbnails.
 */
package com.lorvara.likes.views.model.api;

import java.util.List;

public class MyChannelResponse {

    public List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    /**
     * Here the channel id sits on the item itself, unlike SearchResponse, which keeps channelId
     * inside the snippet.
     */
    public static class Item {
        public String id;
        public Snippet snippet;

        public String getId() {
            return id;
        }

        public Snippet getSnippet() {
            return snippet;
        }
    }

    public static class Snippet {
        public String title;
        public Thumbnails thumbnails;

        public String getTitle() {
            return title;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }
    }
}
