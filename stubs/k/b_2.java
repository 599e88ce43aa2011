// Stand-in for Retrofit's Call under its shrunk name: a retrofit2.Call with the shrunk members.
package k;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public interface b_2<T> extends Call<T> {

    /** enqueue, reporting to a shrunk-name callback */
    default void a(d_2<T> callback) {
        enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                callback.a(b_2.this, new w<>(response));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.a(b_2.this, t);
            }
        });
    }

    /** enqueue */
    default void a(Callback<T> callback) {
        enqueue(callback);
    }

    /** isExecuted */
    default boolean n() {
        return isExecuted();
    }

    /** Lets an API method return b_2; callbacks run on the main thread, as Retrofit does on Android. */
    CallAdapter.Factory FACTORY = new CallAdapter.Factory() {
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            if (getRawType(returnType) != b_2.class) return null;
            final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
            return new CallAdapter<Object, b_2<Object>>() {
                @Override
                public Type responseType() {
                    return responseType;
                }

                @Override
                public b_2<Object> adapt(Call<Object> call) {
                    return new MainThreadCall<>(call);
                }
            };
        }
    };

    final class MainThreadCall<T> implements b_2<T> {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        private final Call<T> call;

        MainThreadCall(Call<T> call) {
            this.call = call;
        }

        @Override
        public void enqueue(Callback<T> callback) {
            call.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> c, Response<T> response) {
                    MAIN.post(() -> callback.onResponse(MainThreadCall.this, response));
                }

                @Override
                public void onFailure(Call<T> c, Throwable t) {
                    MAIN.post(() -> callback.onFailure(MainThreadCall.this, t));
                }
            });
        }

        @Override public Response<T> execute() throws IOException { return call.execute(); }
        @Override public boolean isExecuted() { return call.isExecuted(); }
        @Override public void cancel() { call.cancel(); }
        @Override public boolean isCanceled() { return call.isCanceled(); }
        @Override public b_2<T> clone() { return new MainThreadCall<>(call.clone()); }
        @Override public Request request() { return call.request(); }
        @Override public okio.Timeout timeout() { return call.timeout(); }
    }
}
