/*
 * Drives the golden thread list screen's PulltoRefreshView with synthetic drags and direct calls.
 * After each step it checks the screen's pageIndex, its isloading flag and the header and footer
 * labels. Each load is settled with AppRun.settle(), so the label is back to its idle text before
 * the next step.
 */
package com.evlevo.m6park.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.R;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.view.PulltoRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A screen's PulltoRefreshView (the golden thread list's) asks the screen for page 1 or the next page. */
@RunWith(RobolectricTestRunner.class)
public class PullRefreshTest {

    /**
     * Sends one gesture built from the y values: the first is ACTION_DOWN, the last ACTION_UP, and
     * any in between ACTION_MOVE. All events are at x 100 and 20 ms apart. For example, drag(view,
     * 100, 130, 450, 450) presses at 100, moves to 130 and then 450, and lifts at 450. Each event
     * is recycled after dispatch because obtain takes it from a pool.
     */
    private static void drag(PulltoRefreshView view, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static String text(PulltoRefreshView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void headerRefreshingAndPullsCallTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JHListActivity.class).putExtra("BBSID", "1");
        JHListActivity screen = Robolectric.buildActivity(JHListActivity.class, intent).setup().get();
        AppRun.settle();
        PulltoRefreshView pull = screen.mPulltoRefreshView;
        String pullLabel = screen.getString(R.string.pull_to_refresh_pull_label);

        // pageIndex is moved away from 1 so that the asserted 1 can only come from
        // headerRefreshing resetting the screen to page 1.
        screen.pageIndex = 3;
        pull.headerRefreshing();
        assertEquals(1, screen.pageIndex);
        assertEquals(screen.getString(R.string.pull_to_refresh_refreshing_label), text(pull, R.id.pull_to_refresh_text));
        // The refreshing label shows only while the load is pending; settling finishes the load
        // and brings back the pull label.
        AppRun.settle();
        assertEquals(pullLabel, text(pull, R.id.pull_to_refresh_text));

        // a short pull springs back; a long one past the header refreshes
        screen.pageIndex = 3;
        // A 40-pixel pull (100 to 140) must spring back and leave pageIndex at 3, while the
        // 350-pixel pull below goes past the header and resets it to 1.
        drag(pull, 100, 130, 140, 140);
        assertEquals(3, screen.pageIndex);
        drag(pull, 100, 130, 450, 450);
        assertEquals(1, screen.pageIndex);
        AppRun.settle();

        // Three rows give the list content to pull up from; the looper is idled so the adapter
        // change is laid out before the drags.
        screen.threadLists.clear();
        for (int i = 0; i < 3; i++) {
            ThreadList row = new ThreadList();
            row.subject = "t" + i;
            row.dateline = "0";
            screen.threadLists.add(row);
        }
        screen.mAdapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pageIndex = 2;
        screen.isloading = false;
        // With pull-to-load off, an upward drag from 300 to -200 must leave isloading false. Once
        // it is on, the same drag starts loading, and the footer shows its refreshing label until
        // the load settles.
        pull.setEnablePullLoadMoreDataStatus(false);
        drag(pull, 300, 270, -200, -200);
        assertFalse(screen.isloading);

        pull.setEnablePullLoadMoreDataStatus(true);
        drag(pull, 300, 270, -200, -200);
        assertTrue(screen.isloading);
        assertEquals(screen.getString(R.string.pull_to_refresh_footer_refreshing_label), text(pull, R.id.pull_to_load_text));
        AppRun.settle();
        assertEquals(screen.getString(R.string.pull_to_refresh_footer_pull_label), text(pull, R.id.pull_to_load_text));
    }
}
