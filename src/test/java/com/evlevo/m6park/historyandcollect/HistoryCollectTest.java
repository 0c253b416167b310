/*
 * Fills the history and collect tables, then checks the list screen the My page opens for each.
 * History rows come from opening articles through NewsDetailTest.open. Collect rows come from an
 * article's collect button and from SQLiteHelper.insertCollectItem. The test checks each list's
 * title, its row order and the screen each tapped row starts.
 */
package com.evlevo.m6park.historyandcollect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.MySettingActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.forum.ForumDetailActivity;
import com.evlevo.m6park.news.NewsDetailActivity;
import com.evlevo.m6park.news.NewsDetailTest;
import com.evlevo.m6park.types.CollectItem;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history and collect lists, newest first, and a tap opening the article or the thread. */
@RunWith(RobolectricTestRunner.class)
public class HistoryCollectTest {

    Application app;

    /**
     * Runs once for the whole class, before the per-test fresh() below.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        standin.StandIn.start();
    }

    @Before
    public void fresh() {
        // Runs before each test, so every test starts from Accounts.fresh(), and app holds the
        // application for the database calls.
        Accounts.fresh();
        app = RuntimeEnvironment.getApplication();
        SQLiteHelper.getInstance(app);
    }

    /** Opened from the My page's entry. */
    static HistoryCollectAcitivty list(int entry) {
        // The list screen is built from the intent the My page itself started, so it gets exactly
        // the extras that entry puts on it.
        MySettingActivity my = Robolectric.setupActivity(MySettingActivity.class);
        my.findViewById(entry).performClick();
        return Robolectric.buildActivity(HistoryCollectAcitivty.class, shadowOf(my).getNextStartedActivity()).setup().get();
    }

    /**
     * A row shows either the news layout or the thread layout, and the visibility of R.id.newsItem
     * tells which. News rows give their title, e.g. "article 103". Thread rows give "thread
     * <subject> in <textviewUserName>", which for the collected thread is expected to read "thread
     * Bread at home in Cooking", the board name.
     */
    static String row(HistoryCollectAcitivty screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.listView2);
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.newsItem).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.newsTitle)).getText().toString()
                : "thread " + ((TextView) row.findViewById(R.id.textViewThreadTitle)).getText()
                        + " in " + ((TextView) row.findViewById(R.id.textviewUserName)).getText();
    }

    static Intent tap(HistoryCollectAcitivty screen, int position) {
        // performItemClick goes through the list's item click listener; the returned intent is the
        // next one the screen started, or null when it started none.
        shadowOf((ListView) screen.findViewById(R.id.listView2)).performItemClick(position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void readArticlesAndCollectedItemsListNewestFirstAndOpen() {
        // Article 101 is opened, then 103 (which is collected), then 101 again. The history is
        // expected to hold only two rows with 103 on top, so reopening 101 neither adds a row nor
        // moves it up.
        NewsDetailTest.open("101", 2);
        NewsDetailTest.open("103", 0).findViewById(R.id.layoutCollect).performClick();
        NewsDetailTest.open("101", 2);
        // The thread is inserted after article 103 was collected, and the collect list is expected
        // to show it first.
        CollectItem thread = new CollectItem();
        thread.type = CollectItem.TYPE_THREAD;
        thread.mThreadItem.tid = "1001";
        thread.mThreadItem.bbsid = "1";
        thread.mThreadItem.bbsname = "Cooking";
        thread.mThreadItem.subject = "Bread at home";
        SQLiteHelper.getInstance(app).insertCollectItem(thread);

        HistoryCollectAcitivty history = list(R.id.my_history);
        assertEquals(history.getString(R.string.MySettingActivity_history),
                ((TextView) history.findViewById(R.id.forumlist_title)).getText().toString());
        assertEquals(2, ((ListView) history.findViewById(R.id.listView2)).getCount());
        assertEquals("article 103", row(history, 0));
        assertEquals("article 101", row(history, 1));
        Intent opened = tap(history, 1);
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", ((NewsListItem) opened.getSerializableExtra("INTENT_OBJ")).nid);

        HistoryCollectAcitivty collect = list(R.id.my_collect);
        assertEquals(collect.getString(R.string.MySettingActivity_collect),
                ((TextView) collect.findViewById(R.id.forumlist_title)).getText().toString());
        assertEquals("thread Bread at home in Cooking", row(collect, 0));
        assertEquals("article 103", row(collect, 1));
        opened = tap(collect, 0);
        assertEquals(ForumDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("INTENT_BBSID"));
        assertEquals("1001", ((ThreadList) opened.getSerializableExtra("INTENT_OBJ")).tid);
        assertEquals("103", ((NewsListItem) tap(collect, 1).getSerializableExtra("INTENT_OBJ")).nid);

        // The back arrow must finish the list screen.
        collect.findViewById(R.id.layoutArrowback).performClick();
        assertEquals(true, collect.isFinishing());
    }
}
