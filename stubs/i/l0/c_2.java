// Stand-in for OkHttp's internal utilities under their shrunk name: hands on to okhttp3.internal.Util.
package i.l0;

import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public final class c_2 {

    /** Checks a duration and returns it in milliseconds. */
    public static int a(String name, long duration, TimeUnit unit) {
        return Util.checkDuration(name, duration, unit);
    }
}
