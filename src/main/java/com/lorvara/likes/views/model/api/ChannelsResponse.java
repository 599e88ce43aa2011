/*
 * Gson model of the channels reply used for statistics. Each count stays a string as received, and
 * any field absent from the JSON stays null.
 */
package com.lorvara.likes.views.model.api;

import java.util.List;

public class ChannelsResponse {

    public List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    /**
     * id lets a caller match an item to the channel it asked for. items is null when the reply has
     * no items key.
     */
    public static class Item {
        public String id;
        public Statistics statistics;

        public Statistics getStatistics() {
            return statistics;
        }
    }

    public static class Statistics {
        public String viewCount;
        public String commentCount;
        public String subscriberCount;
        /**
         * Boxed so that an absent flag reads as null, not false; callers must check for null
         * before unboxing.
         */
        public Boolean hiddenSubscriberCount;
        public String videoCount;

        public String getViewCount() {
            return viewCount;
        }

        public String getCommentCount() {
            return commentCount;
        }

        public String getSubscriberCount() {
            return subscriberCount;
        }

        public Boolean getHiddenSubscriberCount() {
            return hiddenSubscriberCount;
        }

        public String getVideoCount() {
            return videoCount;
        }
    }
}
