// Stand-in for the Android support library's MenuItemCompat (not served under this name by any
// registry): only the member this app calls, handed on to the framework.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }
}
