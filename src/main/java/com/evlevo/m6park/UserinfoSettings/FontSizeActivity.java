/*
 * Lets the user pick small, middle or big text size with three radio buttons and stores the choice
 * in Settings under KEY_FONT_SIZE. initContentView finds the buttons and wires their clicks.
 * initParams then reads the stored size and checks the matching button. Each click writes its size
 * at once and shows a toast, so there is no separate save step.
 */
package com.evlevo.m6park.UserinfoSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.ToastAPI;

import java.util.Observable;

public class FontSizeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Indexes 0, 1 and 2 map to FONT_SIZE_SMALL, FONT_SIZE_MIDDLE and FONT_SIZE_BIG, in both
	 * initParams and onClick.
	 */
	RadioButton[] mRadioButton = new RadioButton[3] ;
	LinearLayout layoutArrowback;
	int mFontSize = Settings.FONT_SIZE_DEFAULT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public int initContentView(){
		setContentView(R.layout.layout_settings_font);
		mRadioButton[0] = (RadioButton) findViewById(R.id.radio1);
		mRadioButton[1] = (RadioButton) findViewById(R.id.radio2);
		mRadioButton[2] = (RadioButton) findViewById(R.id.radio3);

		layoutArrowback = (LinearLayout) findViewById(R.id.layoutArrowback);
		layoutArrowback.setOnClickListener(this);
		
		mRadioButton[0].setOnClickListener(this);
		mRadioButton[1].setOnClickListener(this);
		mRadioButton[2].setOnClickListener(this);
		return 0;
	}

	@Override
	public void initParams(){
		// mSettings is not declared in this class, so it comes from BaseActivity. This method
		// needs mRadioButton already filled by initContentView.
		mFontSize = mSettings.getFontSize();
		switch(mFontSize){
		case Settings.FONT_SIZE_SMALL:
			mRadioButton[0].setChecked(true);
			break;
		case Settings.FONT_SIZE_MIDDLE:
			mRadioButton[1].setChecked(true);
			break;
		case Settings.FONT_SIZE_BIG:
			mRadioButton[2].setChecked(true);
			break;
		// An unrecognised stored size checks the middle button and overwrites the stored value
		// with FONT_SIZE_MIDDLE, so later reads see a valid size.
		default:
			mRadioButton[1].setChecked(true);
			mSettings.putInt(Settings.KEY_FONT_SIZE, Settings.FONT_SIZE_MIDDLE);
			break;
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.layoutArrowback:
			finish();
			break ;
		case R.id.radio1:
			// A click saves right away, and all three cases show the same toast text.
			mSettings.putInt(Settings.KEY_FONT_SIZE, Settings.FONT_SIZE_SMALL);
			ToastAPI.showShort(this, R.string.font_toast1);
			break;
		case R.id.radio2:
			COM.LOGE("", "radio2");
			mSettings.putInt(Settings.KEY_FONT_SIZE, Settings.FONT_SIZE_MIDDLE);
			ToastAPI.showShort(this, R.string.font_toast1);
			break;
		case R.id.radio3:
			COM.LOGE("", "radio3");
			mSettings.putInt(Settings.KEY_FONT_SIZE, Settings.FONT_SIZE_BIG);
			ToastAPI.showShort(this, R.string.font_toast1);
			break;
		}
	}
	
	public static void startActivity(Context context){
		if(context != null){
			Intent intent = new Intent(context,FontSizeActivity.class);
			context.startActivity(intent);
		}
	}
}
