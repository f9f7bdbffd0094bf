// Stand-in for the Android support library's fast-out-slow-in interpolator, in its shrunk name
// (not served under this name by any registry). The curve is the cubic Bezier (0.4, 0) (0.2, 1),
// worked out here so that it also runs below API 21, where the framework has no PathInterpolator.
package android.support.v4.view.b;

import android.view.animation.Interpolator;

public class b implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // Finds the curve parameter whose x is the input, then returns the y at that parameter.
        float low = 0f;
        float high = 1f;
        for (int i = 0; i < 24; i++) {
            float middle = (low + high) / 2;
            if (bezier(middle, 0.4f, 0.2f) < input) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return bezier((low + high) / 2, 0f, 1f);
    }

    private static float bezier(float t, float first, float second) {
        float rest = 1 - t;
        return 3 * rest * rest * t * first + 3 * rest * t * t * second + t * t * t;
    }
}
