// Stand-in for Retrofit's Response under its shrunk name: wraps a retrofit2.Response.
package k;

import retrofit2.Response;

public final class w<T> {

    public final Response<T> response;
    public final T b;

    public w(Response<T> response) {
        this.response = response;
        this.b = response.body();
    }

    /** isSuccessful */
    public boolean a() {
        return response.isSuccessful();
    }
}
