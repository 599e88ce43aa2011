// Stand-in for OkHttp's client under its shrunk name: holds a real okhttp3.OkHttpClient.
package i;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import i.l0.c_2;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class y {

    public final OkHttpClient client;

    public y() {
        client = new OkHttpClient();
    }

    /**
     * Only the three timeouts and the application interceptors carry over, unlike OkHttp's
     * newBuilder, which keeps every setting of the source client.
     */
    public y(b_2 builder) {
        OkHttpClient.Builder real = new OkHttpClient.Builder()
                .connectTimeout(builder.y_2, TimeUnit.MILLISECONDS)
                .readTimeout(builder.z, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.A, TimeUnit.MILLISECONDS);
        real.interceptors().addAll(builder.e);
        client = real.build();
    }

    public b_2 b() {
        return new b_2(this);
    }

    /** Builder: connect, read and write timeouts in milliseconds, and the interceptors. */
    public static class b_2 {
        public int y_2;
        public int z;
        public int A;
        public final List<Interceptor> e = new ArrayList<>();

        public b_2(y from) {
            y_2 = from.client.connectTimeoutMillis();
            z = from.client.readTimeoutMillis();
            A = from.client.writeTimeoutMillis();
            e.addAll(from.client.interceptors());
        }

        public b_2 a(long timeout, TimeUnit unit) {
            y_2 = c_2.a("timeout", timeout, unit);
            return this;
        }

        public b_2 b(long timeout, TimeUnit unit) {
            z = c_2.a("timeout", timeout, unit);
            return this;
        }

        public b_2 c(long timeout, TimeUnit unit) {
            A = c_2.a("timeout", timeout, unit);
            return this;
        }
    }
}
