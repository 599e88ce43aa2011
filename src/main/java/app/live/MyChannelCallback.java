/*
 * Receives the reply listing the user's channels and appends each channel not yet shown to the
 * fragment's list and adapter. On a network failure it replaces any visible toast with a
 * network-failure message. It reaches the fragment through the TokenFetchTask it was built with.
 */
package app.live;

import android.view.View;
import android.widget.Toast;

import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.model.api.MyChannelResponse;
import com.lorvara.likes.views.ui.fragment.MyChannelFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyChannelCallback implements Callback<MyChannelResponse> {
    public final MyChannelFragment.TokenFetchTask holder;

    public MyChannelCallback(MyChannelFragment.TokenFetchTask holder) {
        this.holder = holder;
    }

    @Override
    public void onResponse(final Call<MyChannelResponse> call, final Response<MyChannelResponse> response) {
        if (response.isSuccessful()) {
            MyChannelResponse body = response.body();
            // A non-empty reply hides the hint even when every item is already listed.
            if (body.getItems().size() > 0) {
                holder.fragment.hintView.setVisibility(View.GONE);

                for (MyChannelResponse.Item item : body.getItems()) {
                    String id = item.getId();
                    // channelIds filters out repeated ids, so a repeated reply adds no rows.
                    // channels and channelIds must therefore always be updated together.
                    if (!holder.fragment.channelIds.contains(id)) {
                        String title = item.getSnippet().getTitle();
                        String thumbnail = item.getSnippet().getThumbnails().getaDefault().getUrl();
                        Channel channel = new Channel(id, title, thumbnail);
                        holder.fragment.channels.add(channel);
                        holder.fragment.channelIds.add(id);
                        // The new row is always last; for example, with 3 channels before the add,
                        // position 3 is reported.
                        holder.fragment.adapter.notifyItemInserted(holder.fragment.channels.size() - 1);
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(final Call<MyChannelResponse> call, final Throwable t) {
        // Cancelling first stops toasts from queueing up when failures repeat.
        if (holder.fragment.toast != null) {
            holder.fragment.toast.cancel();
        }

        // getString needs the fragment to be attached, so nothing is shown once it has left its
        // activity.
        if (holder.fragment.getActivity() != null && holder.fragment.isAdded()) {
            holder.fragment.toast = Toast.makeText(holder.context, holder.fragment.getString(R.string.network_failed), Toast.LENGTH_SHORT);
            holder.fragment.toast.show();
        }
    }
}
