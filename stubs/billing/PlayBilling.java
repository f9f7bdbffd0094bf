// Stand-in for Google Play billing, which is not rebuilt here: no store is reached, so no price is
// known and every item answers unpaid. A purchase opens the store's purchase intent and pays
// nothing. Only a test's own call to setOwned records an item as bought.
package billing;

import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PlayBilling {
    public static final String ACTION_PURCHASE = "billing.action.PURCHASE";
    public static final String EXTRA_ITEM = "item";

    private static final Set<String> owned = new HashSet<>();

    /** For tests only. */
    public static void setOwned(String item, boolean isOwned) {
        if (isOwned) {
            owned.add(item);
        } else {
            owned.remove(item);
        }
    }

    public static boolean isOwned(String item) {
        return owned.contains(item);
    }

    /** The price text of each item the store knows: none, as no store is reached. */
    public static HashMap<String, String> prices(String... items) {
        return new HashMap<>();
    }

    public static Intent purchaseIntent(String item) {
        return new Intent(ACTION_PURCHASE).putExtra(EXTRA_ITEM, item);
    }
}
