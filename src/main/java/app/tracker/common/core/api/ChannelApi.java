package app.tracker.common.core.api;

import com.lorvara.likes.views.model.api.BannerResponse;
import com.lorvara.likes.views.model.api.ChannelsResponse;
import com.lorvara.likes.views.model.api.MyChannelResponse;
import com.lorvara.likes.views.model.api.SearchResponse;

import k.b_2;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * YouTube Data API v3 requests of the app.
 */
public interface ChannelApi {

    @GET("youtube/v3/channels?part=brandingSettings")
    b_2<BannerResponse> getChannelBanner(@Query("id") String id);

    @GET("youtube/v3/channels?part=statistics")
    b_2<ChannelsResponse> getChannelStatistics(@Query("id") String id);

    @GET("youtube/v3/channels?part=snippet,statistics")
    b_2<ChannelsResponse> getChannel(@Query("id") String id);

    @GET("youtube/v3/search?part=snippet&type=channel&maxResults=20")
    b_2<SearchResponse> searchChannels(@Query("q") String q, @Query("pageToken") String pageToken);

    @GET("youtube/v3/search?part=snippet&type=channel&maxResults=20")
    b_2<SearchResponse> nextPage(@Query("q") String q, @Query("pageToken") String pageToken);

    @GET("youtube/v3/channels?part=snippet&mine=true")
    b_2<MyChannelResponse> getMyChannel(@Header("Authorization") String authorization);
}
