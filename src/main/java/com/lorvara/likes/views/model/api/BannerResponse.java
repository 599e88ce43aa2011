/*
 * Gson model of the brandingSettings channel reply, nested down to the mobile banner image URL.
 */
package com.lorvara.likes.views.model.api;

import java.util.List;

public class BannerResponse {

    public List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    /** The first item's mobile banner URL. */
    public String getBannerMobileImageUrl() {
        // Walks the chain unchecked, so a null or empty items list, or any missing level, throws
        // instead of returning null.
        return items.get(0).brandingSettings.image.bannerMobileImageUrl;
    }

    public static class Item {
        public BrandingSettings brandingSettings;
    }

    public static class BrandingSettings {
        public Image image;
    }

    public static class Image {
        public String bannerMobileImageUrl;
    }
}
