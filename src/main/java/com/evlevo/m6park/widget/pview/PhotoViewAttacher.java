/*
 * Keeps two matrices. mBaseMatrix fits the drawable into the view and is rebuilt in
 * onGlobalLayout; mSuppMatrix holds the user's zoom and pan on top of it, and the image is drawn
 * with their product. Every gesture edits mSuppMatrix, then checkAndDisplayMatrix corrects the
 * position and hands the product to the ImageView. Scale limits are read from mSuppMatrix alone,
 * so 1x means the fitted size.
 */
package com.evlevo.m6park.widget.pview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the picture starts fitted to the view, a pinch scales it between
 * 1x and 3x, a double tap toggles 2x at the tap and back, and a drag pans a zoomed picture inside
 * the view's bounds. A single tap and a long press go to the listeners set here. While the picture
 * is not zoomed, or is panned to its side edge, a parent (the ViewPager) may take the drag.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private ImageView mImageView;
    private Matrix mBaseMatrix = new Matrix();
    private Matrix mSuppMatrix = new Matrix();
    /**
     * Reused output of getDrawMatrix, overwritten on every call, so callers must not hold on to
     * it.
     */
    private Matrix mDrawMatrix = new Matrix();
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;
    /**
     * Drawable and content size at the last fit. onGlobalLayout refits only when one of them
     * changes, so a zoom survives other layout passes.
     */
    private Drawable mLastDrawable;
    private int mLastWidth, mLastHeight;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);
        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamped so the result stays within 1x to 3x. For example, at 2.5x a pinch factor
                // of 1.5 becomes min(3 / 2.5, 1.5) = 1.2, ending at exactly 3x.
                float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(mImageView);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below 2x, a tap zooms to exactly 2x about the tap point (1.5x gets factor 4/3);
                // at 2x or more, zoom and pan are dropped and the fitted picture returns.
                if (getScale() < MID_SCALE) {
                    float factor = MID_SCALE / getScale();
                    mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                } else {
                    mSuppMatrix.reset();
                }
                checkAndDisplayMatrix();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onLongClick(mImageView);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // While a pinch runs, the fingers' movement is left to the scale detector.
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                // dx and dy are previous minus current position, so the content moves by their
                // negatives to follow the finger.
                mSuppMatrix.postTranslate(-dx, -dy);
                checkAndDisplayMatrix();
                // At the side edge the drag goes on to the parent, which turns the page.
                RectF rect = getDisplayRect();
                // Checked after the position is corrected. A finger moving right (dx < 0) passes
                // on when the left edge is already in view, and one moving left when the right
                // edge is.
                if (rect != null && ((dx < 0 && rect.left >= 0) || (dx > 0 && rect.right <= getWidth()))) {
                    requestDisallowIntercept(false);
                }
                return true;
            }
        });
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        mOnLongClickListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Without a drawable the touch is not consumed, so the view's other handling gets it.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture: a zoomed picture keeps the parent from taking the drag,
            // while an unzoomed one lets the pager turn pages.
            requestDisallowIntercept(getScale() > MIN_SCALE);
        }
        // The scale detector goes first so that isInProgress is current when the gesture detector
        // calls onScroll for the same event.
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    /**
     * Fits the picture to the view again whenever the view's size or its drawable changed.
     */
    @Override
    public void onGlobalLayout() {
        Drawable d = mImageView.getDrawable();
        if (d == null || (d == mLastDrawable && getWidth() == mLastWidth && getHeight() == mLastHeight)) {
            return;
        }
        mLastDrawable = d;
        mLastWidth = getWidth();
        mLastHeight = getHeight();
        // CENTER scales uniformly to fit inside the content area and centres the result. For
        // example, 400x200 in 200x200 becomes 200x100, with 50 px above and below.
        mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // A new drawable or size always starts at the fitted picture.
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    /**
     * Every scale here uses equal x and y factors, so the x scale stands for both.
     */
    private float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Content size inside the padding, used both as the fit target and as the panning bounds.
     */
    private int getWidth() {
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }

    private RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        // The drawable's intrinsic bounds mapped through base and user matrices give where it
        // appears on screen.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    /**
     * Centres a picture smaller than the view and keeps a larger one from leaving a gap at an edge,
     * then shows it.
     */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // The correction goes into mSuppMatrix, so the next gesture starts from the corrected
        // position.
        mSuppMatrix.postTranslate(boundDelta(rect.left, rect.right, getWidth()),
                boundDelta(rect.top, rect.bottom, getHeight()));
        mImageView.setImageMatrix(getDrawMatrix());
    }

    /**
     * A side that fits is centred: 60 wide from 10 in 100 gives (100 - 60) / 2 - 10 = 10. A larger
     * side loses a gap at its start (5..205 gives -5) or at its end (-50..90 gives +10); otherwise
     * nothing moves.
     */
    private static float boundDelta(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies the user's matrix after the fit, so zoom focus and pan are in view
        // coordinates.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private void requestDisallowIntercept(boolean disallow) {
        ViewParent parent = mImageView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
