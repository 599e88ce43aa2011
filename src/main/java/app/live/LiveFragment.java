/*
 * Builds the live-statistics screen for a single channel and keeps it refreshing. onAttach stores
 * the context, and onCreate reads the arguments and the poll interval and builds the shared HTTP
 * client and Retrofit instance when they are absent. onCreateView wires the views, loads the
 * thumbnail and requests the banner. onResume starts pollTask, which enqueues a statistics request
 * answered by ChannelStatsCallback and reposts itself after refreshInterval, until onPause removes
 * it. Favourites live as a JSON map keyed by channel id under "favs" in the "favs" preferences;
 * that map is read when the view is built and rewritten on each favourite tap.
 */
package app.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.robinhood.ticker.TickerView;
import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import app.favorites.FavoritesStore;
import app.favorites.FavoritesReadTypeToken;
import app.favorites.FavoritesAddTypeToken;
import app.favorites.FavoritesRemoveTypeToken;
import app.favorites.MiscStore;
import app.tracker.common.core.api.ApiClientHolder;
import app.tracker.common.core.api.ApiInterceptor;
import app.tracker.common.core.api.ChannelApi;
import app.favorites.log.EventLogger;

import i.y;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import k.x;
import k.z;

/**
 * Shows one channel's live statistics, polled on a timer, plus favourite and open-channel actions.
 * Args are written in newInstance and read back in onCreate(); the key strings must match on both sides.
 */
public class LiveFragment extends Fragment {

  /**
   * The values travel in the argument Bundle rather than in constructor parameters, because the
   * system restores a fragment's arguments when it recreates the fragment.
   */
  public static LiveFragment newInstance(String channelId,
      String title,
      String url) {

    final LiveFragment fragment = new LiveFragment();
    final Bundle args = new Bundle();

    // These keys are the ones onCreate() reads; renaming one here without the other leaves that field
    // null.
    args.putString("channelId", channelId);
    args.putString("title", title);
    args.putString("url", url);

    fragment.setArguments(args);

    return fragment;
  }

  public ImageView banner;
  public ImageView thumbnail;
  public ImageView favoriteButton;
  public ImageView subscribeButton;

  public TextView channelTitleView;

  public TextView subscriberLabel;
  public TickerView subscriberCountView;
  public TickerView viewCountView;
  public TickerView commentCountView;
  public TickerView videoCountView;
  public ImageView subscriberHelpIcon;
  public ImageView viewIcon;
  public ImageView commentIcon;
  public ImageView videoIcon;

  public View border1;
  public View border2;
  public View border3;
  public View border4;

  public LinearLayout backgroundLayout;

  /**
   * These stay null when no arguments were set. A null channelId makes onResume and onPause skip
   * polling entirely.
   */
  public String channelId;
  public String title;
  public String url;

  /**
   * These start at 0 to match the "0" text put on the tickers in onCreateView(), so each field always mirrors
   * what its ticker shows.
   */
  public Long subscriberCount = 0L;
  public Long viewCount = 0L;
  public Long commentCount = 0L;
  public Long videoCount = 0L;

  public ProgressBar progressBar;

  public ChannelApi channelApi;

  /**
   * The field is static, so it is shared by every LiveFragment instance. It holds milliseconds,
   * and it is read afresh each time pollTask reposts itself.
   */
  public static int refreshInterval;
  /**
   * Created in onCreateView on the thread running it. pollTask posts to it, so the view must have
   * been built before onResume starts polling, which the fragment lifecycle ensures.
   */
  public Handler handler;
  public FavoritesStore favorites;
  public MiscStore miscStore;
  public Context context;

  public FirebaseAnalytics analytics;

  public EventLogger eventLogger;

  public SharedPreferences prefs;

  /**
   * Mirrors whether channelId is a key in the stored favourites map. It is set in onCreateView and
   * flipped after each favourite tap.
   */
  public Boolean isFavorite = false;

  /**
   * Shared with ChannelStatsCallback.onFailure, which cancels the old toast before storing a new
   * one here.
   */
  public Toast toast = null;

  /** Picasso holds its targets weakly, so the fragment keeps the thumbnail's and the banner's. */
  public Target target;
  public Target bannerTarget;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle args = getArguments();
    if (args != null) {
      channelId = args.getString("channelId");
      title = args.getString("title");
      url = args.getString("url");
    }

    // context is only assigned in onAttach(Context), so that must have run before this line.
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The preference holds seconds and is scaled to milliseconds. For example, the default 10
    // gives 10_000 ms.
    refreshInterval = prefs.getInt("interval", 10) * 1_000;
    // Unregistered in onDestroy(); the two calls must stay paired.
    prefs.registerOnSharedPreferenceChangeListener(prefListener);

