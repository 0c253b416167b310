/*
 * Base layout for a voice-recording widget whose setup and recording steps are empty hooks for
 * subclasses to fill in.
 */
package com.evlevo.m6park.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.R;

public class VoiceWidget extends LinearLayout {

	protected Context mContext;
	protected boolean animationIsRunning;

	private static final int IMAGE_NUMBER = 10;

	protected ImageView imageViews[] = new ImageView[IMAGE_NUMBER];
	public RelativeLayout voicelayout;
	public TextView wishingTopHomeBtnText;

	private static final int Start_Angle = 0;
	private static final int Radius = 60;

	public VoiceWidget(Context context) {
		super(context);
		init(context);
	}

	/**
	 * this is used for initializing widget in xml layout.
	 * 
	 * @param context
	 * @param attrs
	 */
	public VoiceWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		init(context);
	}

	private void init(Context context) {
		mContext = context;

		initLayoutInflater();
	}

	/**
	 * Called from every constructor, so an override runs before the subclass's own field
	 * initializers have executed.
	 */
	protected void initLayoutInflater() {

	}

	protected void recorderInit() {

	}

	public void pressRecording() {

	}

	public void pressRecordingAndMove() {
		// The label field is not assigned anywhere in this class, so it must be set before this is
		// called or the call fails.
		wishingTopHomeBtnText.setText(R.string.move_here_to_cancel);

	}

}
