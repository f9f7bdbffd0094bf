// Stand-in for the Android support library's action bar, in its shrunk name (not served under this
// name by any registry): the members this app calls, handed on to the framework's action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the up arrow. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows the home icon. */
    public void b(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /** Sets the home icon. */
    public void a(Drawable icon) {
        actionBar.setIcon(icon);
    }
}
