/*
 * Shows a URL passed in the INTENT_URL extra. When the text is tapped, it hands the URL to
 * whatever app handles the VIEW action and then closes. initContentView sets the layout, fills the
 * text and returns the title string resource.
 */
package com.evlevo.m6park.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;

public class URLOpenConfirmActivity extends BaseActivity {
    final String TAG = "URLOpenConfirmActivity";
    URLOpenConfirmActivity mContext;

    TextView mTextView;
    String mUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 

    } 

	@Override
	public int initContentView() {
		
		this.setContentView(R.layout.urlopen_confirm_activity); 
		mTextView = (TextView) findViewById(R.id.TextViewURL);
		
		mUrl = this.getIntent().getStringExtra("INTENT_URL");
        
        mTextView.setText(mUrl);
        
        mTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 urlOpen(null);
			}});
		
		return R.string.url_open_title;
	}

	@Override
	public void initParams() {
		
	} 

    public void urlOpen(View view) {
    	
    	 Intent webIntent = new Intent("android.intent.action.VIEW");
         Uri content_url_ = Uri.parse(mUrl);
         webIntent.setData(content_url_);
         startActivity(webIntent);
         
    	// Finishing right after starting the viewer removes this confirmation screen from the back
    	// stack.
    	finish();
    }
}
