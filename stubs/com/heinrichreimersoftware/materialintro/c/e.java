// Stand-in for the intro-slides library (served by no registry here): one slide of the intro.
package com.heinrichreimersoftware.materialintro.c;

import android.content.Context;
import android.view.View;

public interface e {
    View createView(Context context);

    int getBackground();

    int getBackgroundDark();

    boolean canGoForward();

    boolean canGoBackward();
}
