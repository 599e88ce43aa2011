// Stand-in for AndroidX Palette under its shrunk name: hands on to androidx.palette.graphics.Palette.
package b.u.a;

import android.graphics.Bitmap;

public final class Palette {

    /** The dominant swatch, or null. */
    public final Swatch e;

    Palette(androidx.palette.graphics.Palette palette) {
        androidx.palette.graphics.Palette.Swatch dominant = palette.getDominantSwatch();
        e = dominant == null ? null : new Swatch(dominant);
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public static final class Builder {
        public final Bitmap b_4;

        Builder(Bitmap bitmap) {
            b_4 = bitmap;
        }
    }

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    public static final class Swatch {
        /** colour */
        public final int d;
        /** body text colour, ready after a() */
        public int g;
        /** title text colour, ready after a() */
        public int h;
        private final androidx.palette.graphics.Palette.Swatch swatch;

        Swatch(androidx.palette.graphics.Palette.Swatch swatch) {
            this.swatch = swatch;
            d = swatch.getRgb();
        }

        /** Makes the text colours ready. */
        public void a() {
            g = swatch.getBodyTextColor();
            h = swatch.getTitleTextColor();
        }
    }
}
