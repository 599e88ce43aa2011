/*
 * Declares the Retrofit calls against the YouTube Data API: channel lookups by id, paged channel
 * search and the signed-in user's channel. Each method returns an unexecuted Call that the caller
 * enqueues or executes.
 */
package app.tracker.common.core.api;

import com.lorvara.likes.views.model.api.BannerResponse;
import com.lorvara.likes.views.model.api.ChannelsResponse;
import com.lorvara.likes.views.model.api.MyChannelResponse;
import com.lorvara.likes.views.model.api.SearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * YouTube Data API v3 requests of the app.
 */
public interface ChannelApi {

    /**
     * Each channels call asks only for the parts its response model reads: brandingSettings for
     * BannerResponse and statistics for ChannelsResponse.
     */
    @GET("youtube/v3/channels?part=brandingSettings")
    Call<BannerResponse> getChannelBanner(@Query("id") String id);

    @GET("youtube/v3/channels?part=statistics")
    Call<ChannelsResponse> getChannelStatistics(@Query("id") String id);

    @GET("youtube/v3/channels?part=snippet,statistics")
    Call<ChannelsResponse> getChannel(@Query("id") String id);

    /**
     * Retrofit omits a null query value, so a null pageToken fetches the first page of 20 results.
     */
    @GET("youtube/v3/search?part=snippet&type=channel&maxResults=20")
    Call<SearchResponse> searchChannels(@Query("q") String q, @Query("pageToken") String pageToken);

    /**
     * nextPage sends the same request as searchChannels; the token from SearchResponse selects the
     * page.
     */
    @GET("youtube/v3/search?part=snippet&type=channel&maxResults=20")
    Call<SearchResponse> nextPage(@Query("q") String q, @Query("pageToken") String pageToken);

    /**
     * The argument is sent whole as the header value, so the caller supplies any scheme prefix
     * itself.
     */
    @GET("youtube/v3/channels?part=snippet&mine=true")
    Call<MyChannelResponse> getMyChannel(@Header("Authorization") String authorization);
}
