/*
 * Shows another user's profile screen. initView binds the header, name, rank, chat button and
 * three section rows, and routes clicks from the back arrow and the "more" label to onClick.
 * onClick either closes the screen or opens a popup menu whose item clicks go to mMenuClick. The
 * context field is set in onCreate before initView runs, and both the popup call and the menu
 * listener read it later, at click time.
 */
package com.evlevo.m6park.UserinfoSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.utils.PopupWindowAPI;
import com.evlevo.m6park.utils.SQLiteHelper;

public class TaInfoActivity extends BaseActivity implements View.OnClickListener {
	TextView more;
	LinearLayout back;
	ImageView head;
	TextView name;
	TextView rank;
	Button chat;
	LinearLayout ta_post;
	LinearLayout ta_respond;
	LinearLayout ta_gift;
	Context context;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		initView();
	}
	
	/**
	 * Every lookup comes from the layout that initContentView sets, so that layout must already be
	 * in place when this runs; otherwise findViewById returns null and the setOnClickListener
	 * calls below throw.
	 */
	public void initView(){
		more = (TextView) this.findViewById(R.id.tainfo_more);
		back = (LinearLayout)this.findViewById(R.id.layoutArrowback);
		head = (ImageView) this.findViewById(R.id.head);
		name= (TextView) this.findViewById(R.id.username);
		rank= (TextView) this.findViewById(R.id.rank);
		chat= (Button) this.findViewById(R.id.chat);
		ta_post= (LinearLayout) this.findViewById(R.id.ta_post);
		ta_respond= (LinearLayout) this.findViewById(R.id.ta_respond);
		ta_gift= (LinearLayout) this.findViewById(R.id.ta_gift);
		ta_gift.setOnClickListener(this);
		ta_respond.setOnClickListener(this);
		ta_post.setOnClickListener(this);
		back.setOnClickListener(this);
		more.setOnClickListener(this);
	}

	@Override
	public void initParams() {
		
	}

	@Override
	public int initContentView() {
		setContentView(R.layout.layout_tainfoactivity);
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layoutArrowback:
			finish();
			break;
		case R.id.tainfo_more:
			PopupWindowAPI.showNewPopupWindow(context, v, R.layout.layout_tainfo_menu, this.menuIds, mMenuClick, 0, 11);
			break;
		}
	}
	/**
	 * These are item ids inside layout_tainfo_menu and are handed to PopupWindowAPI together with
	 * mMenuClick. With a single entry, tainfo_black is the only item listed.
	 */
	int[] menuIds = new int[] {R.id.tainfo_black,
			
	};

	View.OnClickListener mMenuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is dismissed before the login check, so the menu closes whether or not
			// anyone is logged in. A stored uid of 0 is treated as not logged in and only produces
			// a toast.
			PopupWindowAPI.hidePopUp();
			SQLiteHelper db = SQLiteHelper.getInstance(context);
			int uid = db.getUid();
			if(uid==0){
				ToastAPI.showShort(context, R.string.MySetting_noLogin);
			}else{
				v.getId();
			}
		}
	};
	
	/**
	 * A null context is silently ignored, so nothing opens and no error is raised. The Intent
	 * carries no extras.
	 */
	public static void startActivity(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, TaInfoActivity.class);
			context.startActivity(intent);
		}
	}
}
