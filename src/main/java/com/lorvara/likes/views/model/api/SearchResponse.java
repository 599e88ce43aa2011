/*
 * Gson model of one channel search page. nextPageToken goes back to ChannelApi as pageToken to
 * fetch the following page, and it stays null when the reply omits it.
 */
package com.lorvara.likes.views.model.api;

import java.util.List;

public class SearchResponse {

    public String nextPageToken;
    public String prevPageToken;
    public List<Item> items;

    public String getNextPageToken() {
        return nextPageToken;
    }

    public String getPrevPageToken() {
        return prevPageToken;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * A search item exposes only its snippet; the channel id for later ChannelApi lookups is read
     * from snippet.channelId.
     */
    public static class Item {
        public Snippet snippet;

        public Snippet getSnippet() {
            return snippet;
        }
    }

    public static class Snippet {
        public String channelId;
        public String title;
        public Thumbnails thumbnails;

        public String getChannelId() {
            return channelId;
        }

        public String getTitle() {
            return title;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }
    }
}
