/*
 * Drives the news screen under Robolectric and checks its three lists against answers from
 * StandIn. The first tab shows one picture row above a page of ten items. Scrolling near the end
 * appends the next page, and a pull reloads page 1. Page 1 is kept in Settings, so a later start
 * shows it without a network. The static helpers list, title and network are shared by the tests,
 * and AppRun.settle() follows every action that starts background work. A last test checks that
 * MainListAccesser tells its observers about a failed request exactly once.
 */
package com.evlevo.m6park.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.TabNewsFragment;
import com.evlevo.m6park.accesser.MainListAccesser;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.NewsListResult;
import com.evlevo.m6park.utils.HotDetailCacheUtils;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.view.PulltoRefreshView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The three news lists against the stand-in, their cache, paging, failure panel and prefetch. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    /**
     * Runs once for the class, before any activity is set up.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        standin.StandIn.start();
    }

    @Before
    public void fresh() {
        Accounts.fresh();
        SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()); // before the background tasks race for it
    }

    /**
     * Reads the ListView from the fragment at index page of mFragmentArray, so the fragment's view
     * must already exist: call it only after setupActivity and a settle.
     */
    static ListView list(NewsActivity screen, int page) {
        return (ListView) screen.mFragmentArray[page].getView().findViewById(R.id.news_list);
    }

    /**
     * Builds the row through the adapter instead of reading on-screen children, so rows that are
     * not laid out can be read too. A row whose picture layout is visible reads as "pic:" plus its
     * textViewHot text, and any other row reads as its title. So position 0 gives "pic:City
     * opens…" and position 1 gives the plain title.
     */
    static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView pic = (TextView) row.findViewById(R.id.textViewHot);
        return row.findViewById(R.id.layoutNewsPicItem).getVisibility() == View.VISIBLE ? "pic:" + pic.getText()
                : ((TextView) row.findViewById(R.id.textViewNewsTitle)).getText().toString();
    }

    /**
     * Sets the shadowed ConnectivityManager's active network: true gives a connected Wi-Fi
     * NetworkInfo and false gives null, which the app reads as no network.
     */
    static void network(boolean on) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void listsPageAndCacheTheirFirstPage() throws Exception {
        NewsActivity screen = Robolectric.setupActivity(NewsActivity.class);
        AppRun.settle();
        ListView latest = list(screen, 0);
        // the hot picture row first, then page 1 newest first
        assertEquals(11, latest.getCount());
        assertEquals("pic:City opens a new riverside park", title(latest, 0));
        assertEquals("City opens a new riverside park", title(latest, 1));

        // near the end the next page is appended; a pull starts over with page 1
        TabNewsFragment fragment = (TabNewsFragment) screen.mFragmentArray[0];
        // onScroll(list, first visible 5, visible count 6, total 11) reaches the last row, since 5
        // + 6 = 11, which asks for the next page; 13 rows afterwards means page 2 added two.
        shadowOf(latest).getOnScrollListener().onScroll(latest, 5, 6, 11);
        AppRun.settle();
        assertEquals(13, latest.getCount());
        PulltoRefreshView pull = (PulltoRefreshView) fragment.getView().findViewById(R.id.main_pull_refresh_view);
        // The header refresh replaces the whole list with page 1, so the count drops back from 13
        // to 11.
        pull.headerRefreshing();
        AppRun.settle();
        assertEquals(11, latest.getCount());
        // a pull while the next page still loads: page 1 alone, not that page taken for it
        fragment.onFooterRefresh(null);
        pull.headerRefreshing();
        AppRun.settle();
        assertEquals(11, latest.getCount());
        // A footer refresh on its own now appends page 2 again (13 rows), so the earlier request's
        // page was not merged into the reload.
        fragment.onFooterRefresh(null);
        AppRun.settle();
        assertEquals(13, latest.getCount());

        // the tab header switches to the most-read list
        screen.findViewById(R.id.layoutHotClick).performClick();
        AppRun.settle();
        assertEquals(screen.getResources().getColor(R.color.news_tab_text_select),
                ((TextView) screen.findViewById(R.id.textViewHotClick)).getCurrentTextColor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tabline1).getVisibility());
        assertEquals("Local team wins the regional final", title(list(screen, 1), 1));

        // Page 1's articles are fetched into the cache
        String url = NewsDetailActivity.getUrl("101");
        // The articles of page 1 are fetched in the background, so the cache for nid 101 is polled
        // up to 100 times at 50 ms, about five seconds, before the check.
        for (int i = 0; i < 100 && HotDetailCacheUtils.getHotDetailCacheDirect(url) == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(HotDetailCacheUtils.getHotDetailCacheDirect(url).contains("riverside park"));

        // a tap opens the article and greys its title
        shadowOf(latest).performItemClick(1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", ((NewsListItem) opened.getSerializableExtra("INTENT_OBJ")).nid);
        // A row built after the tap shows the read state: its title turns a9a9a9.
        View row = latest.getAdapter().getView(1, null, latest);
        assertEquals(screen.getResources().getColor(R.color.a9a9a9),
                ((TextView) row.findViewById(R.id.textViewNewsTitle)).getCurrentTextColor());

        // next start: the cached page 1 is shown first, even with the network off
        assertNotNull(Settings.getInstance().getString(Settings.KEY_HOME_NEWS_LIST));
        network(false);
        ShadowToast.reset();
        // A second activity in the same test, with the network off, still shows the 11 cached
        // rows, and it toasts network_disable_msg.
        NewsActivity again = Robolectric.setupActivity(NewsActivity.class);
        AppRun.settle();
        assertEquals(11, list(again, 0).getCount());
        assertEquals("City opens a new riverside park", title(list(again, 0), 1));
        assertTrue(ShadowToast.showedToast(again.getString(R.string.network_disable_msg)));
    }

    @Test
    public void failedListShowsTheEmptyPanelAndItsRefresh() {
        // With no network at launch, page 1 fails: the no_news panel shows and the pull view is
        // hidden.
        network(false);
        NewsActivity screen = Robolectric.setupActivity(NewsActivity.class);
        AppRun.settle();
        View page = screen.mFragmentArray[0].getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_news).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.main_pull_refresh_view).getVisibility());

        network(true);
        // Once the network is back, buttonRefresh loads page 1: the panel hides and 11 rows
        // appear.
        page.findViewById(R.id.buttonRefresh).performClick();
        AppRun.settle();
        assertEquals(View.GONE, page.findViewById(R.id.no_news).getVisibility());
        assertEquals(11, list(screen, 0).getCount());
    }

    @Test
    public void aFailedRequestIsReportedOnce() {
        // Collects every notification from the accesser, so a size of 1 proves the failure was
        // reported once and not repeated.
        final List<Object> results = new ArrayList<>();
        MainListAccesser accesser = new MainListAccesser();
        accesser.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object data) {
                results.add(data);
            }
        });
        accesser.setURL("http://api.newsfeed.example:81/index.php?act=newslist"); // nothing answers there
        accesser.start(1, 0);
        AppRun.settle();
        assertEquals(1, results.size());
        // The single result is a NewsListResult with isSuccess false.
        assertEquals(false, ((NewsListResult) results.get(0)).isSuccess);
    }
}
