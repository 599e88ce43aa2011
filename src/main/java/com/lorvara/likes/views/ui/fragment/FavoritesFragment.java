/*
 * Shows the saved favorite channels as a list, with a hint when there are none. onAttach stores
 * the context, and onCreateView binds the views and calls loadFavorites. loadFavorites reads
 * FavoritesStore afresh on each call and replaces the adapter.
 */
package com.lorvara.likes.views.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.favorites.FavoritesStore;
import app.tracker.common.core.adapter.ChannelListAdapter;

import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoritesFragment extends Fragment {

    public RecyclerView recyclerView;
    public TextView hintView;
    public Context context;

    public void loadFavorites() {
        // Returns before touching any view when no context is stored yet. The views must already
        // be bound, because they are used without checks.
        if (context == null) {
            return;
        }
        // Shown by default; hidden only if the store returns a non-null, non-empty map.
        hintView.setVisibility(View.VISIBLE);

        Map<String, Channel> favoritesMap = new FavoritesStore(context).loadFavorites();
        final List<Channel> channels = new ArrayList<>();

        if (favoritesMap != null && favoritesMap.size() != 0) {
            hintView.setVisibility(View.GONE);
            channels.addAll(favoritesMap.values());
        }

        // Passes this screen's id, just as MyChannelFragment passes its own.
        ChannelListAdapter adapter = new ChannelListAdapter(channels, R.id.favoritesFragment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        hintView = view.findViewById(R.id.textView_favoritesHint);
        // Relies on onAttach having stored the context earlier in the lifecycle; otherwise the
        // list stays unset.
        loadFavorites();
        return view;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
    }

}
