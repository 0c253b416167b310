/*
 * Drives the forum screens the way a user does: the index, the follow set, thread lists, the gold
 * list, a thread with its replies, posting a reply and the group chat button. The StandIn server
 * starts once for the class, and stored accounts are reset before each test. A tap is recorded by
 * Robolectric as the next started intent. started checks its target class, and open builds that
 * screen from a parcelled copy of the intent and settles background work. Other helpers read what
 * lists show through their adapters, switch the reported network on or off, and send finger
 * gestures as MotionEvents.
 */
package com.evlevo.m6park.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.chat.ChatActivity;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.types.ForumMainListItem;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.MD5Utils;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.view.PulltoRefreshView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/** The Forum tab's screens driven as a user runs them, against the stand-in (seed: stubs/server/seed.json). */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {

    @BeforeClass
    public static void standIn() throws Exception {
        // Runs once for the whole class. Between tests only the stored accounts are reset, by the
        // @Before method.
        StandIn.start();
    }

    @Before
    public void fresh() {
        Accounts.fresh();
    }

    // ---- test side: what a user's finger and eyes do ----

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the create, start and resume steps. settle then lets the screen's first
        // fetches land before the caller looks at it.
        T screen = Robolectric.buildActivity(type, carried(intent)).setup().get();
        AppRun.settle();
        return screen;
    }

    /** The screen from's last tap started, checked for its class, and opened. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, started(from, type));
    }

    public static Intent started(Activity from, Class<?> type) {
        // Consumes the recorded start, so two checks in a row see two different taps.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The intent as the system hands it over: through a Parcel, so its extras are copies. */
    public static Intent carried(Intent intent) {
        // A null passes through unchanged, because a finished screen may set a result code with no
        // data intent.
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read must start from the beginning. Without rewinding, createFromParcel would read
        // from the end of what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** The stand-in's answer to a GET, whole. */
    public static String fetch(String url) throws java.io.IOException {
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // "\\A" matches only at the start of input, so a single next() returns the whole body.
            // try-with-resources closes the stream.
            return page.useDelimiter("\\A").next();
        }
    }

    /** Hands the result of a screen started for result back to the screen that started it. */
    public static void answer(Activity caller, Activity callee) {
        // The caller's recorded for-result request supplies the request code. The callee's result
        // code and a copy of its data are delivered as the system would deliver them.
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(asked.intent, shadowOf(callee).getResultCode(), carried(shadowOf(callee).getResultIntent()));
        AppRun.settle();
    }

    /** Row i of a list as the list shows it (header rows count). */
    public static View row(ListView list, int i) {
        // Builds a new view on each call, so a row read after a change reflects the new data.
        return list.getAdapter().getView(i, null, list);
    }

    public static void tapRow(ListView list, int i) {
        list.performItemClick(row(list, i), i, 0);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static List<String> texts(View root) {
        List<String> all = new ArrayList<>();
        // Hidden or gone subtrees add nothing, so labels that are not on screen never appear in
        // the compared lists.
        if (root.getVisibility() != View.VISIBLE) {
            return all;
        }
        // Depth first, with a view's own text before its children's, which sets the order seen in
        // the asserted lists.
        if (root instanceof TextView) {
            all.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    static List<String> rows(ListView list) {
        List<String> all = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Header rows are skipped. Each row is flattened to its visible texts joined by "|", for
        // example a thread as subject, then author, then its other texts, ending in the reply
        // count.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            all.add(String.join("|", texts(row(list, i))));
        }
        return all;
    }

    /** Logs in through the login screen, as the user does. */
    public static void login(String name, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.uname)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // button3 submits the login form. A finishing screen shows the login was accepted, and
        // each successful login adds a stored account.
        login.findViewById(R.id.button3).performClick();
        AppRun.settle();
        assertTrue(login.isFinishing());
    }

    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) MyApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Otherwise the screens see a connected Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static ListView index(Activity forum) {
        return (ListView) forum.findViewById(R.id.news_list);
    }

    public static ForumListActivity forumList(String name) {
        ForumActivity forum = open(ForumActivity.class, new Intent());
        ListView index = index(forum);
        for (int i = 0; i < index.getAdapter().getCount(); i++) {
            View row = row(index, i);
            // Each index row holds two cells, left and right, each tagged with its
            // ForumMainListItem. Untagged cells are skipped, and a name that is not found fails
            // the test.
            for (int cell : new int[] {R.id.layoutLeft, R.id.layoutRight}) {
                View v = row.findViewById(cell);
                if (v.getTag() != null && name.equals(((ForumMainListItem) v.getTag()).bbsname)) {
                    v.performClick();
                    return next(forum, ForumListActivity.class);
                }
            }
        }
        throw new AssertionError(name + " not in the index");
    }

    static List<String> followed() {
        SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
        List<String> names = new ArrayList<>();
        for (ForumMainListItem item : db.getFollowedList(db.getWritableDatabase(), null)) {
            names.add(item.bbsname);
        }
        return names;
    }

    // ---- the screens ----

    /** The index from the server, cached for the next start; the followed set chosen on its screen shows first. */
    @Test
    public void theIndexShowsFollowedForumsFirstAndKeepsTheSetChosen() {
        ActivityController<ForumActivity> control = Robolectric.buildActivity(ForumActivity.class).setup();
        AppRun.settle();
        ForumActivity forum = control.get();
        ListView index = index(forum);
        // Three rows: the empty follow panel, then the forums two to a row. Row 1 holds the All
        // label with Travel and Cooking, and row 2 holds Photography.
        assertEquals(3, index.getAdapter().getCount());
        assertEquals(forum.getString(R.string.forum_all_empty_follow), text(row(index, 0), R.id.layoutSettingEmpty));
        assertEquals("[" + forum.getString(R.string.forum_all) + ", Travel, Cooking]", texts(row(index, 1)).toString());
        assertEquals("[Photography]", texts(row(index, 2)).toString());
        // The fetched index is also stored in Settings, which is what a later start without a
        // network reads.
        assertTrue(Settings.getInstance().getString(Settings.KEY_ALL_FORUM_LIST).contains("Photography"));

        // taps toggle, Back discards, OK keeps
        for (int pass = 0; pass < 2; pass++) {
            row(index, 0).findViewById(R.id.layoutSettingEmpty).performClick();
            ForumFollowSetActivity set = next(forum, ForumFollowSetActivity.class);
            ListAdapter cells = ((GridView) set.findViewById(R.id.gridView)).getAdapter();
            // Taps toggle. Cell 0 (Travel) is tapped once, so it is on. Cell 2 (Photography) is
            // tapped three times, so it goes on, off and on. Back throws the choice away, leaving
            // the list empty, while OK stores Travel and Photography.
            cells.getView(0, null, null).findViewById(R.id.layoutItem).performClick();
            cells.getView(2, null, null).findViewById(R.id.layoutItem).performClick();
            cells.getView(2, null, null).findViewById(R.id.layoutItem).performClick();
            cells.getView(2, null, null).findViewById(R.id.layoutItem).performClick();
            set.findViewById(pass == 0 ? R.id.layoutBack : R.id.layoutOK).performClick();
            assertTrue(set.isFinishing());
            assertEquals(pass == 0 ? "[]" : "[Travel, Photography]", followed().toString());
        }
        // Pausing and resuming rebuilds the index. It now has two rows: the followed row with its
        // set link, and the All row with the one forum left.
        control.pause().resume();
        assertEquals(2, index.getAdapter().getCount());
        assertEquals("[" + forum.getString(R.string.followed) + ", " + forum.getString(R.string.MySettingActivity_set)
                + ", Travel, Photography]", texts(row(index, 0)).toString());
        assertEquals("[" + forum.getString(R.string.forum_all) + ", Cooking]", texts(row(index, 1)).toString());

        // the next start shows the cached index even without a network
        network(false);
        ForumActivity again = open(ForumActivity.class, new Intent());
        // Without a network the screen shows the disabled-network toast but still builds the index
        // from the stored copy, with the followed set applied.
        assertTrue(ShadowToast.showedToast(forum.getString(R.string.network_disable_msg)));
        assertEquals("[" + forum.getString(R.string.forum_all) + ", Cooking]", texts(row(index(again), 1)).toString());
    }

    /** The index without a network: the empty panel's refresh fetches the index once. */
    @Test
    public void theIndexRetryFetchesItOnce() {
        network(false);
        ForumActivity forum = open(ForumActivity.class, new Intent());
        // With no network the empty panel is visible. Its refresh button fetches the index again
        // once the network is back.
        assertEquals(View.VISIBLE, forum.findViewById(R.id.no_news).getVisibility());
        network(true);
        forum.findViewById(R.id.buttonRefresh).performClick();
        AppRun.settle();
        assertEquals(3, index(forum).getAdapter().getCount());
    }

    /** Scrolls a list to its end, as a finger does; the screens load their next page there. */
    public static void scrollToEnd(ListView list) {
        // Selecting the last item scrolls the list to its end. Idling the main looper runs the
        // scroll callbacks that start the next-page load.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.settle();
    }

    /** A finger's pull up past a PulltoRefreshView's footer: the next page. */
    public static void pullUp(PulltoRefreshView view) {
        // The finger goes down at 300, moves to 270 and then -200, and lifts at -200: a 500-pixel
        // drag upward past the footer. Events are 20 ms apart and each is recycled after dispatch.
        float[] ys = {300, 270, -200, -200};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        AppRun.settle();
    }

    static ThreadList thread(Intent intent) {
        // Thread screens carry the chosen thread as a serialized ThreadList under INTENT_OBJ.
        return (ThreadList) intent.getSerializableExtra("INTENT_OBJ");
    }

    /** A forum's threads page by page under its gold header (a tap opens that thread); the strip's video and suggest lists. */
    @Test
    public void aForumListsItsThreadsPageByPageUnderItsGoldHeader() {
        ForumListActivity travel = forumList("Travel");
        ListView list = (ListView) travel.findViewById(R.id.listView2);
        assertEquals("Travel", text(travel.getWindow().getDecorView(), R.id.forumlist_title));
        // Row 0 is the gold header: its title, the gold thread subjects, then the more link.
        List<String> gold = texts(row(list, 0));
        assertEquals("[" + travel.getString(R.string.forumlist_header_title) + ", Two days by the lakes, Mountain huts guide, "
                + travel.getString(R.string.forumlist_header_more) + "]", gold.toString());
        List<String> threads = rows(list);
        // The first page holds ten threads. Each starts with subject and author and ends with the
        // reply count, 3 for the first.
        assertEquals(10, threads.size());
        assertTrue(threads.get(0), threads.get(0).startsWith("Two days by the lakes|alice|"));
        assertTrue(threads.get(0), threads.get(0).endsWith("|3"));
        assertTrue(threads.get(9), threads.get(9).startsWith("Border crossings on foot|"));
        // The end-of-list load runs with no network and fails. The pull that follows online still
        // brings the next page, 12 rows in all, so the failed load blocked nothing.
        network(false);
        scrollToEnd(list);
        network(true);
        pullUp(travel.mPulltoRefreshView);
        threads = rows(list);
        assertEquals(12, threads.size());
        assertTrue(threads.get(11), threads.get(11).startsWith("Old harbour towns|"));

        // Position 3 counts the header row at 0, so the tap opens the third thread. Travel's bbsid
        // "1" goes with the intent.
        tapRow(list, 3);
        Intent open = started(travel, ForumDetailActivity.class);
        assertEquals("Packing light", thread(open).subject);
        assertEquals("1", open.getStringExtra("INTENT_BBSID"));
        travel.headerLayouts[1].performClick();
        assertEquals("Mountain huts guide", thread(started(travel, ForumDetailActivity.class)).subject);
        // With pageIndex set to 1, an empty ForumList removes the header. A header refresh then
        // fetches page 1 again, and the gold header comes back unchanged.
        travel.pageIndex = 1;
        travel.update(null, new ForumListActivity.ForumList()); // a page 1 without gold items drops the header
        assertEquals(0, list.getHeaderViewsCount());
        travel.mPulltoRefreshView.headerRefreshing();
        AppRun.settle();
        assertEquals(gold, texts(row(list, 0)));

        ForumActivity forum = open(ForumActivity.class, new Intent());
        // Each entry is the button id as a decimal string, parsed back below, followed by the
        // expected title and the first two subjects.
        String[][] strip = {{"" + R.id.layoutVideo, forum.getString(R.string.forum_video), "Night trains worth taking", "Quick soups"},
                {"" + R.id.layoutSuggest, forum.getString(R.string.forum_suggest), "Old lenses on new bodies", "Two days by the lakes"}};
        for (String[] tab : strip) {
            forum.findViewById(Integer.parseInt(tab[0])).performClick();
            ForumListActivity other = next(forum, ForumListActivity.class);
            ListView rows = (ListView) other.findViewById(R.id.listView2);
            assertEquals(tab[1], text(other.getWindow().getDecorView(), R.id.forumlist_title));
            // Video and suggest lists are not forums, so the follow control is hidden.
            assertEquals(View.INVISIBLE, other.findViewById(R.id.doFollow).getVisibility());
            assertTrue(rows(rows).get(0), rows(rows).get(0).startsWith(tab[2] + "|"));
            assertTrue(rows(rows).get(1), rows(rows).get(1).startsWith(tab[3] + "|"));
            // Taps the first thread row, just past any header rows.
            tapRow(rows, rows.getHeaderViewsCount());
            assertEquals(tab[2], thread(started(other, ForumDetailActivity.class)).subject);
        }
    }

    /** The gold list under "more", paged; a tap opens the thread. */
    @Test
    public void theGoldListPagesAndOpensAThread() {
        ForumListActivity travel = forumList("Travel");
        // The more link opens JHListActivity for the gold threads.
        travel.headerMore.performClick();
        JHListActivity gold = next(travel, JHListActivity.class);
        ListView list = (ListView) gold.findViewById(R.id.listView2);
        List<String> rows = rows(list);
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("Mountain huts guide|alice|"));
        // A pull with no network and then one with a network leave pageIndex at 3 and the list
        // still at two rows, so the later page adds none.
        network(false);
        pullUp(gold.mPulltoRefreshView);
        network(true);
        pullUp(gold.mPulltoRefreshView);
        assertEquals(3, gold.pageIndex);
        assertEquals(2, rows(list).size());
        tapRow(list, 1);
        Intent open = started(gold, ForumDetailActivity.class);
        assertEquals("Mountain huts guide", thread(open).subject);
        assertEquals("1", open.getStringExtra("INTENT_BBSID"));
    }

    /** Follow and unfollow from a forum's list (the index follows); change forum through the picker. */
    @Test
    public void aForumIsFollowedFromItsListAndChanged() {
        ForumListActivity travel = forumList("Travel");
        View root = travel.getWindow().getDecorView();
        // The follow control toggles its label and the followed table together. An index opened in
        // between lists Travel third in row 0, after the followed label and the set link.
        assertEquals(travel.getString(R.string.forumlist_title_follow), text(root, R.id.followText));
        travel.findViewById(R.id.doFollow).performClick();
        assertEquals(travel.getString(R.string.forumlist_title_followed), text(root, R.id.followText));
        assertEquals("[Travel]", followed().toString());
        ForumActivity forum = open(ForumActivity.class, new Intent());
        assertEquals("Travel", texts(row(index(forum), 0)).get(2));
        travel.findViewById(R.id.doFollow).performClick();
        assertEquals(travel.getString(R.string.forumlist_title_follow), text(root, R.id.followText));
        assertEquals("[]", followed().toString());

        travel.findViewById(R.id.change).performClick();
        // peek leaves the request in place, so answer can take it afterwards.
        Intent pick = shadowOf(travel).peekNextStartedActivityForResult().intent;
        assertEquals(ForumFollowSetActivity.TYPE_CHANGE, pick.getIntExtra("INTENT_TYPE", -1));
        ForumFollowSetActivity set = open(ForumFollowSetActivity.class, pick);
        // In TYPE_CHANGE the OK button is hidden. Tapping a cell picks that forum and finishes the
        // screen at once; cell 1 is Cooking.
        assertEquals(View.INVISIBLE, set.findViewById(R.id.layoutOK).getVisibility());
        ((GridView) set.findViewById(R.id.gridView)).getAdapter().getView(1, null, null).performClick();
        assertTrue(set.isFinishing());
        answer(travel, set);
        // The handed-back result changes the title and reloads the list for the new forum.
        assertEquals("Cooking", text(root, R.id.forumlist_title));
        List<String> rows = rows((ListView) travel.findViewById(R.id.listView2));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Bread without a mixer|bob|"));
    }

    static ForumDetailActivity threadOf(ForumListActivity forum, String subject) {
        ListView list = (ListView) forum.findViewById(R.id.listView2);
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(subject + "|")) {
                // rows leaves out header rows, so their count is added back to get the list
                // position.
                tapRow(list, i + list.getHeaderViewsCount());
                return next(forum, ForumDetailActivity.class);
            }
        }
        throw new AssertionError(subject + " not in " + rows);
    }

    /** The page has loaded: Robolectric's WebView loads nothing, so the test plays its part. */
    static ListView pageLoaded(ForumDetailActivity detail) {
        // Replies are fetched only after this callback, which is why every replies check goes
        // through it.
        shadowOf(detail.mWebView).getWebViewClient().onPageFinished(detail.mWebView, detail.mUrl);
        return (ListView) detail.findViewById(R.id.listView);
    }

    /** The thread's page by its key, kept in history; replies page by page; a reply or its quote opens; copy; collect. */
    @Test
    public void aThreadShowsItsPageAndItsRepliesPageByPage() throws Exception {
        ForumDetailActivity detail = threadOf(forumList("Travel"), "Two days by the lakes");
        String tid = detail.mThreadList.tid;
        // The page key is the MD5 of the tid wrapped in fixed text, sent together with bbsid 1 and
        // the tid.
        String key = MD5Utils.MD5("park_new&info" + tid + "___newsinfo");
        String url = "http://api.bbshost.example/index.php?act=threadview&bbsid=1&tid=" + tid + "&key=" + key;
        assertEquals(url, shadowOf(detail.mWebView).getLastLoadedUrl());
        assertTrue(fetch(url).contains("Our route around the lakes"));
        // Opening a thread records it in history, keyed by bbsid and tid.
        assertTrue(SQLiteHelper.getInstance(detail).isHistoryItem(1, tid));
        assertEquals("3", text(detail.getWindow().getDecorView(), R.id.textViewCommentCount));

        ListView replies = pageLoaded(detail);
        List<String> rows = rows(replies);
        assertEquals(3, rows.size());
        // Reply rows carry the author, a count in brackets, the floor number with its step label,
        // then the text. The second reply also shows the text it quotes.
        assertTrue(rows.get(0), rows.get(0).contains("|bob|[3]|1" + detail.getString(R.string.step) + "|Which month did you go?|"));
        assertTrue(rows.get(1), rows.get(1).contains("|Early June.|") && rows.get(1).contains("|Which month did you go?|"));
        // The item area and a tap on the row both open the reply itself as a thread. The quoted
        // area opens the quoted reply.
        row(replies, 2).findViewById(R.id.layoutItem).performClick();
        assertEquals("Early June.", thread(started(detail, ForumDetailActivity.class)).subject);
        tapRow(replies, 2);
        assertEquals("Early June.", thread(started(detail, ForumDetailActivity.class)).subject);
        row(replies, 2).findViewById(R.id.layoutReplyItem).performClick();
        assertEquals("Which month did you go?", thread(started(detail, ForumDetailActivity.class)).subject);

        // A long press on a reply's text opens a dialog whose dialog_rl entry copies that text to
        // the clipboard.
        row(replies, 3).findViewById(R.id.textViewContent).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl).performClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Lovely trip.", clip.getText().toString());
        assertEquals(detail.getString(R.string.copy_ok), ShadowToast.getTextOfLatestToast());

        // The collect control toggles: first click collects, second uncollects. Each click shows
        // its own toast and updates the collect table.
        detail.findViewById(R.id.layoutCollect).performClick();
        assertEquals(detail.getString(R.string.collect_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(SQLiteHelper.getInstance(detail).isCollectItem(1, tid));
        detail.findViewById(R.id.layoutCollect).performClick();
        assertEquals(detail.getString(R.string.uncollect_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(SQLiteHelper.getInstance(detail).isCollectItem(1, tid));

        // eleven replies: ten on page 1, the last one when the list is pulled up
        replies = pageLoaded(threadOf(forumList("Photography"), "Old lenses on new bodies"));
        // Eleven replies arrive ten per page, so the pull must add exactly the eleventh floor.
        assertEquals(10, rows(replies).size());
        pullUp((PulltoRefreshView) replies.getParent());
        rows = rows(replies);
        assertEquals(11, rows.size());
        assertTrue(rows.get(10), rows.get(10).contains("|11" + detail.getString(R.string.step) + "|"));

        // a pull before the first replies have come asks for no second copy of them
        ActivityController<ForumDetailActivity> early = Robolectric.buildActivity(ForumDetailActivity.class, carried(detail.getIntent())).create();
        // The screen is only created when onFooterRefresh runs, before start. After the first
        // replies arrive, only three rows are listed, so the early pull added no duplicates.
        early.get().onFooterRefresh(null);
        early.start().resume().visible();
        AppRun.settle();
        assertEquals(3, rows(pageLoaded(early.get())).size());
    }

    /** The thread list as a fragment: a forum's cached page 1 shows at once; a failed next page leaves the next pull free. */
    @Test
    public void theListFragmentShowsItsCachedPage() throws Exception {
        ForumListFragment fragment = new ForumListFragment();
        fragment.mType = ForumListFragment.TYPE_FORUM;
        fragment.bbsid = "1";
        // Page 1 is fetched here and handed to the fragment as result, so the list shows ten rows
        // as soon as the fragment is added.
        fragment.result = fetch("http://api.testsite.example/index.php?act=threadlist&bbsid=1&p=1");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        AppRun.settle();
        assertEquals(10, rows((ListView) fragment.getView().findViewById(R.id.listView2)).size());
        network(false);
        pullUp(fragment.mPulltoRefreshView);
        network(true);
        // A next-page load that fails with no network must clear isloading, or later pulls would
        // be ignored.
        assertFalse(fragment.isloading);
    }

    /** A failed reply fetch leaves the page to fetch: the next pull asks for page 1 again. */
    @Test
    public void aFailedReplyFetchIsAskedForAgain() {
        ForumListActivity cooking = forumList("Cooking");
        network(false);
        // Opened without a network, the first reply fetch fails. No rows show and pageIndex stays
        // 1, so the next pull asks for page 1 again and then moves to 2.
        ForumDetailActivity detail = threadOf(cooking, "Bread without a mixer");
        ListView replies = pageLoaded(detail);
        assertEquals(0, rows(replies).size());
        assertEquals(1, detail.pageIndex);
        network(true);
        pullUp((PulltoRefreshView) replies.getParent());
        assertEquals(1, rows(replies).size());
        assertEquals(2, detail.pageIndex);
    }

    /** A reply as one of the stored accounts; empty text refused, logged out opens login; the reply is then listed. */
    @Test
    public void aReplyIsSentAsTheChosenAccount() {
        ForumDetailActivity detail = threadOf(forumList("Cooking"), "Quick soups");
        // While logged out, the comment button sends the user to the login screen.
        detail.findViewById(R.id.layoutCommentClick).performClick();
        started(detail, LoginActivity.class);
        // Two logins store two accounts. The account logged in last is the one selected.
        login("bob", "bob12345");
        login("carol", "carol123");
        detail.findViewById(R.id.layoutCommentClick).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.news_comment).getVisibility());
        Spinner accounts = (Spinner) detail.findViewById(R.id.spinner);
        assertEquals(2, accounts.getCount());
        assertEquals("carol", accounts.getSelectedItem());
        // Submitting with empty text is refused with a warning toast.
        detail.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(detail.getString(R.string.input_empty_warning), ShadowToast.getTextOfLatestToast());

        // Picks the other account. Idling the main looper delivers the selection callback.
        accounts.setSelection(accounts.getSelectedItemPosition() == 0 ? 1 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob", accounts.getSelectedItem());
        ((EditText) detail.findViewById(R.id.editText)).setText("Ready in fifteen here.");
        detail.findViewById(R.id.buttonSubmit).performClick();
        AppRun.settle();
        assertEquals(detail.getString(R.string.comment_ok), ShadowToast.getTextOfLatestToast());
        // After a successful reply the comment panel is hidden and no progress dialog is left.
        assertEquals(View.GONE, detail.findViewById(R.id.news_comment).getVisibility());
        assertNull(DialogAPI.mProgressDialog);

        // Reopening the thread fetches its replies again, and the new reply is listed under the
        // chosen account.
        List<String> rows = rows(pageLoaded(threadOf(forumList("Cooking"), "Quick soups")));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("|bob|") && rows.get(0).contains("|Ready in fifteen here.|"));
    }

    /** The group chat button opens the forum's group chat when logged in, else the login screen. */
    @Test
    public void theChatButtonOpensTheForumsGroup() {
        ForumListActivity travel = forumList("Travel");
        // Logged out, the chat button opens login. Logged in, it opens ChatActivity for the
        // forum's group with gid 11 and INTENT_ISADMIN set to 1.
        travel.findViewById(R.id.chat).performClick();
        started(travel, LoginActivity.class);
        login("bob", "bob12345");
        travel.findViewById(R.id.chat).performClick();
        Intent chat = started(travel, ChatActivity.class);
        assertEquals(11, chat.getIntExtra("INTENT_GID", 0));
        assertEquals(1, chat.getIntExtra("INTENT_ISADMIN", 0));
        ChatActivity group = open(ChatActivity.class, chat);
        assertEquals("Travel chat", text(group.getWindow().getDecorView(), R.id.textViewTitle));
    }
}
