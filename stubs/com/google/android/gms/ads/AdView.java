// Stand-in for the ads SDK's banner view, which cannot run here: a plain empty view that keeps the
// last ad request it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import c.c.b.a.a.d_2;

public class AdView extends View {

    public d_2 request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** load an ad */
    public void a(d_2 adRequest) {
        request = adRequest;
    }
}
