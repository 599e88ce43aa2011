package app.favorites.data.remote.api;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** The widget's data API client, built once and shared. */
public class ApiClientHolder {

    public static OkHttpClient httpClient;
    public static Retrofit retrofit;
}
