/*
 * Inflates the donation layout and sets up its five radio buttons, one per donation product id.
 * Each button takes its text from the hosting BillingActivity's item-details map when that entry
 * is present and non-empty. It is hidden when verifyPurchaseQuick reports the product as bought.
 * The context must be a BillingActivity.
 */
package com.galverix.keepscreenon.apps;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.activity.BillingActivity;
import com.galverix.keepscreenon.util.Logger;

import java.util.HashMap;

public class DonateView extends RelativeLayout {

	public DonateView(Context context) {
		super(context);
		setupPurchaseButtons(context);
	}

	private void setupPurchaseButtons(Context context) {
		// Inflation happens before and outside the try, so the layout exists even if setup fails,
		// and the findViewById calls below depend on it.
		inflate(context, R.layout.donate, this);
		
		try {
			Logger.logDebug("purchase init");
			
			// A context that is not a BillingActivity throws ClassCastException here, which skips
			// all five buttons and leaves the layout's own texts.
			HashMap<String, String> itemDetailsMap = ((BillingActivity) context).getItemDetails();
			RadioButton btn;
			
			btn = (RadioButton) findViewById(R.id.com_galverix_keepscreenon_donate_two_dolar);
			// A missing or empty map entry keeps the text from the layout; the same pattern
			// repeats below for the five, ten, twenty and fifty products.
			if (itemDetailsMap.get("com.galverix.keepscreenon.donate.two_dolar") != null
					&& !itemDetailsMap.get("com.galverix.keepscreenon.donate.two_dolar").equalsIgnoreCase("")) {
				btn.setText(itemDetailsMap.get("com.galverix.keepscreenon.donate.two_dolar"));
			}
			// Hiding is decided apart from the text, so a bought product's button is gone even
			// when its price text was set.
			if(((BillingActivity) context).verifyPurchaseQuick("com.galverix.keepscreenon.donate.two_dolar")){
				btn.setVisibility(View.GONE);
			}
			
			btn= (RadioButton) findViewById(R.id.com_galverix_keepscreenon_donate_five_dolar);
			if (itemDetailsMap.get("com.galverix.keepscreenon.donate.five_dolar") != null
					&& !itemDetailsMap.get("com.galverix.keepscreenon.donate.five_dolar").equalsIgnoreCase("")) {
				btn.setText(itemDetailsMap.get("com.galverix.keepscreenon.donate.five_dolar"));
			}
			if(((BillingActivity) context).verifyPurchaseQuick("com.galverix.keepscreenon.donate.five_dolar")){
				btn.setVisibility(View.GONE);
			}
			
			btn = (RadioButton) findViewById(R.id.com_galverix_keepscreenon_donate_ten_dolar);
			if (itemDetailsMap.get("com.galverix.keepscreenon.donate.ten_dolar") != null
					&& !itemDetailsMap.get("com.galverix.keepscreenon.donate.ten_dolar").equalsIgnoreCase("")) {
				btn.setText(itemDetailsMap.get("com.galverix.keepscreenon.donate.ten_dolar"));
			}
			if(((BillingActivity) context).verifyPurchaseQuick("com.galverix.keepscreenon.donate.ten_dolar")){
				btn.setVisibility(View.GONE);
			}
			
			btn = (RadioButton) findViewById(R.id.com_galverix_keepscreenon_donate_twenty_dolar);
			if (itemDetailsMap.get("com.galverix.keepscreenon.donate.twenty_dolar") != null
					&& !itemDetailsMap.get("com.galverix.keepscreenon.donate.twenty_dolar").equalsIgnoreCase("")) {
				btn.setText(itemDetailsMap.get("com.galverix.keepscreenon.donate.twenty_dolar"));
			}
			if(((BillingActivity) context).verifyPurchaseQuick("com.galverix.keepscreenon.donate.twenty_dolar")){
				btn.setVisibility(View.GONE);
			}
			
			btn = (RadioButton) findViewById(R.id.com_galverix_keepscreenon_donate_fifty_dolar);
			if (itemDetailsMap.get("com.galverix.keepscreenon.donate.fifty_dolar") != null
					&& !itemDetailsMap.get("com.galverix.keepscreenon.donate.fifty_dolar").equalsIgnoreCase("")) {
				btn.setText(itemDetailsMap.get("com.galverix.keepscreenon.donate.fifty_dolar"));
			}
			if(((BillingActivity) context).verifyPurchaseQuick("com.galverix.keepscreenon.donate.fifty_dolar")){
				btn.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			// A failure partway leaves the earlier buttons configured and the later ones
			// untouched.
			Logger.logError(e.getMessage());
		}
		
	}
}
