/*
 * Keeps the running application in a static field set in onCreate, so code without a Context, such
 * as ApiInterceptor, can reach the application context.
 */
package com.lorvara.likes.views;

import android.content.Context;

public class Application extends android.app.Application {

    public static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Context getContext() {
        return getApplicationContext();
    }
}
