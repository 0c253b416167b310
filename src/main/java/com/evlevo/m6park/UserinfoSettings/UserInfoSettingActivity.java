/*
 * Screen for editing one's own profile. initView binds the avatar, username, system rank, a sex
 * spinner and an editable self-rank field. Only the back arrow gets a click listener, and onClick
 * closes the screen when it fires. startActivity opens the screen from any non-null Context.
 */
package com.evlevo.m6park.UserinfoSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;

public class UserInfoSettingActivity extends BaseActivity implements View.OnClickListener {
	TextView save;
	ImageView head;
	TextView username;
	TextView system_rank;
	Spinner sexSpinner;
	EditText self_rank;
	LinearLayout cancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	/**
	 * All views come from layout_userinfo_setting, so initContentView must have set that layout
	 * before this runs, or the cancel lookup is null and the listener call throws.
	 */
	public void initView(){
		
		cancel = (LinearLayout)this.findViewById(R.id.layoutArrowback);
		save = (TextView)this.findViewById(R.id.save);
		
		head = (ImageView) this.findViewById(R.id.head);
		username= (TextView) this.findViewById(R.id.myinfo_username);
		system_rank= (TextView) this.findViewById(R.id.myinfo_system_rank);
		sexSpinner = (Spinner) this.findViewById(R.id.spinner2);
		self_rank= (EditText) this.findViewById(R.id.myinfo_self_rank);
		cancel.setOnClickListener(this);
	}

	@Override
	public void initParams() {
		
	}

	@Override
	public int initContentView() {
		setContentView(R.layout.layout_userinfo_setting);
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layoutArrowback:
			finish();
			break;
		}
	}

	/**
	 * A null context makes this a no-op.
	 */
	public static void startActivity(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, UserInfoSettingActivity.class);
			context.startActivity(intent);
		}
	}
}
