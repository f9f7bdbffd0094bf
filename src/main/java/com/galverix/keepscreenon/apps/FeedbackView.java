/*
 * Inflates the feedback layout into this RelativeLayout and returns the text typed into its
 * feedback_content view, or an empty string when the view holds no text.
 */
package com.galverix.keepscreenon.apps;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galverix.keepscreenon.R;

public class FeedbackView extends RelativeLayout {
	
	public FeedbackView(Context context) {
		super(context);
		inflateView(context);
	}

	private void inflateView(Context context) {
		inflate(context, R.layout.feedback, this);
	}
	
	public String getContent(){
		TextView editText = (TextView) findViewById(R.id.feedback_content);
		
		if(editText.getText() == null) {
			return "";
		}
		
		return editText.getText().toString();
	}
	
	

}
