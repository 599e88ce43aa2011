/*
 * Builds a background colour animation without starting it; the caller sets its duration and calls
 * start.
 */
package com.lorvara.likes.views.animator;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public class ColorAnimator {

    /** Animates the view's background from its current colour to the given one. */
    public static ValueAnimator ofBackgroundColor(View view, int color) {
        // Only a ColorDrawable exposes a colour. Any other background, or none at all, makes the
        // fade start from transparent.
        int from = view.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) view.getBackground()).getColor() : Color.TRANSPARENT;
        // ArgbEvaluator blends each channel, alpha included. From transparent to opaque red, the
        // midpoint has about half alpha and half red.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, color);
        animator.addUpdateListener(a -> view.setBackgroundColor((Integer) a.getAnimatedValue()));
        return animator;
    }
}
