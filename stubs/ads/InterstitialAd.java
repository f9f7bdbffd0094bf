// Stand-in for the mobile ads SDK, which is not rebuilt here: no ad network is reached. Showing an
// interstitial opens the full-screen ad intent, with no ad in it.
package ads;

import android.app.Activity;
import android.content.Intent;

public class InterstitialAd {
    public static final String ACTION_SHOW = "ads.action.SHOW_INTERSTITIAL";

    public static void show(Activity activity) {
        activity.startActivity(new Intent(ACTION_SHOW));
    }
}
