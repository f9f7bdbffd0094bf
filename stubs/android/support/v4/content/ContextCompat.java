// Stand-in for the Android support library's ContextCompat (not served under this name by any
// registry): only the members this app calls, handed on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, int id) {
        return context.getResources().getDrawable(id);
    }
}