    // The client lives in a static holder, so the first fragment to reach this line builds it and
    // later instances reuse it.
    if (ApiClientHolder.httpClient == null) {
      final y.b_2 clientBuilder = new y().b();
      clientBuilder.a(60L, TimeUnit.SECONDS);
      clientBuilder.b(60L, TimeUnit.SECONDS);
      clientBuilder.c(60L, TimeUnit.SECONDS);
      // Every request made through this client passes through ApiInterceptor.INSTANCE.
      clientBuilder.e.add(ApiInterceptor.INSTANCE);
      ApiClientHolder.httpClient = new y(clientBuilder);
    }

    // Built once as well, from the base URL and the holder's client. The block above guarantees
    // that client exists before this one needs it.
    if (ApiClientHolder.retrofit == null) {
      final x.b_2 retrofitBuilder = new x.b_2();
      retrofitBuilder.a("https://www.googleapis.com");
      retrofitBuilder.a(ApiClientHolder.httpClient);
      final k.a0.a.a_2 converterFactory = k.a0.a.a_2.b();
      final List<k.j_2.a_2> converterFactories = retrofitBuilder.d;
      z.a(converterFactory, "factory == null");
      converterFactories.add(converterFactory);
      ApiClientHolder.retrofit = retrofitBuilder.a();
    }
    // Each fragment gets its own ChannelApi proxy, but they share the single Retrofit instance and
    // its client.
    channelApi = ApiClientHolder.retrofit.a(ChannelApi.class);

    analytics = FirebaseAnalytics.getInstance(context);

