/*
 * Adds navigation and paging to the shared channel adapter. Binding wires each card to the hosting
 * NavigationActivity's Live screen and tags it with this list's screen id. The three-argument
 * constructor installs a scroll listener that asks for the next page. The loading and active flags
 * gate that listener, and the owner of the adapter is expected to reset loading.
 */
package app.tracker.common.core.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import app.favorites.widget.ChannelAdapter;

import java.util.List;

/**
 * The app's channel list: a row tap opens the channel's Live screen. Given the RecyclerView,
 * scrolling down to its last row, while it is the list's adapter, asks the load-more listener once,
 * until loading is reset.
 */
public class ChannelListAdapter extends ChannelAdapter {

    /**
     * Called once each time the last row is reached; the implementer must set loading back to
     * false before another call can happen.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Passed to showLive as the screen Live returns to. It must be a bottom navigation item id,
     * because NavigationActivity later looks it up in the menu to check it.
     */
    public final int screenId;
    public OnLoadMoreListener onLoadMoreListener;
    /**
     * Set to true just before onLoadMore runs; while it stays true, further scrolls to the end
     * never trigger another load.
     */
    public boolean loading;
    /**
     * When false, the scroll listener ignores every scroll, so paging can be switched off without
     * removing the listener.
     */
    public boolean active = true;

    public ChannelListAdapter(List<Channel> channels, int screenId) {
        super(channels);
        this.screenId = screenId;
    }

    public ChannelListAdapter(List<Channel> channels, int screenId, RecyclerView recyclerView) {
        this(channels, screenId);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // The cast assumes the RecyclerView uses a LinearLayoutManager; any other manager
                // throws ClassCastException on the first scroll.
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                // Only downward scrolls count. The adapter check keeps a listener left on a
                // RecyclerView whose adapter was replaced from firing. With 20 rows the last
                // visible position must be 19.
                if (dy > 0 && active && !loading && onLoadMoreListener != null
                        && view.getAdapter() == ChannelListAdapter.this
                        && layoutManager.findLastVisibleItemPosition() == getItemCount() - 1) {
                    loading = true;
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof ChannelViewHolder) {
            // channels and context come from ChannelAdapter. The lambda captures this row's
            // channel, and context must be a NavigationActivity or the tap throws
            // ClassCastException.
            Channel channel = channels.get(position);
            ((ChannelViewHolder) holder).cardView.setOnClickListener(view ->
                    ((NavigationActivity) context).showLive(channel, screenId));
        }
    }
}
