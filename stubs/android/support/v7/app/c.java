// Stand-in for the Android support library's compat activity, in its shrunk name (not served under
// this name by any registry): a framework activity whose g() gives its action bar.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {

    public a g() {
        return new a(getActionBar());
    }
}
