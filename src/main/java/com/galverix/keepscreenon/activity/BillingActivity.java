/*
 * The order in onCreate matters: it asks the store about every donate item and the two feature
 * items before it calls the subclass's initContent, so screen code built there can rely on
 * verifyPurchaseQuick. ownedItems holds those answers and only verifyPurchase updates it. The
 * handler carries the delayed interstitial, and onDestroy empties its queue, so a pending ad is
 * dropped together with the activity. Subclasses call the dialog helpers from menus or views; each
 * one ends in a purchase launch, an email chooser or the market page.
 */
package com.galverix.keepscreenon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.apps.DonateView;
import com.galverix.keepscreenon.apps.FeedbackView;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.Constants;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;

import java.util.HashMap;
import java.util.HashSet;

import ads.InterstitialAd;
import billing.PlayBilling;

/**
 * Base of the screens that sell or ask: purchases through Google Play billing, the donate,
 * feedback and rating dialogs, and the interstitial ad. Subclasses build their screen in
 * initContent.
 */
public abstract class BillingActivity extends Activity {
    /**
     * Delay in milliseconds, 30 seconds, between scheduleInterstitial and the ad.
     */
    private static final int INTERSTITIAL_DELAY_MS = 30000;
    // The rating dialog comes up on every fifth start until the user rates.
    private static final int RATING_EVERY_STARTS = 5;

    /**
     * Items the store last reported as owned. Only verifyPurchase writes to it, so an item that
     * was never queried reads as not owned.
     */
    private final HashSet<String> ownedItems = new HashSet<>();
    /**
     * Tied to the main looper, so the delayed ad runs on the UI thread whichever thread schedules
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called last in onCreate, after the purchase queries have filled ownedItems.
     */
    public abstract void initContent(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the store once for every item, so verifyPurchaseQuick can answer from memory.
        for (String item : Constants.allDonateSkus) {
            verifyPurchase(item);
        }
        verifyPurchase("com.galverix.keepscreenon.noads");
        verifyPurchase("com.galverix.keepscreenon.unlock_system_app");
        initContent(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Removes every pending callback, including a scheduled interstitial, so nothing runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Asks the store whether the item is bought and remembers the answer.
     */
    public boolean verifyPurchase(String item) {
        // Both branches keep the cache equal to the latest answer, so an item that is no longer
        // owned is removed, just as a bought one is added.
        boolean owned = PlayBilling.isOwned(item);
        if (owned) {
            ownedItems.add(item);
        } else {
            ownedItems.remove(item);
        }
        return owned;
    }

    /**
     * Answers from the last answer of the store, without asking it again.
     */
    public boolean verifyPurchaseQuick(String item) {
        return ownedItems.contains(item);
    }

    public void launchPurchase(String item) {
        // If the purchase screen cannot be started, the failure is only logged, and the caller
        // gets no sign that nothing opened.
        try {
            startActivity(PlayBilling.purchaseIntent(item));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * The price text of each donate item, by item id.
     */
    public HashMap<String, String> getItemDetails() {
        // Covers donate items only; the no-ads and unlock items are not priced here.
        return PlayBilling.prices(Constants.allDonateSkus);
    }

    public void showFeedbackDialog() {
        // Final so that the send button reads whatever text has been typed by the time it is
        // clicked.
        final FeedbackView feedbackView = new FeedbackView(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.contactus)
                .setView(feedbackView)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type asks the chooser for apps that send email-style
                        // messages.
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_TEXT, feedbackView.getContent());
                        startActivity(Intent.createChooser(intent, getString(R.string.contactus)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Choosing an item closes the dialog and launches its purchase.
     */
    public void showDonateDialog() {
        DonateView donateView = new DonateView(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.donate)
                .setView(donateView)
                .setNegativeButton(R.string.close, null)
                .create();
        for (final String item : Constants.allDonateSkus) {
            // Finds each item's button by a view id named after the item with dots turned into
            // underscores, e.g. com.galverix.keepscreenon.donate.five_dolar becomes
            // com_galverix_keepscreenon_donate_five_dolar; the DonateView layout must hold such an
            // id for every donate item.
            int id = getResources().getIdentifier(item.replace('.', '_'), "id", getPackageName());
            donateView.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog before the purchase screen is launched.
                    dialog.dismiss();
                    launchPurchase(item);
                }
            });
        }
        dialog.show();
    }

    public void showRatingDialog() {
        final AppPrefs prefs = new AppPrefs(this, "KEEP_SCREEN_ON");
        // Every call is counted, including calls that end without a dialog: a stored 3 becomes 4
        // and returns, and the next call makes it 5 and shows the dialog.
        int starts = prefs.getInt("RATING_START_COUNT", 0) + 1;
        prefs.saveInt("RATING_START_COUNT", starts);
        // The counter keeps rising after the user has rated; only the RATING_DONE flag stops the
        // dialog.
        if (starts % RATING_EVERY_STARTS != 0 || prefs.getBoolean("RATING_DONE", false)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the rate button sets the flag, so choosing later brings the dialog
                        // back five starts on.
                        prefs.saveBoolean("RATING_DONE", true);
                        SystemSettings.openMarketPage(BillingActivity.this, getPackageName());
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    /**
     * Shows an interstitial ad a while after the start, unless the no-ads item is bought.
     */
    public void scheduleInterstitial() {
        // Reads the cache filled in onCreate, so a no-ads purchase made later in this activity is
        // not seen until verifyPurchase runs again.
        if (verifyPurchaseQuick("com.galverix.keepscreenon.noads")) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ad failures are logged and swallowed so they cannot crash the activity from the
                // handler callback.
                try {
                    InterstitialAd.show(BillingActivity.this);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        }, INTERSTITIAL_DELAY_MS);
    }
}
