/*
 * Reads saved favorites from the "favs" preferences file and turns that JSON back into a
 * string-keyed map of Channel objects, using a Gson type token so the generic map type survives.
 */
package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvara.likes.views.model.Channel;

import java.lang.reflect.Type;
import java.util.Map;

public class FavoritesStore {

    public Context context;
    public int mode = Context.MODE_PRIVATE;

    public FavoritesStore(Context context) {
        this.context = context;
    }

    public Map<String, Channel> loadFavorites() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("favs", mode);
        // If nothing was stored, json is null and Gson returns null, so callers get null rather
        // than an empty map.
        String json = sharedPreferences.getString("favs", null);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Channel>>() {}.getType();
        return gson.fromJson(json, type);
    }
}
