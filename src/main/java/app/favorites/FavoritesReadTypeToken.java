package app.favorites;

import com.google.gson.reflect.TypeToken;
import com.lorvara.likes.views.model.Channel;

import java.util.Map;

// Gson type token for the favorites map
public class FavoritesReadTypeToken extends TypeToken<Map<String, Channel>> {

    /**
     * Subclassing keeps the full Map<String, Channel> type readable at runtime, so Gson can
     * deserialize into it.
     */
    public FavoritesReadTypeToken(FavoritesStore store) {
    }
}
