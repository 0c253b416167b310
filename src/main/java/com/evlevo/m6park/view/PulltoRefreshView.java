/*
 * Tracks one pull gesture at a time. onInterceptTouchEvent takes a move away from the list only
 * when isRefreshViewScroll finds the list at an end; onTouchEvent then moves the header's top
 * margin by half of each finger move, and on lift either parks it at a refreshing position or
 * slides it back. Both pulls work through the header's margin alone: in a vertical LinearLayout,
 * raising the header lifts the list and the footer with it. A refresh stays shown until the owner
 * calls the matching complete method, and no new pull starts meanwhile.
 */
package com.evlevo.m6park.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevo.m6park.R;

/**
 * Vertical container around a screen's list. Its refresh_header sits above the list, hidden by a
 * negative top margin, and its refresh_footer below it. Pulling down at the top of the list shows
 * the header and, once it is fully out, calls onHeaderRefresh; pulling up at the end shows the
 * footer and calls onFooterRefresh. The list itself gets no header rows.
 */
public class PulltoRefreshView extends LinearLayout {

	/**
	 * mHeaderState and mFooterState go from STATE_PULL to STATE_RELEASE while dragged past the
	 * threshold, to STATE_REFRESHING on lift, and back to STATE_PULL only through the completion
	 * methods.
	 */
	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * Direction of the pull in progress, set in isRefreshViewScroll and reset to PULL_NONE at
	 * every lift or cancel.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	/**
	 * Measured once when the view is built and fixed in the LayoutParams; they serve both as sizes
	 * and as the release thresholds.
	 */
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private int mHeaderState = STATE_PULL;
	private int mFooterState = STATE_PULL;
	private int mPullState = PULL_NONE;
	private int mLastY;
	private int mTouchSlop;

