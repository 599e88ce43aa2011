package app.favorites;

import android.content.Context;

/**
 * Holds what reading the "miscs" preferences needs.
 */
public class MiscStore {

    public Context context;
    public int mode = Context.MODE_PRIVATE;

    public MiscStore(Context context) {
        this.context = context;
    }
}
