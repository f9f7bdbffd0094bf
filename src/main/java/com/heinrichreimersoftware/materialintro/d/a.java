/*
 * Animation helpers. The first a loads one interpolator and caches it in a static field: the
 * platform fast_out_slow_in resource on Lollipop and newer, otherwise a new support-library
 * instance. The second loads mi_shake and starts it on the view.
 */
package com.heinrichreimersoftware.materialintro.d;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.heinrichreimersoftware.materialintro.R;

public class a {

    private static Interpolator interpolator;

    public static Interpolator a(Context context) {
        // Only the first caller's context is used; later calls return the cached instance whatever
        // context they pass.
        if (interpolator == null) {
            interpolator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
                    : new android.support.v4.view.b.b();
        }
        return interpolator;
    }

    public static void a(Context context, View view) {
        final Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.mi_shake);
        view.startAnimation(shakeAnimation);
    }

}
