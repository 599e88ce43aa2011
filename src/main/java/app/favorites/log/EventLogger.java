/*
 * Sends named analytics events to Firebase Analytics through the instance obtained for the given
 * context, always without event parameters.
 */
package app.favorites.log;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventLogger {

    public final FirebaseAnalytics analytics;

    public EventLogger(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String event) {
        analytics.logEvent(event, null);
    }
}