	private boolean mEnablePullTorefresh = true;
	private boolean mEnablePullLoadMoreDataStatus = true;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PulltoRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PulltoRefreshView view);
	}

	/**
	 * The header is added before the XML children are inflated, so it is child 0 above the list,
	 * and a negative top margin equal to its height hides it exactly.
	 */
	public PulltoRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The footer is appended after the XML children, so it comes last and shows only when the
		// header margin goes below -header height.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterViewHeight = measureHeight(mFooterView);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		// Only the first AdapterView child is tracked; with none, isRefreshViewScroll always
		// refuses and no pull ever starts.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
				break;
			}
		}
	}

	private static int measureHeight(View view) {
		// Both sides are unconstrained, so the view reports the height its own layout wants.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// ACTION_DOWN only records the start, and the list keeps the gesture until a move
		// qualifies.
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRefreshViewScroll(y - mLastY)) {
				// Resetting here keeps the slop distance itself from moving the header;
				// onTouchEvent counts the next move from this point.
				mLastY = y;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Decides whether a move of deltaY belongs to a pull: down when the list shows its first row
	 * at its top, up when it shows its last row at its bottom.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// No pull starts while either end is refreshing, or while the move is still within the
		// touch slop.
		if (mHeaderState == STATE_REFRESHING || mFooterState == STATE_REFRESHING
				|| mAdapterView == null || Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0 && mEnablePullTorefresh) {
			View child = mAdapterView.getChildAt(0);
			// An empty list counts as being at its top. For example, with top padding 8, a first
			// row at top 8 allows the pull, while one at top 2 (partly scrolled off) does not.
			if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN;
				return true;
			}
		} else if (deltaY < 0 && mEnablePullLoadMoreDataStatus) {
			// The up pull needs a last child, so an empty list never pulls up.
			View child = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			if (child != null && mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& child.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom()) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Each move passes the change since the previous event, so the margin builds up from
			// halves of small steps.
			if (mPullState == PULL_DOWN) {
				headerPrepareToRefresh(y - mLastY);
			} else if (mPullState == PULL_UP) {
				footerPrepareToRefresh(y - mLastY);
			}
			mLastY = y;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The header pull counts as released at margin 0, with the header fully shown. The
			// footer pull counts at -(header + footer height). For example, with header 60 and
			// footer 50, a margin of -110 or lower starts the footer refresh, while -90 jumps
			// straight back to -60 with no animation.
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP) {
				if (-topMargin >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			mPullState = PULL_NONE;
			return true;
		}
		return super.onTouchEvent(e);
	}

	/**
	 * Moves the header by half the finger's move and switches its text between pull and release.
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		// Integer division: a 1 px move changes nothing, and -3 moves by -1. For example, with
		// header 60 at -60, a move of +200 gives 40, which is past 0, so the state becomes
		// release.
		int topMargin = getHeaderTopMargin() + deltaY / 2;
		// The clamp stops a down pull above the hidden position and an up pull below it, so
		// reversing mid-gesture rests there instead of showing the other end.
		if (mPullState == PULL_DOWN) {
			topMargin = Math.max(topMargin, -mHeaderViewHeight);
		} else {
			topMargin = Math.min(topMargin, -mHeaderViewHeight);
		}
		setHeaderTopMargin(topMargin);
		return topMargin;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int topMargin = changingHeaderViewTopMargin(deltaY);
		int state = topMargin >= 0 ? STATE_RELEASE : STATE_PULL;
		// Only a change of state touches the header's views, so the arrow and text are not reset
		// on every move.
		if (state != mHeaderState) {
			mHeaderState = state;
			showState(mHeaderView, R.id.pull_to_refresh_image, R.id.pull_to_refresh_progress,
					R.id.pull_to_refresh_text, state,
					state == STATE_RELEASE ? R.drawable.ic_pulltorefresh_arrow_up : R.drawable.ic_pulltorefresh_arrow_down,
					state == STATE_RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int topMargin = changingHeaderViewTopMargin(deltaY);
		int state = -topMargin >= mHeaderViewHeight + mFooterViewHeight ? STATE_RELEASE : STATE_PULL;
		if (state != mFooterState) {
			mFooterState = state;
			showState(mFooterView, R.id.pull_to_load_image, R.id.pull_to_load_progress,
					R.id.pull_to_load_text, state,
					state == STATE_RELEASE ? R.drawable.ic_pulltorefresh_arrow_down : R.drawable.ic_pulltorefresh_arrow_up,
					state == STATE_RELEASE ? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
		}
	}

	/**
	 * The parent must hold an ImageView, a progress view and a TextView with these ids. The
	 * refreshing state swaps the arrow for the progress view.
	 */
	private void showState(View parent, int imageId, int progressId, int textId, int state, int arrowRes, int textRes) {
		ImageView image = (ImageView) parent.findViewById(imageId);
		image.setImageResource(arrowRes);
		image.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		parent.findViewById(progressId).setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		((TextView) parent.findViewById(textId)).setText(textRes);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again is what makes the changed margin take effect, since
		// setLayoutParams requests a new layout.
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	/**
	 * Shows the refreshing header and calls onHeaderRefresh.
	 */
	public void headerRefreshing() {
		// The state is set before the listener runs, so isRefreshViewScroll already blocks new
		// pulls. Margin 0 keeps the whole header in view until onHeaderRefreshComplete. No state
		// is checked, so a call from code always starts a refresh.
		mHeaderState = STATE_REFRESHING;
		setHeaderTopMargin(0);
		showState(mHeaderView, R.id.pull_to_refresh_image, R.id.pull_to_refresh_progress,
				R.id.pull_to_refresh_text, STATE_REFRESHING, R.drawable.ic_pulltorefresh_arrow_down,
				R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = STATE_REFRESHING;
		// This margin lifts the list by the footer's height, keeping the footer in view while
		// loading.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		showState(mFooterView, R.id.pull_to_load_image, R.id.pull_to_load_progress,
				R.id.pull_to_load_text, STATE_REFRESHING, R.drawable.ic_pulltorefresh_arrow_up,
				R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	public void onHeaderRefreshComplete() {
		// Both completions return the margin to the hidden position and the state to pull, which
		// lets new pulls start again.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderState = STATE_PULL;
		showState(mHeaderView, R.id.pull_to_refresh_image, R.id.pull_to_refresh_progress,
				R.id.pull_to_refresh_text, STATE_PULL, R.drawable.ic_pulltorefresh_arrow_down,
				R.string.pull_to_refresh_pull_label);
	}

	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterState = STATE_PULL;
		showState(mFooterView, R.id.pull_to_load_image, R.id.pull_to_load_progress,
				R.id.pull_to_load_text, STATE_PULL, R.drawable.ic_pulltorefresh_arrow_up,
				R.string.pull_to_refresh_footer_pull_label);
	}

	public void setEnablePullTorefresh(boolean enable) {
		// These switches only gate new pulls; a refresh already showing is unaffected.
		mEnablePullTorefresh = enable;
	}

	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		mEnablePullLoadMoreDataStatus = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}
}