    eventLogger = new EventLogger(context);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.fragment_live, container, false);
    backgroundLayout = view.findViewById(R.id.background_layout);
    banner = (ImageView) view.findViewById(R.id.banner);
    thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
    favoriteButton = (ImageView) view.findViewById(R.id.favorite);
    subscribeButton = (ImageView) view.findViewById(R.id.subscribe);
    channelTitleView = (TextView) view.findViewById(R.id.channelTitle);
    subscriberLabel = (TextView) view.findViewById(R.id.textSubscriber);
    subscriberCountView = (TickerView) view.findViewById(R.id.subscriberCount);
    viewCountView = (TickerView) view.findViewById(R.id.viewCount);
    commentCountView = (TickerView) view.findViewById(R.id.commentCount);
    videoCountView = (TickerView) view.findViewById(R.id.videoCount);
    subscriberHelpIcon = view.findViewById(R.id.ic_help);
    viewIcon = view.findViewById(R.id.ic_view);
    commentIcon = view.findViewById(R.id.ic_comment);
    videoIcon = view.findViewById(R.id.ic_video);
    border1 = view.findViewById(R.id.border1);
    border2 = view.findViewById(R.id.border2);
    border3 = view.findViewById(R.id.border3);
    border4 = view.findViewById(R.id.border4);
    progressBar = view.findViewById(R.id.progressBar);

    ((NavigationActivity) context).getSupportActionBar().setTitle(title);
    ((NavigationActivity) context).selectNavigationItem(2);

    favorites = new FavoritesStore(context);
    miscStore = new MiscStore(context);
    final SharedPreferences favoritesPrefs =
        favorites.context.getSharedPreferences("favs", favorites.mode);
    final Gson gson = new Gson();
    final Type favoritesType = new FavoritesReadTypeToken(favorites).getType();
    // With no stored "favs" string, getString returns null and Gson returns null for it, so
    // isFavorite falls back to false.
    final Map storedFavorites = gson.fromJson(favoritesPrefs.getString("favs", null), favoritesType);
    isFavorite = storedFavorites != null && storedFavorites.containsKey(channelId);
    favoriteButton.setImageResource(isFavorite ? R.drawable.ic_favorite_white_36px
        : R.drawable.ic_favorite_border_white_36px);

    // The tickers get only the digits as their character lists. Each is then reset to a formatted
    // 0 to match the count fields' starting value.
    subscriberCountView.setCharacterLists("0123456789");
    viewCountView.setCharacterLists("0123456789");
    commentCountView.setCharacterLists("0123456789");
    videoCountView.setCharacterLists("0123456789");

    subscriberCountView.setText(NumberFormat.getInstance().format(0L));
    viewCountView.setText(NumberFormat.getInstance().format(0L));
    commentCountView.setText(NumberFormat.getInstance().format(0L));
    videoCountView.setText(NumberFormat.getInstance().format(0L));

    favoriteButton.setOnClickListener(favoriteClickListener);
    thumbnail.setOnClickListener(openChannelListener);
    subscribeButton.setOnClickListener(openChannelListener);

    subscribeButton.setOnLongClickListener(subscribeLongClickListener);
    viewIcon.setOnLongClickListener(viewLongClickListener);
    commentIcon.setOnLongClickListener(commentLongClickListener);
    videoIcon.setOnLongClickListener(videoLongClickListener);

    Uri uri = Uri.parse(url);

    target = new Target() {
      @Override
      public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        // The image can arrive after the fragment is detached, and getResources() would then
        // throw, so a late bitmap is ignored.
        if (isAdded()) {
          final Resources resources = getResources();
          final RoundedBitmapDrawable bitmapDrawable =
              RoundedBitmapDrawableFactory.create(resources, bitmap);
          // Make the thumbnail drawable circular
          bitmapDrawable.setCircular(true);
          thumbnail.setImageDrawable(bitmapDrawable);
        }
      }

      // A failed load leaves the thumbnail as the layout defined it.
      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {

      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) {

      }
    };

    Picasso.get()
        .load(uri.toString())
        .into(target);
    // Both dimensions are set from the same resource, so the thumbnail is square and the circular
    // drawable stays round. The new size applies at the next layout pass.
    thumbnail.getLayoutParams().width =
        getResources().getDimensionPixelOffset(R.dimen.thumbnail_size);
    thumbnail.getLayoutParams().height =
        getResources().getDimensionPixelOffset(R.dimen.thumbnail_size);

    channelTitleView.setText(title);

    handler = new Handler();

    // The banner is requested once per view creation, not polled. Its result is handled by
    // BannerCallback, which is given this fragment.
    channelApi.getChannelBanner(channelId)
        .enqueue(new BannerCallback(LiveFragment.this));

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Without a channel id nothing is polled; onPause() uses the same guard before removing callbacks.
    if (channelId != null) {
      // The task is run directly rather than posted, so the first request goes out immediately and
      // later ones follow every refreshInterval.
      pollTask.run();
    }
  }

  @Override
  public void onDestroy() {
    // Pairs with the registration in onCreate(). Otherwise the listener would keep this fragment
    // reachable from the preferences.
    prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (channelId != null) {
      // Drops only the pending repost. A request already enqueued can still complete, and
      // ChannelStatsCallback then checks isAdded().
      handler.removeCallbacks(pollTask);
    }
  }

  public View.OnClickListener favoriteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Removal branch: with no stored map nothing is written, yet the icon, the snackbar, the
      // analytics event and the flag flip still happen.
      if (isFavorite) {
        favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_36px);
        final SharedPreferences favoritesPrefs =
            favorites.context.getSharedPreferences("favs", favorites.mode);
        final SharedPreferences.Editor editor = favoritesPrefs.edit();
        final Gson gson = new Gson();
        final Type favoritesType = new FavoritesRemoveTypeToken(favorites).getType();
        final Map storedFavorites =
            gson.fromJson(favoritesPrefs.getString("favs", null), favoritesType);
        if (storedFavorites != null) {
          // Removing a key that is not present leaves the map unchanged, but it is still written
          // back.
          storedFavorites.remove(channelId);
          editor.putString("favs", gson.toJson(storedFavorites));
          editor.apply();
        }
        Snackbar.make(backgroundLayout,
            context.getString(R.string.removed_to_favorites, title),
            Snackbar.LENGTH_SHORT).show();

        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_NAME, channelId);
        analytics.logEvent("channel_unfavorite", b);

      } else {
        favoriteButton.setImageResource(R.drawable.ic_favorite_white_36px);
        Channel channel = new Channel(channelId, title, url);
        final SharedPreferences favoritesPrefs =
            favorites.context.getSharedPreferences("favs", favorites.mode);
        final SharedPreferences.Editor editor = favoritesPrefs.edit();
        final Gson gson = new Gson();
        final Type favoritesType = new FavoritesAddTypeToken(favorites).getType();
        // Add branch: a missing map starts as a LinkedHashMap, so favourites serialize in the
        // order they were added. Adding an existing id replaces its Channel in place.
        Map storedFavorites = gson.fromJson(favoritesPrefs.getString("favs", null), favoritesType);
        if (storedFavorites == null) {
          storedFavorites = new LinkedHashMap<>();
        }
        storedFavorites.put(channel.getId(), channel);
        editor.putString("favs", gson.toJson(storedFavorites));
        editor.apply();
        Snackbar.make(backgroundLayout,
            context.getString(R.string.added_to_favorites, title),
            Snackbar.LENGTH_SHORT).show();

        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_NAME, channelId);
        analytics.logEvent("channel_favorite", b);
      }
      // The flag flips only after the storage update. The host then refreshes its own favourites
      // view so it reflects the change.
      isFavorite = !isFavorite;
      ((NavigationActivity) context).refreshFavorites();
    }
  };

  public View.OnClickListener openChannelListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      // The YouTube app is tried first because setPackage restricts the intent to it. If that app
      // is absent, startActivity throws ActivityNotFoundException and any handler for the same URL
      // is used instead, or a no-browser toast is shown when none resolves.
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      final Uri uri =
          Uri.parse("https://www.youtube.com/channel/" + channelId + "?sub_confirmation=1");

      intent.setData(uri);

      try {
        intent.setPackage("com.google.android.youtube");
        startActivity(intent, null);
      } catch (ActivityNotFoundException ae) {
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (webIntent.resolveActivity(context.getPackageManager()) != null) {
          startActivity(webIntent, null);
        } else {
          Toast.makeText(context, getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
        }
      }
    }
  };

  /**
   * Each long-press hint listener shows a short toast and returns true, marking the long press as
   * consumed so no click follows it.
   */
  public View.OnLongClickListener subscribeLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      Toast toast =
          Toast.makeText(context, context.getString(R.string.subscribe_hint), Toast.LENGTH_SHORT);
      toast.show();
      return true;
    }
  };

  public View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      Toast toast =
          Toast.makeText(context, context.getString(R.string.total_views), Toast.LENGTH_SHORT);
      toast.show();
      return true;
    }
  };

  public View.OnLongClickListener commentLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      Toast toast =
          Toast.makeText(context, context.getString(R.string.total_comments), Toast.LENGTH_SHORT);
      toast.show();
      return true;
    }
  };

  public View.OnLongClickListener videoLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      Toast toast =
          Toast.makeText(context, context.getString(R.string.total_videos), Toast.LENGTH_SHORT);
      toast.show();
      return true;
    }
  };

  /**
   * The finally block reposts the task even if building or enqueuing the request throws, so
   * polling keeps going. Each run schedules exactly one next run; for example, an interval of
   * 10_000 gives one request roughly every ten seconds while resumed.
   */
  public Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      try {
        channelApi.getChannelStatistics(channelId)
            .enqueue(new ChannelStatsCallback(LiveFragment.this));
      } finally {
        handler.postDelayed(pollTask, refreshInterval);
      }
    }
  };

  public SharedPreferences.OnSharedPreferenceChangeListener prefListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

          if (key.equals("interval")) {
            // The new delay applies from the next repost. A run already posted keeps the delay it
            // was scheduled with.
            refreshInterval = prefs.getInt("interval", 10) * 1_000;
          }
        }
      };

  /**
   * Logs the tap, then shows a dialog whose HTML message Html.fromHtml turns into text with a
   * clickable link span.
   */
  public void onSubscriberHelpClick(View view) {

    eventLogger.logEvent("live_subsHelp");
    final String text1 = "You probably have set your channel's subscriber count as private, "
        + "you can change the setting by visiting this link in your browser "
        + "<a href=\"https://www.youtube.com/advanced_settings\">"
        + "https://www.youtube.com/advanced_settings</a>"
        + ", check this option "
        + "\"Display the number of people subscribed to my channel\" "
        + "and then click \"Save\".";

    final Spanned text2 = Html.fromHtml(text1);

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Why my channel's subscriber count is 0(zero) in this app?");
    builder.setMessage(text2);
    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());

    final AlertDialog dialog = builder.create();
    // No dialog is shown for a finishing activity, since showing a window for it can fail. The
    // context is assumed to be an Activity, as elsewhere in this class.
    if (!((Activity) context).isFinishing()) {
      dialog.show();
      // Make the links in the message clickable
      final TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
      if (messageView != null) {
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
  }

  /**
   * Same dialog pattern as onSubscriberHelpClick. Here the OK button also records that the
   * explanation was seen.
   */
  public void onAbbreviationHelpClick(View view) {

    eventLogger.logEvent("live_subsAbbreviationHelp");

    final String text1 = "For example: Why 123.000, not 123.456? YouTube is rolling out abbreviated public subscriber counts throughout September 2019 and it's not possible to retrieve actual public subscribers at the moment. The official announcement (including the reasons) from YouTube can be found here: <a href=\"https://support.google.com/youtube/thread/6543166?msgid=13119244\">https://support.google.com/youtube/thread/6543166?msgid=13119244</a>";

    final Spanned text2 = Html.fromHtml(text1);

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Why the subscriber counts number is abbreviated?");
    builder.setMessage(text2);
    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
      final SharedPreferences.Editor editor =
          miscStore.context.getSharedPreferences("miscs", miscStore.mode).edit();
      // ChannelStatsCallback reads this flag to hide the help icon from then on. Closing the
      // dialog any other way leaves it unset, so the icon keeps appearing.
      editor.putBoolean("has_shown_abbreviation_dialog", true);
      editor.apply();
      dialog.dismiss();
    });

    final AlertDialog dialog = builder.create();
    if (!((Activity) context).isFinishing()) {
      dialog.show();
      // Make the links in the message clickable
      final TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
      if (messageView != null) {
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
  }
}
