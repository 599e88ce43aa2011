/*
 * Fills home screen widgets with a saved channel's title, thumbnail and subscriber count, and
 * refreshes the count when asked. For each widget id, onUpdate reads the channel JSON stored under
 * that id in the widget_prefs store, builds the full view with its click handlers and requests the
 * channel over Retrofit. The widget is updated only when the response or failure arrives. The
 * refresh button sends a broadcast whose action carries the widget id. onReceive reads that id
 * back, fetches the count again and applies a partial update. Both paths build the shared HTTP
 * client and Retrofit instance in ApiClientHolder the first time they find them missing.
 */
package com.lorvara.likes.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import com.lorvara.likes.views.model.Channel;
import com.lorvara.likes.views.model.api.ChannelsResponse;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import app.tracker.common.core.api.ApiInterceptor;
import app.favorites.data.remote.api.ApiClientHolder;
import app.tracker.common.core.api.ChannelApi;

import java.text.NumberFormat;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Home screen widget showing a channel's subscriber count
 */
public class YouTubeRTAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Created again from the shared Retrofit instance at the start of each update or refresh,
	 * before any request is made.
	 */
	public ChannelApi channelsApi;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final int N = appWidgetIds.length;

		// Init retrofit and api interface
		if(ApiClientHolder.httpClient==null){
			// One minute for connect, read and write, with ApiInterceptor applied to every
			// request.
			ApiClientHolder.httpClient = new OkHttpClient().newBuilder().connectTimeout(1, TimeUnit.MINUTES).readTimeout(1, TimeUnit.MINUTES).writeTimeout(1, TimeUnit.MINUTES).addInterceptor(ApiInterceptor.INSTANCE).build();
		}
		if(ApiClientHolder.retrofit==null){
			// Callbacks are posted to the main looper, so onResponse and onFailure run on the main
			// thread.
			ApiClientHolder.retrofit = new Retrofit.Builder().baseUrl("https://www.googleapis.com").callbackExecutor(new Handler(Looper.getMainLooper())::post).addConverterFactory(GsonConverterFactory.create()).client(ApiClientHolder.httpClient).build();
		}
		channelsApi = ApiClientHolder.retrofit.create(ChannelApi.class);


		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			String preferenceObjectJson = context.getApplicationContext().getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).getString(
					Integer.toString(appWidgetId), null);
			if(preferenceObjectJson != null) { //otherwise the widget is not initialized
				Channel channel = new Gson().fromJson(preferenceObjectJson, Channel.class);
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_channel);
				// Picasso loads the image in the background and applies it to this widget id
				// itself.
				Picasso.get().load(channel.getUrl()).into(views, R.id.thumbnail, new int[]{appWidgetId});
				views.setTextViewText(R.id.title, channel.getTitle());

				// Open NavigationActivity with the selected channel
				Intent configIntent = new Intent(context, NavigationActivity.class);
				Random random = new Random();
				// The whole stored JSON is passed on, so the activity receives the same channel
				// the widget shows.
				configIntent.putExtra("channel", preferenceObjectJson);

				// Refresh button sends a broadcast back to this provider
				Intent refreshIntent = new Intent(context, YouTubeRTAppWidgetProvider.class);
				// The widget id is appended to the prefix, so widget 42 gets the action
				// channelWidgetRefreshClicked42 and each widget's refresh intent is distinct.
				refreshIntent.setAction("channelWidgetRefreshClicked" + appWidgetId);
				// The random request code lies between 0 and 100000. Because intent matching
				// ignores extras, differing codes keep one widget's PendingIntents from replacing
				// another's under FLAG_UPDATE_CURRENT.
				views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0 + random.nextInt((100000 - 0) + 1), refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

				views.setOnClickPendingIntent(R.id.layout, PendingIntent.getActivity(context, 0 + random.nextInt((100000 - 0) + 1), configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

				// The callback captures this widget's views and id, so each widget is updated by
				// its own response.
				Call<ChannelsResponse> call = channelsApi.getChannel(channel.getId());
				call.enqueue(new Callback<ChannelsResponse>() {
					@Override
					public void onResponse(Call<ChannelsResponse> call, Response<ChannelsResponse> response) {
						if(response.isSuccessful()) {
							ChannelsResponse body = response.body();
							// An unsuccessful response or an empty item list updates nothing, so
							// the widget keeps whatever it showed before.
							if(body.getItems().size() > 0) {
								// The count arrives as a string. The default locale adds grouping,
								// for example 1234567 shows as 1,234,567 in a US locale.
								Long count = Long.parseLong(((ChannelsResponse.Item) body.getItems().get(0)).getStatistics().getSubscriberCount());
								views.setTextViewText(R.id.subscriber,  NumberFormat.getInstance().format(count));
								// getDimension returns pixels, which is why the unit is
								// COMPLEX_UNIT_PX.
								views.setTextViewTextSize(R.id.subscriber, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_subscriber));
								appWidgetManager.updateAppWidget(appWidgetId, views);
							}
						}
					}
					@Override
					public void onFailure(Call<ChannelsResponse> call, Throwable t) {
						// The count area shows a network error text at its own dimension instead.
						views.setTextViewText(R.id.subscriber,  context.getApplicationContext().getString(R.string.widget_network_failed));
						views.setTextViewTextSize(R.id.subscriber, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_subscriber_error));
						appWidgetManager.updateAppWidget(appWidgetId, views);
					}
				});
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class handles the standard widget broadcasts, such as the update that leads to
		// onUpdate, before the refresh action is checked.
		super.onReceive(context, intent);

		// manually triggered
		if(intent != null) {
			String action = intent.getAction();
			if(action.startsWith("channelWidgetRefreshClicked")){
				// Init retrofit and api interface
				if(ApiClientHolder.httpClient==null){
					ApiClientHolder.httpClient = new OkHttpClient().newBuilder().connectTimeout(1, TimeUnit.MINUTES).readTimeout(1, TimeUnit.MINUTES).writeTimeout(1, TimeUnit.MINUTES).addInterceptor(ApiInterceptor.INSTANCE).build();
				}
				if(ApiClientHolder.retrofit==null){
					ApiClientHolder.retrofit = new Retrofit.Builder().baseUrl("https://www.googleapis.com").callbackExecutor(new Handler(Looper.getMainLooper())::post).addConverterFactory(GsonConverterFactory.create()).client(ApiClientHolder.httpClient).build();
				}
				channelsApi = ApiClientHolder.retrofit.create(ChannelApi.class);

				// The widget id follows the action prefix
				Integer appWidgetId = Integer.parseInt(action.substring(27));
				// The same key as in onUpdate. A widget with no stored channel is ignored.
				String channelString = context.getApplicationContext().getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).getString(appWidgetId.toString(), null);
				if(channelString != null) {
					Channel channel = new Gson().fromJson(channelString, Channel.class);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					// Holds only the count: a partial update keeps the widget's title, thumbnail and
					// click handlers.
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_channel);

					Call<ChannelsResponse> call = channelsApi.getChannel(channel.getId());
					call.enqueue(new Callback<ChannelsResponse>() {
						@Override
						public void onResponse(Call<ChannelsResponse> call, Response<ChannelsResponse> response) {
							if(response.isSuccessful()) {
								ChannelsResponse body = response.body();
								if(body.getItems().size() > 0) {
									Long count = Long.parseLong(((ChannelsResponse.Item) body.getItems().get(0)).getStatistics().getSubscriberCount());
									views.setTextViewText(R.id.subscriber,  NumberFormat.getInstance().format(count));
									views.setTextViewTextSize(R.id.subscriber, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_subscriber));
									// The partial update merges only the count into the widget's
									// current views.
									appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
								}
							}
						}
						@Override
						public void onFailure(Call<ChannelsResponse> call, Throwable t) {
							views.setTextViewText(R.id.subscriber,  context.getApplicationContext().getString(R.string.widget_network_failed));
							views.setTextViewTextSize(R.id.subscriber, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.widget_subscriber_error));
							// Failure is shown the same way as in onUpdate but merged as a partial
							// update.
							appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
						}
					});
				}
			}
		}
	}
}
