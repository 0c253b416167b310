/*
 * onMeasure gives every child the layout's full width, and onLayout places child i at x = i ×
 * width, so showing page n means scrolling to n × width. Touches go through onInterceptTouchEvent
 * until a sideways move passes the slop. From then on onTouchEvent follows the finger and, on
 * release, picks the target page from the fling speed or the position. snapToScreen starts a
 * Scroller animation that computeScroll plays frame by frame.
 */
package com.evlevo.m6park.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each as wide as itself, and shows one at a time. A sideways
 * drag moves the pages; on release it settles on the nearest page, or the next one in the
 * direction of a fast fling, and tells the OnScreenChangedListener the new page.
 */
public class DragAbleLayout extends ViewGroup {

	/**
	 * Pixels per second, since the speed is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page shown or being settled on; snapToScreen sets it before the animation ends.
	 */
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging = false;
	private OnScreenChangedListener mOnScreenChangedListener;

	public interface OnScreenChangedListener {
		public void onScreenChanged(int curScreen);
	}

	public DragAbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangedListener(OnScreenChangedListener listener) {
		mOnScreenChangedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0,
					child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Runs only when no animation is going, so a layout pass does not cut a settling short. It
		// keeps the current page in view after a resize: width 480 on page 2 gives scrollX 960.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Asks for another frame until computeScrollOffset reports the animation done.
			postInvalidate();
		}
	}

	private void addMovement(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A new gesture starts with an empty tracker, so old moves don't sway the speed.
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	/**
	 * Takes the gesture from the pages once the finger moved sideways past the touch slop; the
	 * moves so far count for the fling speed.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch while the pages still move is taken at once, so the finger can catch them.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only sideways distance counts; vertical moves stay with the children.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				// Resetting here keeps the first drag step from jumping by the slop.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during the settling finishes it at once.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				scrollTo(mScroller.getFinalX(), 0);
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			int maxX = (getChildCount() - 1) * getWidth();
			// Clamped to the first and last page: with 3 pages of 480, scrollX stays in 0..960.
			int scrollX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(scrollX, 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive speed means the finger moved right, so the previous page is shown.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else if (getWidth() > 0) {
				// Nearest page: scrollX 700 with width 480 gives (700 + 240) / 480 = 1. The width
				// check avoids dividing by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration equals the distance in ms, so 300 px takes 300 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// The listener is told when the snap starts, before the animation ends; a snap back to the
		// same page tells it nothing.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnScreenChangedListener != null) {
				mOnScreenChangedListener.onScreenChanged(mCurScreen);
			}
		}
	}
}
