/*
 * Builds and drives a two-group emotion picker inside a given view, where each group is a
 * swipeable container of pages of 15 icons laid out as three lines of five. The constructor must
 * finish building both groups' pages before it creates their page-marker dots and wires click
 * handlers, because both steps depend on the arrays and view ids that page building fills in. Taps
 * and long presses on a cell read the cell's EmoTag and forward it to the registered Listener or
 * show its info as a toast. Swipes update the dark dot for the current page, and the two group
 * buttons switch which group is visible.
 */
package com.evlevo.m6park.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evlevo.m6park.R;
import com.evlevo.m6park.types.EmoTag;
import com.evlevo.m6park.utils.EmotionUtils;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.util.ArrayList;

public class EmotionListController {
	private Context mContext;
	private View mEmotionView;

	/**
	 * One dot array per group, allocated by insertEmotionsLayout with one slot per page and filled
	 * with marker views later in the constructor.
	 */
	private ImageView[][] mPageMark;
	private View [] mEmotionLayout;
	private DragAbleLayout[] mEmotionContainer;
	private LinearLayout[] mLayoutMarker;
	EmotionUtils mEmotionUtils;
	/**
	 * Starts as the no-op default so the click handlers can call it without null checks before
	 * setListener runs.
	 */
	private Listener mListener = DEFAULT_LISTENER;
	
	private static final Listener DEFAULT_LISTENER = new Listener(){
		@Override
		public void onSend() {
			
		}
		@Override
		public void onInsertEmotion(String text, int id) {
			
		}
	};

