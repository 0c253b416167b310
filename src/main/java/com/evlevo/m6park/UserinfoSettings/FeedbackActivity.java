/*
 * Feedback screen. The submit button trims the entered text and shows a throttled toast when it is
 * empty, or a progress dialog otherwise. update hides that dialog and reads the status field from
 * a JSON string reply.
 */
package com.evlevo.m6park.UserinfoSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.utils.DialogAPI;

import java.util.Observable;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	
	EditText editText1;
	LinearLayout back;
	
	/**
	 * Minimum gap in milliseconds (3 s) between two empty-text toasts; timeShow holds when the
	 * last one appeared.
	 */
	long TIME_OUT = 3 * 1000l;
	long timeShow;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int initContentView(){
		setContentView(R.layout.feedback_activity);
		// The click listeners and editText1 are set up here, right after setContentView, since
		// findViewById needs the layout in place.
		findViewById(R.id.button1).setOnClickListener(this);
		
		editText1 = (EditText) findViewById(R.id.editText1);
		
		back = (LinearLayout) findViewById(R.id.layoutArrowback);
		back.setOnClickListener(this);
		return 0;
	}

	@Override
	public void initParams(){
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	
	public static void startActivity(Context context){
		if(context != null){
			Intent intent = new Intent(context,FeedbackActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// The dialog is hidden first, whatever data holds. A non-null data must be a String, since
		// it is cast before parsing.
		DialogAPI.hideProgressDialog();
		if(data != null){
			JSONObjectHelper helper = new JSONObjectHelper((String)data);
			if(helper != null){
				String status = helper.getString("status");
				
			}
		}
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.layoutArrowback:
			finish();
			break ;
		case R.id.button1:
			String st = editText1.getText().toString() ;
			if(st != null) st = st.trim();
			else st = "" ;
			if( st == null || st.equals("")){
				// timeShow starts at 0, so the first empty submit always shows the toast. A second
				// one 1000 ms later fails the 3000 ms check and stays silent.
				if(System.currentTimeMillis() - timeShow > TIME_OUT){
					timeShow = System.currentTimeMillis();
					ToastAPI.showShort(this, R.string.feedback_empty);
				}
			}else{
				DialogAPI.ProgressDialog(this, this, 0, true);
				
			}
			break;
		}
	}
	
}
