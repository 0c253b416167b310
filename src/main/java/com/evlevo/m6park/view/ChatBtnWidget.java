/*
 * Implements a chat input bar that switches between a text row and a press-and-hold voice button,
 * and manages an emotion panel and a "more" panel of picture, camera, gift and location actions.
 * initLayoutInflater inflates the layout and wires the buttons to onBtnClick or to their own
 * handlers. Results leave through a ChatBtnWidgetListener, for example textEnd, imageEnd,
 * cameraEnd and voiceEnd. Voice recording is a small state machine: onTouchEvent drives
 * upDateState, which starts and stops a MyRecorder. A one-second Timer posts ticks through
 * RecordHandler, which counts seconds while the static down flag is set and ends the recording at
 * MAX_RECORDER_TIME. Picture and camera requests start on the hosting Activity, and their results
 * come back through onActivityResult.
 */
package com.evlevo.m6park.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.utils.MyRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ChatBtnWidget extends VoiceWidget {

	/**
	 * Per instance, so setCommentMode lowering it to 100 changes the limit of this widget only.
	 */
	public int MAX_INPUT_LENGTH = 1000;
	/**
	 * Request codes for startActivityForResult; onActivityResult in this class acts only on
	 * REQUEST_SELECT_PICTURE and REQUEST_CAMERA.
	 */
	public static final int REQUEST_SELECT_PICTURE = 3001;
	public static final int REQUEST_CAMERA = 3002;
	public static final int REQUEST_LOCATION = 3003;
	public static final int REQUEST_SUGGEST = 3005;
	public static final int REQUEST_FORWARD = 3006;
	public static final int REQUEST_DETAIL_SINGLE_CHAT = 3007;
	public static final int REQUEST_DETAIL_TEMP_GROUP_CHAT = 3008;
	public static final int REQUEST_DETAIL_PRIVATE_GROUP_CHAT = 3009;
	public static final int REQUEST_SELECT_PICTURE_CONFIRM = 3010;
	
	
	/**
	 * The numeric order matters: ACTION_MOVE in onTouchEvent treats every value from
	 * STATE_VOICE_RECORDING (2) through STATE_VOICE_RECORDING_END (5) as an active recording.
	 */
	public static final int STATE_VOICE_NORMAL = 1;
	public static final int STATE_VOICE_RECORDING = 2;
	public static final int STATE_VOICE_RECORDING_MOVEON_CANCEL = 3;
	public static final int STATE_VOICE_RECORDING_MOVEOUT_CANCEL = 4;
	public static final int STATE_VOICE_RECORDING_END=5;
	View view;
	private LinearLayout voiceBtn;
	private TextView voiceBtnText;
	private View mInputTextSection;
	private View mRecordAudioSection;
	private View mBtnSendResource;
	
	private View mBtnSendResource1;
	private Button mBtnSend;
	
	//The get position value of voiceBtn
	private int[] BTN_LOC = new int[2];
	public TextView voiceTime;
	public View topLayout;
	
	/**
	 * Current voice state, one of the STATE_VOICE_ constants. It starts at 0, which matches none
	 * of them, so the first upDateState(STATE_VOICE_NORMAL, true) in initLayoutInflater is not
	 * skipped by the equality check.
	 */
	public int state;
	public View mLayoutReleaseCancel;
	
	private int phoneStateH;
	/**
	 * Static, so every ChatBtnWidget shares it. ACTION_DOWN sets it; ACTION_UP clears it, and so
	 * does RecordHandler on reaching MAX_RECORDER_TIME. RecordHandler counts seconds only while it
	 * is true.
	 */
	public static boolean down = false;
	
	String strRecord;
	
	/**
	 * Whole seconds recorded, advanced once per timer tick; a value below 1 at release makes
	 * upDateState treat the clip as too short.
	 */
	private int recordTime;
	MyRecorder recorder = null;
	
	public static enum InputMode {
		Text, Audio
	}
	
	/**
	 * Starts as Text, so switchToTextMode does nothing until switchToAudioMode has run once.
	 */
	private InputMode mInputMode = InputMode.Text;
	
	/**
	 * When true, the TextWatcher stops swapping the send button and the resource button as the
	 * text empties.
	 */
	private boolean mDisableMoreView = false;
	/**
	 * Set only by setCommentMode and never cleared in this class; while true, the resource button
	 * is kept hidden.
	 */
	private boolean bCommentMode = false;
	private ChatBtnWidgetListener mChatBtnWidgetListener;
	
	public EmotionEditText mMessage;
	private String mMessageStr;
	
	private View mEmotionView;
	private EmotionListController mEmotionListController;
	private View mMoreView;


	public ChatBtnWidget(Context context) {
		super(context);
	}

	public ChatBtnWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setChatBtnWidgetListener(ChatBtnWidgetListener chatBtnWidgetListener) {
		mChatBtnWidgetListener = chatBtnWidgetListener;
	}
	
	/**
	 * Assigns every view field and the emotion controller, so it must run before any other method
	 * that touches them. It leaves the emotion and more panels hidden and the voice state at
	 * NORMAL.
	 */
	protected void initLayoutInflater() {
		Resources res = mContext.getResources();
		strRecord = res.getString(R.string.chat_audio_recording_info);
		COM.LOGE("", "VoiceWithBtnWidget initLayoutInflater");
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(
				R.layout.widget_chat_btn, this);
		
		voiceBtn = (LinearLayout) findViewById(R.id.btn_record);
		
		// Vertical offset of this widget in the window, used to map the button location to touch coordinates
		view.post(new Runnable() {
            @Override
            public void run() {
            	int[] location = new int[2];
            	view.getLocationInWindow(location);
            	phoneStateH = location[1];
            }
		});
		
		voiceBtnText = (TextView) findViewById(R.id.voiceBtnText);
		
		mBtnSendResource1 = findViewById(R.id.btn_send_resource);
		mBtnSend = (Button) findViewById(R.id.btn_send_text);
		mBtnSend.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTextMessage();
			}
		});
		
		findViewById(R.id.btn_audio).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						onBtnClick(v);
					}
				});
		findViewById(R.id.btn_send_resource).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						onBtnClick(v);
					}
				});
		findViewById(R.id.btn_send_resource2).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						onBtnClick(v);
					}
				});
		findViewById(R.id.btn_text).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						onBtnClick(v);
					}
				});
		findViewById(R.id.btn_switch_exp_text).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						onBtnClick(v);
					}
				});
		mMessage = (EmotionEditText) findViewById(R.id.message);
		mMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				// Blank text counts as empty, because "  " trims to length 0. For empty text the
				// resource button comes back and send is hidden, except in comment mode or when
				// the more view is disabled.
				if(content.trim().length() > 0) {
					if(mBtnSendResource1 != null) {
						mBtnSendResource1.setVisibility(View.GONE);
					}
					if(mBtnSend != null) {
						mBtnSend.setVisibility(View.VISIBLE);
						mBtnSend.setTextColor(Color.BLACK);
						mBtnSend.setEnabled(true);
					}
				} else {
					if(!mDisableMoreView) {
						if(mBtnSendResource1 != null && !bCommentMode) {
							mBtnSendResource1.setVisibility(View.VISIBLE);
						}
						if(mBtnSend != null) {
							mBtnSend.setVisibility(View.GONE);
						}
					}
					// This sits outside the mDisableMoreView check, so a send button kept visible
					// by setEnableMoreFunction(false) is still disabled and gray for empty text.
					mBtnSend.setEnabled(false);
					mBtnSend.setTextColor(Color.GRAY);
				}
			}
		});
		mMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the text field closes the emotion and more panels so only the keyboard
				// remains.
				hideEmotion();
				hideSendResourcePopup();
				if (mChatBtnWidgetListener != null)
					mChatBtnWidgetListener.editClick();
			}
		});
		
		mInputTextSection = findViewById(R.id.container_input_text);
		mRecordAudioSection = findViewById(R.id.container_record_audio);
		mRecordAudioSection.setVisibility(View.GONE);
		
		// At this point stopRecord finds the timer, task and recorder all null and does nothing.
		// The NORMAL branch then sets the idle background and label.
		upDateState(STATE_VOICE_NORMAL, true);

		/**
		 * emotion
		 */
		mEmotionView = view.findViewById(R.id.emotion_list);
		mEmotionListController = new EmotionListController(mContext, mEmotionView);
		mEmotionListController.setListener(new EmotionListController.Listener() {
			
			@Override
			public void onSend() {
				sendTextMessage();
			}
			
			@Override
			public void onInsertEmotion(String key, int val) {
				// The delete entry is a pseudo emotion: a down and up KEYCODE_DEL pair is sent to
				// the field so it erases like a backspace. Any other key is inserted as an icon,
				// bounded by MAX_INPUT_LENGTH.
				if ("[btn_facecancel]".equals(key)) {
					KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_DEL);
					mMessage.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
					KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_DEL);
					mMessage.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
				} else {
					mMessage.insertIcon(key, val, MAX_INPUT_LENGTH);
				}
			}
		});
		hideEmotion();
		/**
		 * more
		 */
		
		mMoreView = view.findViewById(R.id.chat_widget_more_id);
		COM.LOGE("", "mMoreView ");
		mMoreView.findViewById(R.id.buttonMorePic).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The handlers receive the inflated root view rather than the tapped button; the
				// picture, camera and gift handlers do not read the argument.
				onBtnSendPictureClick(view);
			}
		});
		
		mMoreView.findViewById(R.id.ButtonMoreCamera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnSendCameraClick(view);
			}
		});
		
		mMoreView.findViewById(R.id.ButtonMoreFriends).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		mMoreView.findViewById(R.id.ButtonMoreGift).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnSendGiftClick(view);
			}
		});
		
		mMoreView.findViewById(R.id.ButtonMoreLocation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnSendLocationClick(view);
			}
		});
		
		mMoreView.setVisibility(View.GONE);
		
	}

	/**
	 * Starts a new MyRecorder and a daemon Timer. Its task posts a what=0 message to
	 * mRecorderHandler one second after start and then every second, so the seconds are counted in
	 * RecordHandler.handleMessage rather than on the timer thread.
	 */
	public void startRecord(){	
          recorder = new MyRecorder();
          recorder.start();
          task = new TimerTask() {  
              @Override  
              public void run() {  
                  Message message = new Message();  
                  message.what = 0;  
                  mRecorderHandler.sendMessage(message);
               }  
          };  
          timer = new Timer(true);  
          timer.schedule(task, 1000, 1000);
	}
	
	TimerTask task;
	Timer timer;
	String audioFilePath;
	/**
	 * Cancels the ticks first. It then copies the recorder's path into audioFilePath before
	 * stopping it, and nulls recorder so that a repeated call leaves the recorder alone.
	 */
	public void stopRecord(){
		if(timer != null)
			timer.cancel();
		if(task != null)
			task.cancel();
        if (recorder != null) {  
        	audioFilePath = recorder.path;
            recorder.stop();  
            recorder = null;
        } 	
	}
	
	/**
	 * Both resource buttons share one handler, and ids not listed here are ignored.
	 */
	public void onBtnClick(View view) {
		COM.LOGE("", "onClick:" + view.getId());
		switch (view.getId()) {
		case R.id.btn_switch_exp_text:
			onBtnSwitchExpTextClick(view);
			break;
		case R.id.btn_audio:
			onBtnAudioClick(view);
			break;
		case R.id.btn_text:
			onBtnTextClick(view);
			break;
		case R.id.btn_send_resource2:
		case R.id.btn_send_resource:
			onBtnSendResourceClick(view);
			break;
		}
	}
	
	/**
	 * 发送文本消息
	 */
	private void sendTextMessage() {
		// Only non-blank trimmed text reaches textEnd; the field is not cleared here. In comment
		// mode the emotion panel closes even when nothing was sent.
		String message = mMessage.getText().toString().trim();
		if (message.length() > 0) {
			if(mChatBtnWidgetListener != null)
				mChatBtnWidgetListener.textEnd(message);
		}
		if(bCommentMode)
			hideEmotion();
	}
	
	/**
	 * 获取输入框内容
	 */
	public String getTextMessage() {
		return mMessage.getText().toString().trim();
	}
	
	public void setTextMessage(String message) {
		mMessage.setText(mMessage.replace(message));
	}
	
	/**
	 * 设置评论模式
	 */
	public void setCommentMode() {
		// Lowers the limit for later icon inserts, relabels the voice button and hides both
		// resource buttons. bCommentMode then keeps later text changes and
		// setEnableMoreFunction(true) from showing the resource button again.
		bCommentMode = true;
		voiceBtnText.setText(R.string.push_to_comment);
		MAX_INPUT_LENGTH = 100;
		findViewById(R.id.btn_send_resource).setVisibility(View.GONE);
		findViewById(R.id.btn_send_resource2).setVisibility(View.GONE);
	}
	
	/**
	 * Acts as a toggle. Closing the panel brings the keyboard back, which showInputMethod does
	 * only in text mode; opening it goes through showEmotion.
	 */
	public void onBtnSwitchExpTextClick(View v) {
		if (mEmotionListController.isShowing()) {
			hideEmotion();
			showInputMethod();
		} else {
			showEmotion();	
		}
	}
	
	/**
	 * Closes the keyboard and the more panel first so that only one panel is open. The panel
	 * height is reported to the listener from a posted Runnable, after display has returned,
	 * rather than at once.
	 */
	private void showEmotion() {
		COM.LOGI("", "show emotion");
		hideInputMethod();
		hideSendResourcePopup();
		if (mChatBtnWidgetListener != null)
			mChatBtnWidgetListener.showEmotion();
		mEmotionListController.display();
		((ImageView) findViewById(R.id.btn_switch_exp_text)).setImageResource(R.drawable.check_touxiangbk);
		if (mChatBtnWidgetListener != null) {
			mEmotionListController.post(new Runnable() {
				@Override
				public void run() {
					mChatBtnWidgetListener.emotionDisplay(mEmotionView.getHeight());
				}
				
			});
		}
	}
	
	public void hideAll() {
		hideEmotion();
		hideInputMethod();
		hideSendResourcePopup();
	}
	
	public void hideEmotion() {
		// Restores the face icon on the toggle button. The listener always receives 0 as the
		// hidden height.
		mEmotionListController.hide();
		((ImageView) findViewById(R.id.btn_switch_exp_text)).setImageResource(R.drawable.btn_face);
		if (mChatBtnWidgetListener != null) {
			mEmotionListController.post(new Runnable() {
				@Override
				public void run() {
					mChatBtnWidgetListener.emotionHide(0);
				}
				
			});
		}
	}
	
	private void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
	}
	
	/**
	 * Does nothing in audio mode. Focus is requested first so that the toggled soft keyboard
	 * targets mMessage.
	 */
	private void showInputMethod() {
		if (getInputMode() == InputMode.Text) {
			mMessage.requestFocus();
			InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.SHOW_IMPLICIT);
			if (mChatBtnWidgetListener != null)
				mChatBtnWidgetListener.editClick();
		}
	}
	
	public void onBtnSendLocationClick(View view) {
	}
	
	public File mCurrentPhotoFile;
	public String mCurrentPhtoFilePath;
	/**
	 * Builds a name such as IMG_, date and time digits, and .jpg. The File goes into EXTRA_OUTPUT
	 * so the camera app writes there. mCurrentPhtoFilePath is then rewritten from the bare name to
	 * PHOTO_DIR + "/" + name, which onActivityResult hands to cameraEnd. mContext must be an
	 * Activity, or the cast throws ClassCastException.
	 */
	public void onBtnSendCameraClick(View view) {
		hideSendResourcePopup();
		mCurrentPhtoFilePath = getPhotoFileName();
		mCurrentPhotoFile = new File(PHOTO_DIR, mCurrentPhtoFilePath);
		mCurrentPhtoFilePath = PHOTO_DIR + "/" + mCurrentPhtoFilePath;
		COM.LOGE("", "onBtnSendCameraClick mCurrentPhotoFile:" + mCurrentPhotoFile + " mCurrentPhtoFilePath:" + mCurrentPhtoFilePath);
		Intent t = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		t.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
		((Activity) mContext).startActivityForResult(t, REQUEST_CAMERA);
	}
	
	private void onBtnSendGiftClick(View view) {
		if (mChatBtnWidgetListener != null)
			mChatBtnWidgetListener.giftClick();
	}

	@SuppressLint("OnClick")
	public void onBtnSendPictureClick(View view) {
		hideSendResourcePopup();
		// Asks a picker for an image from external storage; the chosen uri comes back in
		// onActivityResult under REQUEST_SELECT_PICTURE.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		((Activity) mContext).startActivityForResult(intent, REQUEST_SELECT_PICTURE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on RESULT_OK for the two request codes this class starts, and ignores other
		// codes and canceled results.
		if(requestCode == REQUEST_SELECT_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri thisUri = data.getData();
					// Can be an empty string when the resolver or cursor is unavailable or has no
					// path; it is passed to imageEnd as is.
					String thePath = getResourcePath(mContext, thisUri);
					if(mChatBtnWidgetListener != null)
						mChatBtnWidgetListener.imageEnd(thePath);
						
				}
			}
		} else if(requestCode == REQUEST_CAMERA) {
			// The camera result does not read data; it relies on the path saved by
			// onBtnSendCameraClick before the capture started.
			if (resultCode == Activity.RESULT_OK) {
				if (mChatBtnWidgetListener != null) {
					COM.LOGE("", "mCurrentPhotoFile:" + mCurrentPhotoFile + " mCurrentPhtoFilePath:" + mCurrentPhtoFilePath);
					mChatBtnWidgetListener.cameraEnd(mCurrentPhtoFilePath);
				}
			}
		}
	}
	
	private String getPhotoFileName() {
		final Date date = new Date(System.currentTimeMillis());
		// The quotes keep IMG literal, so the name is IMG_, eight date digits, an underscore, six
		// time digits and .jpg, formatted in the default time zone.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	/**
	 * Reads the MediaStore "_data" column for the uri. Returns "" when the context, uri, resolver
	 * or cursor is null, or the cursor has no row or no "_data" column.
	 */
	public static String getResourcePath(Context context, Uri uri) {
		String path = "";
		if (null != context && null != uri) {
			ContentResolver cr = context.getContentResolver();
			if (null != cr) {
				String[] proj = { MediaStore.Audio.Media.DATA };
				Cursor cursor = cr.query(uri, proj, null, null, null);
				if (null != cursor) {
					// The finally block closes the cursor even if getString throws; a column index
					// of -1 means the column is absent.
					try {
						int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
						if (cursor.moveToFirst() && column_index >= 0)
							path = cursor.getString(column_index);
					} finally {
						cursor.close();
					}
				}
						
			}
		}
		return path;
	}
	
	private void onBtnAudioClick(View view) {
		switchToAudioMode();
	}

	private void onBtnTextClick(View view) {
		switchToTextMode();
	}
	
	public void switchToTextMode() {
		// Does nothing when already in text mode, so the keyboard is not re-toggled.
		if (getInputMode() != InputMode.Text) {
			mInputMode = InputMode.Text;
			mInputTextSection.setVisibility(View.VISIBLE);
			mRecordAudioSection.setVisibility(View.GONE);
			showInputMethod();
			hideSendResourcePopup();
		}
	}
	
	public void hideGiftButton() {
		View giftView = findViewById(R.id.layoutGift);
		if (giftView != null) {
			giftView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setBtnSendText(int resId) {
		// Zero or negative ids are ignored and the current label is kept.
		if (resId > 0) {
			mBtnSend.setText(resId);
		}
	}
	
	public void setEnableBtnSend(boolean enable) {
		// Overrides what the TextWatcher set, but only until the next text change recomputes the
		// enabled state and color.
		mBtnSend.setEnabled(enable);
		if (enable) {
			mBtnSend.setTextColor(Color.BLACK);
		} else {
			mBtnSend.setTextColor(Color.GRAY);
		}
	}
	
	public void setEnableAudio(boolean enable) {
		if (enable) {
			findViewById(R.id.btn_audio).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_audio).setVisibility(View.GONE);
		}
	}

	/**
	 * Disabling keeps send visible whatever the text, because the TextWatcher then skips
	 * visibility changes. Enabling hides send at once, even if text is present, until the next
	 * text change.
	 */
	public void setEnableMoreFunction(boolean enable) {
		if (enable) {
			mDisableMoreView = false;
			if(mBtnSendResource1 != null && !bCommentMode) {
				mBtnSendResource1.setVisibility(View.VISIBLE);
			}
			if (mBtnSend != null) {
				mBtnSend.setVisibility(View.GONE);
			}
		} else {
			mDisableMoreView = true;
			if(mBtnSendResource1 != null) {
				mBtnSendResource1.setVisibility(View.GONE);
			}
			if (mBtnSend != null) {
				mBtnSend.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void switchToAudioMode() {
		// Entering audio mode closes the emotion panel, the keyboard and the more panel, so the
		// record section is the only thing shown.
		if (getInputMode() != InputMode.Audio) {
			mInputMode = InputMode.Audio;
			mInputTextSection.setVisibility(View.GONE);
			mRecordAudioSection.setVisibility(View.VISIBLE);
			hideEmotion();
			hideInputMethod();
			hideSendResourcePopup();
		}
	}
	
	public InputMode getInputMode() {
		return mInputMode;
	}

	private void onBtnSendResourceClick(View view) {
		mBtnSendResource = view;
		showSendResourcePopup();
	}
	
	/**
	 * Toggles the more panel. The listener's showMore is called both when the panel opens and when
	 * it closes.
	 */
	private void showSendResourcePopup() {
		hideEmotion();
		hideInputMethod();
		if (mChatBtnWidgetListener != null)
			mChatBtnWidgetListener.showMore();
		if (mMoreView.getVisibility() == View.VISIBLE) {
			mMoreView.setVisibility(View.GONE);
		} else {
			mMoreView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideSendResourcePopup() {
		mMoreView.setVisibility(View.GONE);
	}
	
	public void showState(int state) {
		COM.LOGE("", "showState :" + state);
	}
	
	public void setRecordTime(int recordTime){
		// For 7 seconds the label reads the recording info text, a space, 7 and a double quote.
		voiceTime.setText(strRecord + " " + recordTime + "\"");
	}

	
	/**
	 * Evaluated once when the class loads.
	 */
	private final static File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory() + "/DCIM");
	/**
	 * 根据当前的状态，来改变颜色，显示，提示等
	 * 
	 * @param setState
	 */
	private void upDateState(int setState, boolean isStopRecordWhenNormal) {
		if (setState != state) {
			state = setState;
			

			switch (state) {
			case STATE_VOICE_RECORDING:
				// The count is reset to 0 and shown before the recorder and the ticks start, so
				// the first tick displays 1.
				recordTime=0;
				setRecordTime(recordTime);
				startRecord();
				voiceBtnText.setText(R.string.chat_audio_release_end);
				
				wishingTopHomeBtnText.setText(R.string.chat_audio_slide_cancel_info);
				
				voiceBtn.setBackgroundResource(R.drawable.bg_chat_saydown);
				topLayout.setVisibility(View.VISIBLE);
				voicelayout.setVisibility(View.VISIBLE);
				if(mChatBtnWidgetListener != null)
					mChatBtnWidgetListener.voiceStart();
				break;
			case STATE_VOICE_RECORDING_MOVEON_CANCEL:
				voicelayout.setVisibility(View.GONE);
				mLayoutReleaseCancel.setVisibility(View.VISIBLE);
				break;
			case STATE_VOICE_RECORDING_MOVEOUT_CANCEL:
				voicelayout.setVisibility(View.VISIBLE);
				mLayoutReleaseCancel.setVisibility(View.GONE);
				break;
			case STATE_VOICE_NORMAL:
				if(isStopRecordWhenNormal)
					stopRecord();
				// voicelayout may still be null during the first call from initLayoutInflater, so
				// the panel views are touched only when it exists.
				if (voicelayout != null) {
					voicelayout.setVisibility(View.VISIBLE);
					mLayoutReleaseCancel.setVisibility(View.GONE);
					topLayout.setVisibility(View.GONE);
				}
				recordTime=0;
				encodeData = null;
				voiceBtn.setBackgroundResource(R.drawable.bg_chat_input);
				voiceBtnText.setText(bCommentMode ? R.string.push_to_comment : R.string.push_to_chat);
				break;
			case STATE_VOICE_RECORDING_END:
				voiceBtn.setBackgroundResource(R.drawable.bg_chat_input);
				if (bCommentMode) {
					voiceBtnText.setText(R.string.push_to_comment);
				} else {
					voiceBtnText.setText(R.string.push_to_chat);
				}
				voicelayout.setVisibility(View.GONE);
				// A release before the first tick, about a second after startRecord, leaves
				// recordTime at 0, so the clip is stopped and a too-short toast shows. Otherwise a
				// listener with a live recorder gets voiceEnd with the path and the seconds; for
				// example, a release after 3 ticks sends 3.
				if(recordTime < 1){
					stopRecord();
					ToastAPI.showShort(mContext, R.string.chat_audio_record_too_short);
				}else{
					if(mChatBtnWidgetListener != null) {
						if (recorder != null) {
							audioFilePath = recorder.path;
							mChatBtnWidgetListener.voiceEnd(audioFilePath, recordTime);
						}
					}
					else
						stopRecord();
				}
				// The false flag keeps this transition from calling stopRecord; the too-short and
				// no-listener branches above have already called it.
				upDateState(STATE_VOICE_NORMAL, false);
				break;
			// Any unknown state stops recording and makes sure the voice button is visible.
			default:
				stopRecord();
				voiceBtn.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}
	
	public void onPuase() {
		upDateState(STATE_VOICE_NORMAL, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		// getY is relative to this widget; the absolute value turns a touch above its top edge
		// into a positive offset.
		float y = Math.abs(event.getY());
		COM.LOGE("", " onTouchEvent action:" + event.getAction());
		if(action == MotionEvent.ACTION_DOWN){
			// The button position is read only on ACTION_DOWN and reused for the rest of the
			// gesture.
			voiceBtn.getLocationInWindow(BTN_LOC);
		}
		
		COM.LOGE("", " BTN_LOC :"+BTN_LOC[0] + " " + BTN_LOC[1] + " x:" + x + " y:" + y);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			down = true;
			// 手指按下。
			Rect rect = new Rect(BTN_LOC[0], BTN_LOC[1]-phoneStateH, BTN_LOC[0]
					+ voiceBtn.getWidth(), BTN_LOC[1]-phoneStateH + voiceBtn.getHeight());
			if (inRect((int) x, (int) y, rect)) {
				int i = 0;
				COM.LOGI("i++", i++ + "");
				upDateState(STATE_VOICE_RECORDING, true);
				return true;
			}
			
			
			COM.LOGE("", " onTouchEvent :" + state + " " + STATE_VOICE_RECORDING_END);
			// A press outside the button falls through to the final return, which is false while
			// idle, so the rest of that gesture is not delivered here.
			if (state == STATE_VOICE_RECORDING_END) {
				return false;
			}
			
			
			break;
		
		case MotionEvent.ACTION_MOVE:
			COM.LOGE("", " onTouchEvent : ACTION_MOVE state:" + state + " x:" + x + " y:" + y+" voiceLeft:"+voicelayout.getLeft()+" getTop:"+voicelayout.getTop()+" getRight:"+voicelayout.getRight()+" getBottom:"+voicelayout.getBottom());
			// 手指滑动。
			if (state >= STATE_VOICE_RECORDING && state <= STATE_VOICE_RECORDING_END) {

				Rect rect2 = new Rect(voicelayout.getLeft(), voicelayout.getTop(),
						voicelayout.getRight(), voicelayout.getBottom());
				
				if (inRect((int)x, (int)y, rect2))
					upDateState(STATE_VOICE_RECORDING_MOVEON_CANCEL, true);
				else
					upDateState(STATE_VOICE_RECORDING_MOVEOUT_CANCEL, true);
			}
			break;
		
		case MotionEvent.ACTION_UP:
			down = false;

			// 手指抬起。
			if (STATE_VOICE_RECORDING_MOVEON_CANCEL == state) {
				upDateState(STATE_VOICE_NORMAL, true);
				break;
			}

			if (state == STATE_VOICE_RECORDING_MOVEOUT_CANCEL || state == STATE_VOICE_RECORDING) {
				upDateState(STATE_VOICE_RECORDING_END, true);
				break;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A canceled gesture always resets to NORMAL, stops the recorder and shows the
			// too-short toast.
			upDateState(STATE_VOICE_NORMAL, true);
			ToastAPI.showShort(mContext, R.string.chat_audio_record_too_short);
			break;
		}
	
		// Returning true while not idle keeps the MOVE and UP events of an active recording coming
		// to this widget.
		return (state != STATE_VOICE_NORMAL);
	}
	private boolean inRect(int x, int y, Rect rect) {
		COM.LOGE("", "rect:" + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom + " rect.contains(x, y):" + x + " " + y + " " + rect.contains(x, y));
		return rect.contains(x, y);
	}

	
	
	
	
	@SuppressLint("HandlerLeak")
	Handler mRecorderHandler = new RecordHandler(this);
	/**
	 * A static class holding only a WeakReference, so queued tick messages do not keep the widget
	 * reachable; ticks arriving after the widget is collected are dropped.
	 */
	static class RecordHandler extends Handler {
		private WeakReference<ChatBtnWidget> mReference;
		
		public RecordHandler(ChatBtnWidget widget) {
			mReference = new WeakReference<ChatBtnWidget>(widget);
		}

		@Override
		public void handleMessage(Message msg) {
			ChatBtnWidget widget = mReference.get();
			if (widget == null) {
				return;
			}
			// Ticks after a release or after the limit count nothing, because down is false by
			// then even if the timer is still running.
			if (down) {
				widget.recordTime++;
				widget.setRecordTime(widget.recordTime);
				// After 20 counted ticks the recording is forced to END as if released, and down
				// is cleared so the later ACTION_UP has no state left to act on.
				if (MAX_RECORDER_TIME <= widget.recordTime) {
					down = false;
					widget.upDateState(ChatBtnWidget.STATE_VOICE_RECORDING_END, true);
				}
			}
		}
	};
	private static final int MAX_RECORDER_TIME = 20;// 最长录音时间

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (mEmotionListController.isShowing()) {
				hideEmotion();
				return true;
			}
		}
		return false;
	}
	private byte[] encodeData;
}