	public interface Listener {
		public void onSend();
		public void onInsertEmotion(String emotion, int drawableId);
	}
	
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EmoTag tagObj = (EmoTag)v.getTag();
			if (tagObj != null) {
				// The cell's tag text is both inserted and used as the key to look up the drawable
				// id passed along with it.
				mListener.onInsertEmotion(tagObj.tag, mEmotionUtils.EMOTION_XHTML_MAP_ID.get(tagObj.tag));
			}
		}
	};
	
	private Toast mToast;
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			EmoTag tagObj = (EmoTag)v.getTag();
			if (tagObj != null && tagObj.info != null && !tagObj.info.equals("")) {
				// Cancelling the previous toast replaces it at once instead of queueing it behind
				// rapid long presses.
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(mContext, tagObj.info, Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
				// Returning true consumes the long press so no click follows, while cells without
				// info return false and still insert on release.
				return true;
			}
			return false;
		}
	};
	
	private View[] mGroupButton;
	
	public EmotionListController(Context context, View emotionView) {
		mContext = context;
		mEmotionUtils = EmotionUtils.getInstance(context);
		mEmotionView = emotionView;
		mPageMark = new ImageView[2][];
		mEmotionLayout = new View[2];
		mEmotionContainer = new DragAbleLayout[2];
		mLayoutMarker = new LinearLayout[2];
		mGroupButton = new View[2];
		mEmotionLayout[0] = mEmotionView.findViewById(R.id.layoutEmotion0);
		mEmotionLayout[1] = mEmotionView.findViewById(R.id.layoutEmotion1);
		
		mEmotionContainer[0] = (DragAbleLayout)mEmotionView.findViewById(R.id.emotion_container0);
		mEmotionContainer[1] = (DragAbleLayout)mEmotionView.findViewById(R.id.emotion_container1);
	
		// Pages must exist before the marker loop below, since this call is what sizes mPageMark
		// for each group.
		insertEmotionsLayout(0);
		insertEmotionsLayout(1);
	
		mLayoutMarker[0] = (LinearLayout)(mEmotionView.findViewById(R.id.layoutMarker0));
		mLayoutMarker[1] = (LinearLayout)(mEmotionView.findViewById(R.id.layoutMarker1));
		if (mPageMark != null) {
			// Gives each dot a 3dp margin on every side.
			int mar = (int)ResourceImageGetter.getDimension(context, TypedValue.COMPLEX_UNIT_DIP, 3f);
			for (int mi = 0, lenMarkAll = mPageMark.length; mi < lenMarkAll; ++mi) {
				if (mPageMark[mi] != null) {
					for (int i = 0, len = mPageMark[mi].length; i < len; ++i) {
						mPageMark[mi][i] = (ImageView)View.inflate(mContext, R.layout.emo_marker_item, null);
						mPageMark[mi][i].setId(i);
						// Only the first dot starts dark, matching the first page shown.
						if (i == 0) {
							mPageMark[mi][i].setImageResource(R.drawable.dot_dark);
						}

						LinearLayout.LayoutParams marParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						marParams.leftMargin = marParams.rightMargin = marParams.topMargin = marParams.bottomMargin = mar;
						mLayoutMarker[mi].addView(mPageMark[mi][i], marParams);
					}
				}
			}
		}

		mEmotionContainer[0].setOnScreenChangedListener(new DragAbleLayout.OnScreenChangedListener() {
			@Override
			public void onScreenChanged(int curScreen) {
				switchPageIndex(0, curScreen);
			}
		});
		
		mEmotionContainer[1].setOnScreenChangedListener(new DragAbleLayout.OnScreenChangedListener() {
			@Override
			public void onScreenChanged(int curScreen) {
				switchPageIndex(1, curScreen);
			}
		});

		for (int i = 0; i < EmotionUtils.getInstance(mContext).EMOTION_ID_LIST.length; ++i) {
			if (mEmotionLayout[i] == null) continue;
			for (int j = 0; j < EmotionUtils.getInstance(mContext).EMOTION_ID_LIST[i].length; j++) {
				// Cells were given their index within the group as their view id, so id j finds
				// the j-th emotion, while padding cells have no id and get no listeners.
				View emoView = mEmotionLayout[i].findViewById(j);
				if (emoView != null) {
					emoView.setOnClickListener(mOnItemClickListener);
					emoView.setOnLongClickListener(mOnLongClickListener);
				}
			}
		}
		
		mGroupButton[0] = mEmotionView.findViewById(R.id.buttonDefault);
		mGroupButton[1] = mEmotionView.findViewById(R.id.buttonSystem);
		mGroupButton[0].setOnClickListener(mGroupClick);
		mGroupButton[1].setOnClickListener(mGroupClick);
	}

	/**
	 * Splits dataSize into full chunks of subSize plus one remainder chunk, for example 32 and 15
	 * give [15, 15, 2], 30 and 15 give [15, 15], and 0 gives an empty list.
	 */
	public ArrayList<Integer> getItemCount(int dataSize, int subSize) {

		int page = dataSize / subSize;
		ArrayList<Integer> pageArray = new ArrayList<Integer>();
		for (int i = 0; i < page; i++) {
			pageArray.add(subSize);
		}
		int leftover = dataSize % subSize;
		if (leftover > 0) {
			pageArray.add(leftover);
		}

		return pageArray;

	}
	
	public void insertEmotionsLayout(int group) {
		// With 32 emotions this builds three pages covering positions 0 to 15, 15 to 30 and 30 to
		// 32.
		ArrayList<Integer> emoCount = getItemCount(EmotionUtils.getInstance(mContext).EMOTION_ID_LIST[group].length, 15);
		int pages = emoCount.size();
		mPageMark[group] = new ImageView[pages];
		for(int i = 0; i < pages; i++){
			int from = i * 15;
			int to = emoCount.get(i) + from;
			insertEmotionsPage(from, to, group);
		}
	}

	public void insertEmotionsPage(int startPos, int endPos, int group) {
		LinearLayout pageLayout = new LinearLayout(mContext);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams pageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pageLayout.setLayoutParams(pageLayoutParams);

		// Lines hold five cells, so a 15-item page becomes three lines and a 2-item page one line.
		ArrayList<Integer> emoCountOfPage = getItemCount(endPos - startPos, 5);
		int lines = emoCountOfPage.size();
		for (int i = 0; i < lines; i++) {
			int start = startPos + i * 5;
			int end = start + emoCountOfPage.get(i);
			insertEmotionsLinesDrawable(pageLayout, start, end, group);
		}
		mEmotionContainer[group].addView(pageLayout);
	}

	public void insertEmotionsLinesDrawable(LinearLayout linesLayout,
			int start, int end, int group) {
		LinearLayout linesInfoLayout = new LinearLayout(mContext);
		linesInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linesInfoLayout.setLayoutParams(lp);
		float height = ResourceImageGetter.getDimension(mContext, TypedValue.COMPLEX_UNIT_DIP, 40);
		// When the group has no drawable ids or the range falls outside them, an empty line is
		// still added so the page keeps its line structure.
		if (EmotionUtils.getInstance(mContext).mEmoDrawableIds[group] == null || start < 0 || end > EmotionUtils.getInstance(mContext).mEmoDrawableIds[group].length) {
			linesLayout.addView(linesInfoLayout);
			return;
		}
		for (int j = start; j < end; j++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Zero width with weight 1 makes the five cells of a line share the width equally.
			params.width = 0;
			params.height = (int) height;
			params.weight = 1.0f;
			ImageView iv = (ImageView)View.inflate(mContext, R.layout.emo_imageview_item, null);
			iv.setId(j);
			// The tag key is the group's tag name wrapped in square brackets.
			String str = "[" + EmotionUtils.getInstance(mContext).mTags[group][j] + "]";
			EmoTag tag = EmotionUtils.getInstance(mContext).EMOTION_INFO_MAP.get(str);
			iv.setTag(tag);
			iv.setImageResource(EmotionUtils.getInstance(mContext).mEmoDrawableIds[group][j]);
			if (tag == null) {
				// A cell with no EmoTag stays in place to hold its slot but is hidden.
				iv.setVisibility(View.INVISIBLE);
			}
			linesInfoLayout.addView(iv, params);
		}
		// pad short lines with invisible cells so every line holds five
		int leftover = end - start;
		if (leftover < 5) {
			// A line of 2 cells gets 3 hidden cells appended so its icons keep the same width as
			// full lines.
			for (int i = leftover; i < 5; i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.width = 0;
				params.height = (int) height;
				params.weight = 1.0f;
				ImageView iv = (ImageView)View.inflate(mContext, R.layout.emo_imageview_item, null);
				iv.setVisibility(View.INVISIBLE);
				linesInfoLayout.addView(iv, params);
			}
		}

		linesLayout.addView(linesInfoLayout);
	}

	View.OnClickListener mGroupClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Highlights the tapped group's button and shows only that group's page container.
			switch(v.getId()) {
			case R.id.buttonDefault:
				mGroupButton[0].setBackgroundResource(R.drawable.emotion_selected);
				mGroupButton[1].setBackgroundResource(R.drawable.emotion_unselected);
				mEmotionLayout[0].setVisibility(View.VISIBLE);
				mEmotionLayout[1].setVisibility(View.GONE);
				break;
			case R.id.buttonSystem:
				mGroupButton[0].setBackgroundResource(R.drawable.emotion_unselected);
				mGroupButton[1].setBackgroundResource(R.drawable.emotion_selected);
				mEmotionLayout[0].setVisibility(View.GONE);
				mEmotionLayout[1].setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	public void setListener(Listener listener) {
		// Passing null restores the no-op listener, so mListener never becomes null.
		mListener = (listener == null) ? DEFAULT_LISTENER : listener;
	}
	

	private void switchPageIndex(int group, int curScreen) {
		// A curScreen outside the dot range leaves all dots light.
		if (mPageMark != null && group >= 0 && group < mPageMark.length && mPageMark[group] != null)
		for (int i = 0, len = mPageMark[group].length; i < len; ++i) {
			if (i == curScreen) {
				mPageMark[group][i].setImageResource(R.drawable.dot_dark);
			} else {
				mPageMark[group][i].setImageResource(R.drawable.dot_light);
			}
		}
	}

	public void display() {
		mEmotionView.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		// Unlike INVISIBLE, GONE also frees the picker's layout space.
		mEmotionView.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return (mEmotionView.getVisibility() == View.VISIBLE);
	}
	
	public void postDelayed(Runnable runnable, int delay) {
		// Runs the task on the picker view's message queue, skipping it silently when there is no
		// view.
		if (mEmotionView != null) {
			mEmotionView.postDelayed(runnable, delay);
		}
	}

	public void post(Runnable runnable) {
		if (mEmotionView != null) {
			mEmotionView.post(runnable);
		}
	}
}
