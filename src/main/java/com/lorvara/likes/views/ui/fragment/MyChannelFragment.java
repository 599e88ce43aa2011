/*
 * Lists the signed-in user's own channel, fetched with an OAuth token. onCreate builds the
 * instance held in retrofit, and onCreateView binds the views and calls setupList to create empty
 * lists and the adapter. onActivityCreated then calls fetchChannel, which starts TokenFetchTask to
 * get a token in the background. With a token, the task enqueues getMyChannel and passes itself to
 * MyChannelCallback.
 */
package com.lorvara.likes.views.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tracker.common.core.adapter.ChannelListAdapter;
import app.tracker.common.core.api.ChannelApi;
import app.live.MyChannelCallback;

import c.c.c.f.f_2;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.firebase.auth.FirebaseAuth;
import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.model.api.MyChannelResponse;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import k.j_2;
import k.x;
import k.z;
import retrofit2.Call;

public class MyChannelFragment extends Fragment {

    public RecyclerView recyclerView;
    public TextView hintView;
    public Toast toast;
    /**
     * Passed as the scope to the token request in TokenFetchTask.
     */
    public String authScope = "oauth2:https://www.googleapis.com/auth/youtube.readonly";
    public ChannelApi youtubeApi;
    public Call<MyChannelResponse> channelCall;
    public List<String> channelIds;
    public List<Channel> channels;
    public Context context;
    public x retrofit;
    public ChannelListAdapter adapter;

    /**
     * Used by TokenFetchTask.onPostExecute to reset the hint.
     */
    public static void updateHintFor(MyChannelFragment fragment, boolean loading) {
        fragment.updateHint(loading);
    }

    public final void updateHint(boolean loading) {
        // getString needs the fragment attached to its activity; this check turns calls made after
        // detach into no-ops.
        if (isAdded()) {
            hintView.setText(getString(loading ?
                    R.string.textView_myChannelHint_loading :
                    R.string.textView_myChannelHint));
        }
    }

    /**
     * Requires setupList to have run, since channels and adapter are created there.
     */
    public void clearChannels() {
        channels.clear();
        adapter.notifyDataSetChanged();
    }

    public void setupList() {
        // Each onCreateView replaces the lists and the adapter, dropping any earlier contents.
        channels = new ArrayList<>();
        channelIds = new ArrayList<>();

        hintView.setVisibility(View.VISIBLE);

        adapter = new ChannelListAdapter(channels, R.id.myChannelFragment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void fetchChannel() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // With no signed-in user, no request is made and the hint keeps its laid-out text.
        f_2 user = auth.a();
        if (user != null) {
            updateHint(true);
            // user.c() is passed as the account name; the task runs on AsyncTask's background
            // executor.
            new TokenFetchTask(context, user.c(), authScope).execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment with only the base URL and the converter; unlike the activity's
        // holders, no client is assigned here.
        x.b_2 builder = new x.b_2();
        builder.a("https://www.googleapis.com");
        k.a0.a.a_2 converterFactory = k.a0.a.a_2.b();
        List<j_2.a_2> converterFactories = builder.d;
        z.a(converterFactory, "factory == null");
        converterFactories.add(converterFactory);
        retrofit = builder.a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_channel, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        hintView = view.findViewById(R.id.textView_myChannelHint);
        setupList();
        return view;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetching starts only once the host activity exists, since the task may cast context to
        // NavigationActivity.
        fetchChannel();
    }

    public class TokenFetchTask extends AsyncTask<Void, Void, Void> {
        public MyChannelFragment fragment = MyChannelFragment.this;
        public Context context;
        public String accountName;
        public String scope;

        public TokenFetchTask(Context ctx, String account, String scopeName) {
            context = ctx;
            accountName = account;
            scope = scopeName;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Any GoogleAuthException other than the recoverable one is swallowed and leaves token
            // null, so no request is made; an IOException is logged.
            try {
                String token = null;
                try {
                    token = c.c.b.a.b.a_2.a(context, accountName, scope);
                } catch (UserRecoverableAuthException userRecoverableException) {
                    // Requires the host context to be a NavigationActivity. The exception is
                    // passed to it from the background thread, and token stays null.
                    NavigationActivity activity = (NavigationActivity)context;
                    activity.handleRecoverableAuthException(userRecoverableException);
                } catch (GoogleAuthException e) {
                }
                if (token != null) {
                    // The call is enqueued, so doInBackground returns before the response arrives.
                    youtubeApi = retrofit.a(ChannelApi.class);
                    channelCall = youtubeApi.getMyChannel("Bearer " + token);
                    channelCall.enqueue(new MyChannelCallback(this));
                }
            } catch (IOException e) {
                Log.e("YouTubeRT_3", e.getMessage());
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs after doInBackground returns, so the hint leaves its loading text even when no
            // token was obtained or the channel request is still pending.
            MyChannelFragment.updateHintFor(MyChannelFragment.this, false);
        }
    }
}
