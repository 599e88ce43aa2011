package app.tracker.common.core.api;

import i.y;
import k.x;

/** The backend client, built once and shared. */
public class RealtimeApiHolder {

    public static y httpClient;
    public static x retrofit;
}
