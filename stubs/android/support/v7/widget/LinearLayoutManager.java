// Stand-in for the Android support library's LinearLayoutManager (not served under this name by any
// registry): names the vertical list that the RecyclerView stand-in draws.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
