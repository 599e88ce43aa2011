// Stand-in for AndroidX Palette's generating task under its shrunk name.
package b.u.a;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public final class c_2 extends AsyncTask<Bitmap, Void, Palette> {

    private final Palette.PaletteAsyncListener listener;

    /**
     * The builder is ignored here; the palette comes from the bitmap passed to execute.
     */
    public c_2(Palette.Builder builder, Palette.PaletteAsyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected Palette doInBackground(Bitmap... bitmaps) {
        return new Palette(androidx.palette.graphics.Palette.from(bitmaps[0]).generate());
    }

    @Override
    protected void onPostExecute(Palette palette) {
        listener.onGenerated(palette);
    }
}
