/*
 * Handles the Retrofit reply for a channel banner. When the reply succeeds and lists at least one
 * item, it loads the mobile banner image through Picasso into the fragment's banner view. It then
 * builds a palette from the bitmap and pushes its colours onto the fragment's background, title,
 * counters, borders and icons, and onto the hosting NavigationActivity. The reply, the bitmap and
 * the palette each arrive later than the request, so attachment of the fragment is checked again
 * before the views are touched.
 */
package app.live;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import b.u.a.Palette;
import b.u.a.c_2;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.lorvara.likes.views.R;
import com.lorvara.likes.views.animator.ColorAnimator;
import com.lorvara.likes.views.model.api.BannerResponse;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BannerCallback implements Callback<BannerResponse> {
    /**
     * Fragment whose views and fields this callback reads and writes, kept for the life of the
     * callback and of the Target it creates.
     */
    public final LiveFragment fragment;

    public BannerCallback(LiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<BannerResponse> call, Response<BannerResponse> response) {
        if (response.isSuccessful()) {
            BannerResponse body = response.body();
            // An empty item list leaves the banner and all colours as they are.
            if (body.getItems().size() != 0) {
                Uri image = Uri.parse(body.getBannerMobileImageUrl());
                // Checked before getResources(), which needs the fragment to be attached to a
                // context.
                if (!fragment.isAdded()) return;
                // The height is a fixed dimension, while the width is read from the background
                // layout at the moment the reply arrives. centerInside then scales the image to
                // fit wholly inside that width-by-height box, keeping its aspect ratio.
                int height = (int) fragment.getResources().getDimension(R.dimen.thumbnail_size);
                RequestCreator creator = Picasso.get().load(image.toString());
                int width = fragment.backgroundLayout.getWidth();
                creator.resize(width, height).centerInside();
                // Storing the Target in bannerTarget keeps a strong reference to it while the load
                // runs, since Picasso holds targets only weakly.
                creator.into(fragment.bannerTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The bitmap can arrive after the fragment has been detached, so no view
                        // is touched in that case.
                        if (!fragment.isAdded()) return;
                        fragment.banner.setImageBitmap(bitmap);
                        Palette.Builder builder = Palette.from(bitmap);
                        // swatch.a() generates the text colours before they are read
                        Palette.PaletteAsyncListener done = palette -> {
                            Palette.Swatch swatch = palette.e;
                            if (swatch == null) {
                                Log.e("Live", "Null swatch :(");
                                return;
                            }
                            // The layout may have been cleared between the image load and palette
                            // generation.
                            if (fragment.backgroundLayout == null) return;
                            ColorAnimator.ofBackgroundColor(fragment.backgroundLayout, swatch.d).start();
                            swatch.a();
                            ((NavigationActivity) fragment.context).applyColors(swatch.d, swatch.h);
                            swatch.a();
                            fragment.channelTitleView.setTextColor(swatch.h);
                            swatch.a();
                            // Labels, counters, borders and the three small icons take swatch.g,
                            // while the title and the two buttons take swatch.h.
                            fragment.subscriberLabel.setTextColor(swatch.g);
                            swatch.a();
                            fragment.subscriberCountView.setTextColor(swatch.g);
                            swatch.a();
                            fragment.viewCountView.setTextColor(swatch.g);
                            swatch.a();
                            fragment.commentCountView.setTextColor(swatch.g);
                            swatch.a();
                            fragment.videoCountView.setTextColor(swatch.g);
                            swatch.a();
                            fragment.border1.setBackgroundColor(swatch.g);
                            swatch.a();
                            fragment.border2.setBackgroundColor(swatch.g);
                            swatch.a();
                            fragment.border3.setBackgroundColor(swatch.g);
                            swatch.a();
                            fragment.border4.setBackgroundColor(swatch.g);
                            swatch.a();
                            // SRC_IN keeps each icon's shape from its alpha and replaces its
                            // colour with the swatch colour.
                            fragment.subscribeButton.setColorFilter(swatch.h, PorterDuff.Mode.SRC_IN);
                            swatch.a();
                            fragment.favoriteButton.setColorFilter(swatch.h, PorterDuff.Mode.SRC_IN);
                            swatch.a();
                            fragment.viewIcon.setColorFilter(swatch.g, PorterDuff.Mode.SRC_IN);
                            swatch.a();
                            fragment.commentIcon.setColorFilter(swatch.g, PorterDuff.Mode.SRC_IN);
                            swatch.a();
                            fragment.videoIcon.setColorFilter(swatch.g, PorterDuff.Mode.SRC_IN);
                        };
                        if (done == null) {
                            throw new IllegalArgumentException("listener can not be null");
                        } else {
                            // generates the palette in the background and reports to the listener
                            new c_2(builder, done).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{builder.b_4});
                        }
                    }

                    // A failed image load changes nothing, so the previous banner and colours
                    // remain.
                    @Override
                    public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(final Drawable placeHolderDrawable) {

                    }
                });
            }
        }
    }

    /**
     * A failed banner request likewise leaves the screen unchanged.
     */
    @Override
    public void onFailure(Call<BannerResponse> call, Throwable t) {
    }
}
