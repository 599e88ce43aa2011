/*
 * Saves the server's GapiResponse as JSON under "keys" in the "keys" preferences file. It writes
 * through the application-wide context, and the constructor ignores the activity it is given.
 */
package app.favorites.billing;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import com.lorvara.likes.views.Application;
import com.lorvara.likes.views.model.api.GapiResponse;
import com.lorvara.likes.views.ui.activity.NavigationActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeysResponseCallback implements Callback<GapiResponse> {

    public KeysResponseCallback(NavigationActivity activity) { }

    @Override
    public void onResponse(Call<GapiResponse> call, Response<GapiResponse> response) {
        if (response.isSuccessful()) {
            GapiResponse gapiResponse = response.body();
            SharedPreferences.Editor editor = Application.instance.getContext().getSharedPreferences("keys", 0).edit();
            editor.putString("keys", new Gson().toJson(gapiResponse));
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after sees the new value.
            editor.apply();
        }
    }

    @Override
    public void onFailure(Call<GapiResponse> call, Throwable t) { }
}
