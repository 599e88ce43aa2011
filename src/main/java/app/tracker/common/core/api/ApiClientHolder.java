package app.tracker.common.core.api;

import i.y;
import k.x;

/** The data API client, built once and shared. */
public class ApiClientHolder {

    public static y httpClient;
    public static x retrofit;
}
