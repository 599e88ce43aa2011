/*
 * Shows a searchable list of channels: on open it lists the saved favorites, and the floating
 * button opens a keyword dialog whose search replaces the list with API results. Paging is driven
 * by the adapter's load-more listener, which appends a null placeholder row and calls
 * loadNextPage. That method removes the placeholder and appends the next page, using the query and
 * page token stored by the last successful search. The list, page token, query and favorites flag
 * survive recreation through onSaveInstanceState and onActivityCreated. Any pending request is
 * cancelled when the view is destroyed.
 */
package com.lorvara.likes.views.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.model.api.SearchResponse;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import app.favorites.FavoritesStore;
import app.tracker.common.core.adapter.ChannelListAdapter;
import app.tracker.common.core.api.ApiClientHolder;
import app.tracker.common.core.api.ApiInterceptor;
import app.tracker.common.core.api.ChannelApi;

import i.y;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import k.a0.a.a_2;
import k.x;
import k.z;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment {

    public RecyclerView recyclerView;
    public FloatingActionButton searchFab;
    public TextView hintText;
    public TextView favoritesTitle;
    public ProgressBar progressBar;
    public FirebaseAnalytics analytics;

    public ChannelApi api;
    /**
     * True only while the list holds favorites rather than search results; refreshFavorites relies
     * on it so that it never overwrites search results.
     */
    public boolean favoritesShown;
    public Toast toast;
    public ChannelListAdapter adapter;
    /**
     * The most recent search or next-page request, kept so onDestroyView can cancel it.
     */
    public Call<SearchResponse> call;

    /**
     * Backing list handed to the adapter. Its last element is null while a next-page request is in
     * flight.
     */
    public List<Channel> channels;
    /**
     * Token for the following page; null means the load-more listener stops paging and only clears
     * adapter.loading.
     */
    public String nextPageToken;
    public String prevPageToken;
    public String query;

    /**
     * Rebuilds the list and a new adapter from the favorites store. With a null or empty map the
     * list stays empty, the hint is shown and favoritesShown stays false.
     */
    public final void loadFavorites() {
        if (getContext() == null) return;

        favoritesShown = false;
        FavoritesStore store = new FavoritesStore(getContext());
        Map<String, Channel> favorites = store.loadFavorites();
        channels = new ArrayList<>();
        hintText.setVisibility(View.VISIBLE);
        favoritesTitle.setVisibility(View.GONE);

        if (favorites != null && favorites.size() != 0){
            hintText.setVisibility(View.GONE);
            favoritesTitle.setVisibility(View.VISIBLE);
            channels.addAll(favorites.values());
            favoritesShown = true;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChannelListAdapter(channels, R.id.searchFragment, recyclerView);
        recyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(() -> {
            // The placeholder must be the last element, because loadNextPage removes the element
            // at size - 1 when the request finishes. Unlike the restore path in onActivityCreated,
            // no insert notification is sent here.
            if (nextPageToken != null) {
                // a null item stands for the loading row
                channels.add(null);
                loadNextPage();
            } else adapter.loading = false;
        });
    }

    /**
     * Reloads only while favorites are on screen, so a displayed search result is left untouched.
     */
    public void refreshFavorites(){
        if (favoritesShown) loadFavorites();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client and its builder-created companion live in static ApiClientHolder fields, so
        // they are built once and reused by every later instance of this fragment.
        if (ApiClientHolder.httpClient == null) {
            y.b_2 clientBuilder = new y().b();

            clientBuilder.a(60,  TimeUnit.SECONDS);
            clientBuilder.b(60,  TimeUnit.SECONDS);
            clientBuilder.c(60,  TimeUnit.SECONDS);

            // Every request from the shared client passes through ApiInterceptor.INSTANCE.
            clientBuilder.e.add(ApiInterceptor.INSTANCE);
            ApiClientHolder.httpClient = new y(clientBuilder);
        }
        if (ApiClientHolder.retrofit == null) {
            x.b_2 retrofitBuilder = new x.b_2();

            retrofitBuilder.a("https://www.googleapis.com");
            retrofitBuilder.a(ApiClientHolder.httpClient);
            a_2 converterFactory = a_2.b();
            z.a(converterFactory, "factory == null");
            retrofitBuilder.d.add(converterFactory);
            ApiClientHolder.retrofit = retrofitBuilder.a();
        }
        // The API is created on each onCreate from the shared object built above.
        api = ApiClientHolder.retrofit.a(ChannelApi.class);

        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the adapter's active flag before the view goes away.
        adapter.active = false;

        //cancels the pending network call
        if (call != null && call.isExecuted()) {
            call.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle o) {
        // The whole list is stored as JSON, including a trailing null placeholder if a page load
        // is still in flight. The previous-page token is not saved.
        String json = new Gson().toJson(channels);
        o.putString("channels", json);
        o.putString("nextPageToken", nextPageToken);
        o.putString("query", query);
        o.putBoolean("isFavoritesShown", favoritesShown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        searchFab = view.findViewById(R.id.fab);
        hintText = view.findViewById(R.id.textView_searchHint);
        favoritesTitle = view.findViewById(R.id.textView_favoritesTitle);
        progressBar = view.findViewById(R.id.progressBar);
        // Fills the list with favorites first. On recreation, onActivityCreated then replaces this
        // adapter with one built from the saved state.
        loadFavorites();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    searchFab.show();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Any vertical scroll hides the button, downward always and upward only while it
                // is shown. A purely horizontal scroll (dy == 0) leaves it alone, and it reappears
                // once scrolling goes idle.
                if (dy > 0 || (dy < 0 && searchFab.isShown()))
                    searchFab.hide();
            }
        });
        searchFab.setOnClickListener((View v) -> {
            Context context = getContext();
            if (context == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomTheme_Dialog);
            View mView = ((NavigationActivity) getContext()).getLayoutInflater().inflate(R.layout.dialog_search, null);
            EditText editText = mView.findViewById(R.id.editText_keyword);

            // attach the custom layout to the dialog
            builder.setView(mView);
            // The positive button gets a null listener here and its real listener is attached in
            // the show listener. An AlertDialog's own button handler always dismisses the dialog,
            // so this keeps it open when the input is invalid.
            builder.setPositiveButton(android.R.string.search_go, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            AdView mAdView = mView.findViewById(R.id.adView);

            // Ad-free users get the ad view disabled and removed from the layout. Otherwise it is
            // enabled, shown and given a newly built request.
            if (((NavigationActivity) getContext()).isAdFree()) {
                ((NavigationActivity) getContext()).runOnUiThread(() -> {
                    mAdView.setEnabled(false);
                    mAdView.setVisibility(View.GONE);
                });
            }
            else ((NavigationActivity) getContext()).runOnUiThread(() -> {
                c.c.b.a.a.d_2 adRequest = new c.c.b.a.a.d_2.a_2().a();

                mAdView.setEnabled(true);
                mAdView.setVisibility(View.VISIBLE);
                mAdView.a(adRequest);
            });

            editText.setOnEditorActionListener((v1, actionId, event) -> {
                // Done, or a key pressed down, starts the search. The listener
                // returns true, so every editor action is consumed here.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // On empty input validateInput sets the field error and the dialog stays open.
                    // Otherwise the trimmed text is searched and the dialog closed.
                    if (validateInput(mView, editText)) {
                        search(editText.getText().toString().trim());
                        dialog.dismiss();
                    }
                }
                return true;
            });

            dialog.setOnShowListener(di -> {
                Button button = ((AlertDialog) di).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener((v12) -> {
                    if (validateInput(mView, editText)) {
                        search(editText.getText().toString().trim());
                        dialog.dismiss();
                    }
                });
                Button cancelButton = ((AlertDialog) di).getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener((v13) -> {
                    dialog.dismiss();
                });
                // The field is looked up again through the shown dialog, and the keyboard is
                // requested only if the input method service is available.
                EditText editText2 = ((AlertDialog) di).findViewById(R.id.editText_keyword);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText2, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            // The dialog is shown only while the activity is not finishing. Its window is then
            // stretched to full width, keeping wrap-content height.
            if (!((Activity) context).isFinishing()) {
                dialog.show();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(lp);
            }
        });

        return view;
    }

    /**
     * Returns false and puts an error on the field when the text is empty after trimming. For
     * example, "   " trims to length 0 and is rejected, while " abc " passes.
     */
    public final boolean validateInput(View v, EditText e) {
        if (e.getText().toString().trim().length() == 0) {
            e.setError(v.getContext().getString(R.string.error_field_empty));
            return false;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without saved state the favorites list from onCreateView stays as it is. With it, the
        // list, token, query and flag are restored and a fresh adapter is built over the restored
        // list.
        if (savedInstanceState != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Channel>>() { }.getType();

            channels = gson.fromJson(savedInstanceState.getString("channels"), type);
            nextPageToken = savedInstanceState.getString("nextPageToken");
            query = savedInstanceState.getString("query");
            favoritesShown = savedInstanceState.getBoolean("isFavoritesShown");

            // Visibility is adjusted only from the restored data. The hint stays hidden once
            // anything is listed, and the favorites title shows only if favorites were on screen.
            if (channels.size() >0) hintText.setVisibility(View.GONE);
            if (!favoritesShown) favoritesTitle.setVisibility(View.GONE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ChannelListAdapter(channels, R.id.searchFragment, recyclerView);
            recyclerView.setAdapter(adapter);


            // Same paging rule as in loadFavorites, but here the adapter is also told about the
            // inserted placeholder row at the end.
            adapter.onLoadMoreListener = () -> {
                if (nextPageToken != null) {
                    channels.add(null);
                    adapter.notifyItemRangeInserted(channels.size() - 1, 1);
                    loadNextPage();
                }
                else adapter.loading = false;
            };
        }
    }

    /**
     * Logs the search term to analytics and shows the progress bar before sending the first-page
     * request, which passes no page token.
     */
    public final void search(String q) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, q);
        analytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);

        progressBar.setVisibility(View.VISIBLE);
        // The call is kept in a field so the pending request can be cancelled in onDestroyView().
        call = api.searchChannels(q, null);

        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                progressBar.setVisibility(View.GONE);

                // Failed responses and responses arriving after the fragment is detached are
                // dropped silently; the progress bar has already been hidden.
                if (!response.isSuccessful()) return;
                if (!SearchFragment.this.isAdded()) return;

                SearchResponse body = response.body();

                // With zero results the current list, query and tokens are kept and only a
                // not-found toast is shown.
                if (body.getItems().size() < 1) {
                    Toast.makeText(getContext(), SearchFragment.this.getString(R.string.toast_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                hintText.setVisibility(View.GONE);
                favoritesTitle.setVisibility(View.GONE);
                SearchFragment.this.favoritesShown = false;
                // The query is stored only after a non-empty result, so later pages always
                // continue the last search that returned items.
                SearchFragment.this.query = q;
                nextPageToken = body.getNextPageToken();
                prevPageToken = body.getPrevPageToken();

                // The list is cleared in place rather than replaced, because the adapter was built
                // over this same list object.
                channels.clear();

                for (int i = 0; i < body.getItems().size(); i++) {
                    String channelTitle, channelId, Thumbnails_Default;
                    SearchResponse.Snippet snippet = body.getItems().get(i).getSnippet();

                    channelId = snippet.getChannelId();
                    channelTitle = snippet.getTitle();

                    // Items without thumbnails fall back to a fixed image address, so every
                    // Channel gets a thumbnail string.
                    if (snippet.getThumbnails()!= null)
                        Thumbnails_Default = snippet.getThumbnails().getaDefault().getUrl();
                    else
                        Thumbnails_Default =
                                "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/white.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";

                    Channel channel = new Channel(channelId, channelTitle, Thumbnails_Default);
                    channels.add(channel);
                }

                adapter.notifyDataSetChanged();
                // A new result set starts at the top, not at the scroll position of the previous
                // list.
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Any earlier toast is cancelled so failure messages do not queue up. A new one is
                // shown only while the fragment is attached to an activity.
                if (toast != null) toast.cancel();
                if (getActivity() != null && SearchFragment.this.isAdded()) {
                    toast = Toast.makeText(getContext(), SearchFragment.this.getString(R.string.network_failed),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    /**
     * Precondition: the load-more listener has already appended the null placeholder, and query
     * and nextPageToken come from the last successful search.
     */
    public final void loadNextPage() {
        call = api.nextPage(this.query, nextPageToken);

        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                String channelTitle, channelId, thumbnails_Default;
                // drop the loading row
                channels.remove(channels.size() - 1);
                adapter.notifyItemRangeRemoved(channels.size(), 1);
                // Clearing the flag lets the adapter fire load-more again, even after an
                // unsuccessful response.
                adapter.loading = false;

                if (!response.isSuccessful()) return;
                SearchResponse body = response.body();

                // An empty page shows a toast and keeps the old tokens, so a later scroll asks for
                // the same page again.
                if (body.getItems().size() < 1) {
                    Toast.makeText(getContext(), SearchFragment.this.getString(R.string.toast_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                nextPageToken = body.getNextPageToken();
                prevPageToken = body.getPrevPageToken();

                for (int i = 0; i < body.getItems().size(); i++) {
                    SearchResponse.Snippet snippet = body.getItems().get(i).getSnippet();

                    channelId = snippet.getChannelId();
                    channelTitle = snippet.getTitle();

                    if (snippet.getThumbnails()!= null)
                        thumbnails_Default = snippet.getThumbnails().getaDefault().getUrl();
                    else
                        thumbnails_Default =
                                "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/white.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";

                    Channel channel = new Channel(channelId, channelTitle, thumbnails_Default);
                    // New items are appended after the existing ones; the list is not cleared as
                    // it is in search.
                    channels.add(channel);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                // Failure also removes the placeholder at the end and clears the loading flag
                // before any message, so paging can be retried.
                channels.remove(channels.size() - 1);
                adapter.notifyItemRangeRemoved(channels.size(), 1);
                adapter.loading = false;
                if (toast != null) toast.cancel();
                if (getActivity() != null && SearchFragment.this.isAdded()) {
                    toast = Toast.makeText(getContext(), SearchFragment.this.getString(R.string.network_failed),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }
}
