/*
 * Settings hub that links to the account, font size and feedback screens and toggles group chat.
 * initView wires the links and hides the account entry when SQLiteHelper's mMyUid is 0. It also
 * restores the group chat checkbox from Settings and shows the current font size label. The
 * checkbox's change listener writes each change to Settings right away, and leaving returns
 * RESULT_OK.
 */
package com.evlevo.m6park.UserinfoSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.utils.SQLiteHelper;

/*
 * 设置中心
 */
public class PersonalSettingActivity extends BaseActivity implements View.OnClickListener{
	/*鱼聊设置*/
	CheckBox groupChat;
	LinearLayout layoutArrowback;
	RelativeLayout feedback ;
	RelativeLayout fontlayout;
	TextView font;
	LinearLayout account;

	int mFontSize;
	Context context;
	
	Settings mSettings;
	
	boolean isQuiet = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// This class keeps its own Settings reference, which initView and getFont read, so it must
		// be set before initView runs.
		mSettings = Settings.getInstance();
		initView();
	}
	
	/*
	 * 初始化视图
	 */
	public void initView(){
		
		layoutArrowback = (LinearLayout) findViewById(R.id.layoutArrowback);
		layoutArrowback.setOnClickListener(this);
		account = (LinearLayout) findViewById(R.id.account);
		account.setOnClickListener(this);

		// When mMyUid is 0 the account entry is removed from the layout (GONE), so AccountActivity
		// cannot be opened from here.
		if(SQLiteHelper.getInstance(this).mMyUid == 0){
			account.setVisibility(View.GONE);
		}
		
		fontlayout = (RelativeLayout) findViewById(R.id.font_layout);
		font = (TextView) findViewById(R.id.font);
		fontlayout.setOnClickListener(this);

		groupChat = (CheckBox) findViewById(R.id.CheckBox1);
		groupChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each change writes GROUP_CHAT_ENABLE or GROUP_CHAT_DISABLE under
				// KEY_GROUP_CHAT_ENABLE immediately; no save step follows.
				if(isChecked){
					mSettings.putInt(Settings.KEY_GROUP_CHAT_ENABLE, Settings.GROUP_CHAT_ENABLE);
				} else {
					mSettings.putInt(Settings.KEY_GROUP_CHAT_ENABLE, Settings.GROUP_CHAT_DISABLE);
				}
			}
		});
		feedback = (RelativeLayout) findViewById(R.id.feedback) ;

		feedback.setOnClickListener(this);
		// The stored value defaults to disabled. Because the change listener is already attached,
		// setting the box below may fire it, which writes back the value just read.
		int isEnableGroupChat = mSettings.getInt(Settings.KEY_GROUP_CHAT_ENABLE, Settings.GROUP_CHAT_DISABLE);
		if(isEnableGroupChat == Settings.GROUP_CHAT_ENABLE){
			groupChat.setChecked(true);
		} else {
			groupChat.setChecked(false);
		}
		
		getFont();
	}
	
	public void setSound(){
		groupChat.setChecked(isQuiet);
		groupChat.setOnClickListener(this);
	}
	
	public void getFont(){
		// Maps the stored size to a label, and an unknown value shows an empty label. It runs only
		// from initView, so the label shows the size as it was when this screen was created.
		mFontSize = mSettings.getFontSize();
		switch(mFontSize){
		case Settings.FONT_SIZE_SMALL:
			font.setText(R.string.small);
			break;
		case Settings.FONT_SIZE_MIDDLE:
			font.setText(R.string.medium);
			break;
		case Settings.FONT_SIZE_BIG:
			font.setText(R.string.big);
			break;
		default:
			font.setText("");
			break;
		}
	}
	
	@Override
	public int initContentView() {
		
		setContentView(R.layout.layout_personalsetting);
		return 0;
	}

	@Override
	public void initParams(){

	}
	
	public static void startActivity(Context context){
		if( context != null){
			Intent intent = new Intent(context,PersonalSettingActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.layoutArrowback:
			// Both the arrow and the back key set RESULT_OK for the screen that started this one
			// for a result.
			this.setResult(Activity.RESULT_OK);
			finish();
			break ;
		case R.id.account:
			AccountActivity.startActivity(context);
			break ;
		case R.id.font_layout:
			FontSizeActivity.startActivity(context);
			break ;
		case R.id.CheckBox1:
			boolean isCheck = groupChat.isChecked();
			break ;
		case R.id.feedback:
			FeedbackActivity.startActivity(context);
			break ;
		}
	}

	@Override
	public void onBackPressed(){
		this.setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
}
