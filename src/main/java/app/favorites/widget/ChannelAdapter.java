/*
 * Lists Channel entries in a RecyclerView on the widget setup screen, where a null entry stands
 * for a loading row. getItemViewType gives type 1 for a channel and 0 for null, and
 * onCreateViewHolder inflates a card or progress layout to match. onBindViewHolder fills each card
 * with its thumbnail and title. Clicking a card logs an analytics event and passes the channel to
 * WidgetConfigurationActivity.configureWidget. The context field is set from the parent when
 * holders are created, and binding and clicks use it.
 */
package app.favorites.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.ui.activity.WidgetConfigurationActivity;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Channel> channels;
    /**
     * Stays null until onCreateViewHolder runs; binding reads resources from it, and the click
     * cast requires it to be a WidgetConfigurationActivity.
     */
    public Context context = null;
    /**
     * When false, Picasso is not called, but the thumbnail is still sized to thumbnail_size.
     */
    public boolean showThumbnails = true;

    public ChannelAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_channel, parent, false);
            holder = new ChannelViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            holder = new ProgressViewHolder(view);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        // The count includes null loading entries, since each one gets its own progress row.
        return channels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChannelViewHolder) {
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
            final Channel channel = channels.get(position);
            if (showThumbnails) Picasso.get().load(channel.getUrl()).into(channelHolder.thumbnailView, null);
            // Width and height are reset on every bind to the thumbnail_size dimension in pixels,
            // overriding the layout file's size.
            channelHolder.thumbnailView.getLayoutParams().width = context.getResources()
                    .getDimensionPixelOffset(R.dimen.thumbnail_size);
            channelHolder.thumbnailView.getLayoutParams().height = context.getResources()
                    .getDimensionPixelOffset(R.dimen.thumbnail_size);
            channelHolder.titleView.setText(channel.getTitle());
            channelHolder.cardView.setOnClickListener(view -> {
                // The id comes from the channel captured for this bound position, not from the
                // holder's current position.
                String id = channel.getId();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
                // Logs "channel_click_widget" with the channel id as the item name, before the
                // widget is configured.
                FirebaseAnalytics.getInstance(context).logEvent("channel_click_widget", bundle);

                ((WidgetConfigurationActivity) context).configureWidget(channel);
            });
        } else ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, the list [A, null] gives types 1 and 0, so the second row shows a spinner.
        return (channels.get(position) != null) ? 1 : 0;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView titleView;
        public ImageView thumbnailView;

        public ChannelViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.layout);
            titleView = view.findViewById(R.id.textView_title);
            thumbnailView = view.findViewById(R.id.imageView_icon);
        }
    }
}
