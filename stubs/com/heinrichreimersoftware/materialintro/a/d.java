// Stand-in for the intro-slides library (served by no registry here): the slide fragment, which
// hands its created view to a(View, Bundle).
package com.heinrichreimersoftware.materialintro.a;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public class d extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    public void a(View view, Bundle savedInstanceState) {
    }
}
