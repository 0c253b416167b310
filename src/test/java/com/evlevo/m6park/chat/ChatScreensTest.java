/*
 * Drives three chat screens under Robolectric: the recent-conversations list, the big-picture
 * viewer and the link-confirm screen. Before each test the StandIn server starts, stored accounts
 * are reset and a login runs, and the test waits until the database reports uid ME. Tests get
 * messages in one of two ways. A ChatPeer sends them and fetch pulls them in through
 * GetMessageAccesser, then AppRun.settle lets the background work and its broadcasts finish. Or
 * incoming writes an entry straight into the recent-conversation table. The helpers rows, row,
 * text and shown read what the list shows through its adapter.
 */
package com.evlevo.m6park.chat;

import static com.evlevo.m6park.chat.ChatPeer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.accesser.GetMessageAccesser;
import com.evlevo.m6park.accesser.LoginAccesser;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.StandIn;

/** The conversation list, the big picture viewer and the link screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * Uid of the logged-in account. The setup waits for the database to report it, and every
     * database call passes it as receiver and owner.
     */
    static final int ME = 1;
    SQLiteHelper db;

    @Before
    public void aliceLogsIn() throws Exception {
        // Order matters: the server first, then Accounts.fresh clears stored accounts, then the
        // database, then the login. The login runs in the background, so until polls for up to
        // 10000 ms.
        StandIn.start();
        Accounts.fresh();
        db = SQLiteHelper.getInstance(MyApp.getContext());
        new LoginAccesser().start(MyApp.getContext(), "alice", "alice123", "dev");
        until("the login", 10000, () -> db.getUid() == ME);
    }

    /** Fetches a conversation as the message service does on an event. */
    void fetch(int uid, int gid) {
        // A private conversation is named by the sender's uid with gid 0, and a group by uid 0 and
        // its gid, as in fetch(2, 0) and fetch(0, 11). settle lets the request and the broadcast
        // it sends finish before the caller asserts.
        new GetMessageAccesser(false).start(uid, gid, ME, 1);
        AppRun.settle();
    }

    static View[] rows(ListView list) {
        // Passing a null convertView builds a new view for every position, so the array is a
        // snapshot. After the data changes, the rows must be built again, as the tests do after
        // each fetch.
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = list.getAdapter().getView(i, null, list);
        return rows;
    }

    static int row(View[] rows, String name) {
        // Matches on the name field only. It returns -1 when no row has that name, which the
        // delete check relies on.
        for (int i = 0; i < rows.length; i++) if (name.equals(text(rows[i], R.id.textViewOtherName))) return i;
        return -1;
    }

    @Test
    public void theListShowsFetchedConversationsOpensOneAndDeletesOne() throws Exception {
        ChatPeer bob = new ChatPeer("bob", "bob12345");
        bob.send(ME, 0, "See you at six");
        Thread.sleep(1100); // a later second, so the group comes first
        bob.send(0, 11, "Bring an umbrella");
        fetch(2, 0);
        fetch(0, 11);
        ChatListActivity screen = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        AppRun.settle();
        ListView list = (ListView) screen.findViewById(R.id.listView1);
        View[] rows = rows(list);
        int group = row(rows, "Travel chat"), person = row(rows, "bob");
        // group >= 0 also proves the group row exists. Newest first puts it above the private row,
        // because its message was sent in a later second.
        assertTrue(group >= 0 && group < person);
        // A group preview is prefixed with the sender's name and " : ", while a private preview
        // shows the text alone.
        assertEquals("bob : Bring an umbrella", text(rows[group], R.id.textViewMessage));
        assertEquals("See you at six", text(rows[person], R.id.textViewMessage));

        bob.send(ME, 0, "Or seven?");
        fetch(2, 0); // its broadcast refreshes the open list
        rows = rows(list);
        assertEquals("Or seven?", text(rows[row(rows, "bob")], R.id.textViewMessage));

        // Clicking a group row starts ChatActivity with INTENT_GID. Clicking a person's row starts
        // it with INTENT_UID. Each getNextStartedActivity call takes the next recorded start in
        // order.
        list.performItemClick(rows[row(rows, "Travel chat")], row(rows, "Travel chat"), 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(11, open.getIntExtra("INTENT_GID", 0));
        list.performItemClick(rows[row(rows, "bob")], row(rows, "bob"), 0);
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("INTENT_UID", 0));

        int at = row(rows, "bob");
        // The long click goes through the listener directly. It opens a dialog, and clicking that
        // dialog's dialog_rl entry deletes the conversation.
        list.getOnItemLongClickListener().onItemLongClick(list, rows[at], at, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl).performClick();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Deletion is checked twice: in a rebuilt list, and in the table, where the private
        // conversation with uid 2 now reads back as null.
        assertEquals(-1, row(rows(list), "bob"));
        assertNull(db.getChatMessageRecent(db.getWritableDatabase(), 2, ME, 0, ME));
    }

    /** A conversation's entry as a fetch leaves it (for rules the stand-in has no say in). */
    ChatMessage incoming(int from, int gid, int type, String text, int time) {
        // mid comes from time, so each distinct time makes a distinct message. The entry is read
        // back after the insert so that callers get the stored row, which they can change and pass
        // to updateChatMessageRecent.
        ChatMessage m = new ChatMessage();
        m.mid = "" + time;
        m.from_uid = from;
        m.to_uid = gid == 0 ? ME : 0;
        m.gid = gid;
        m.gname = gid == 0 ? "" : "Group " + gid;
        m.name = "user" + from;
        m.type = type;
        m.message = text;
        m.time = time;
        m.isfriend = 1;
        SQLiteDatabase w = db.getWritableDatabase();
        db.insertChatMessageRecent(w, m, ME);
        return db.getChatMessageRecent(w, from, ME, gid, ME);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theListShowsNewestFirstWithPreviewsCountsAndMarks() {
        // Times 1000 to 5000 fix the newest-first order. rows[0] is user6 (5000, failed), rows[1]
        // is user5 (4000, draft), rows[2] is user4 (3000, voice), rows[3] is Group 7 (2000,
        // picture) and rows[4] is user2 (1000, count 120).
        ChatMessage many = incoming(2, 0, ChatMessage.TYPE_TEXT, "hello", 1000);
        many.new_msg_count = 120;
        db.updateChatMessageRecent(db.getWritableDatabase(), many, ME);
        incoming(3, 7, ChatMessage.TYPE_PIC, "http://x/file/1", 2000);
        incoming(4, 0, ChatMessage.TYPE_AUDIO, "http://x/file/2", 3000);
        ChatMessage draft = incoming(5, 0, ChatMessage.TYPE_TEXT, "hi", 4000);
        draft.send_status = ChatMessage.SEND_STATUS_DRAFT;
        db.updateChatMessageRecent(db.getWritableDatabase(), draft, ME);
        ChatMessage failed = incoming(6, 0, ChatMessage.TYPE_TEXT, "lost", 5000);
        failed.send_status = ChatMessage.SEND_STATUS_FAIL;
        db.updateChatMessageRecent(db.getWritableDatabase(), failed, ME);

        ActivityController<ChatListActivity> screen = Robolectric.buildActivity(ChatListActivity.class).setup();
        ChatListActivity list = screen.get();
        AppRun.settle();
        ListView view = (ListView) list.findViewById(R.id.listView1);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(5, view.getAdapter().getCount());
        View[] rows = rows(view);

        assertEquals("user6", text(rows[0], R.id.textViewOtherName));
        assertTrue(shown(rows[0], R.id.imageViewSendFailNotice));
        assertTrue(shown(rows[1], R.id.TextViewDraft));
        assertEquals("[Voice]", text(rows[2], R.id.textViewMessage));
        // An entry that has only just come in shows a count of "1".
        assertEquals("1", text(rows[2], R.id.textView1));
        assertEquals("Group 7", text(rows[3], R.id.textViewOtherName));
        assertEquals("user3 : [Picture]", text(rows[3], R.id.textViewMessage));
        assertEquals("hello", text(rows[4], R.id.textViewMessage));
        // A count of 120 shows no digits. The number layout stays visible with the notice-dot
        // drawable instead, as the next two assertions check.
        assertEquals("", text(rows[4], R.id.textView1));
        assertTrue(shown(rows[4], R.id.layoutNumber));
        assertEquals(R.drawable.numberbk_notice_dot,
                shadowOf(((ImageView) rows[4].findViewById(R.id.imageViewChatNotice)).getDrawable())
                        .getCreatedFromResId());

        // an avatar that arrives once the list is closed is let be
        TabChatFragment tab = (TabChatFragment) list.mFragment;
        // The download callback is called after the screen is destroyed. The test passes as long
        // as the empty byte array is handled without throwing.
        screen.pause().stop().destroy();
        tab.mAdapter.mDownloadListener.onFinish("http://x/face_s", new byte[0]);
    }

    @Test
    public void theLinkScreenShowsTheLinkAndOpensIt() {
        String url = "http://view.newsportal.example/index.php?act=newsview&nid=1";
        Intent start = new Intent(MyApp.getContext(), URLOpenConfirmActivity.class).putExtra("INTENT_URL", url);
        URLOpenConfirmActivity screen = Robolectric.buildActivity(URLOpenConfirmActivity.class, start).setup().get();
        TextView link = (TextView) screen.findViewById(R.id.TextViewURL);
        assertEquals(url, link.getText().toString());
        // A click on the link starts an ACTION_VIEW intent for the same URL and finishes the
        // confirm screen.
        link.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertTrue(screen.isFinishing());
    }

    /** The page of the pager that shows this picture, once it is shown big enough to be saved. */
    static SeeBigPicActivity.ViewHolder page(SeeBigPicActivity viewer, String url) {
        ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.pager);
        // Pager pages that are not yet bound have no tag or no mUrl. Until the image is shown this
        // returns null, which is what the caller's until polls on.
        for (int i = 0; i < pager.getChildCount(); i++) {
            SeeBigPicActivity.ViewHolder h = (SeeBigPicActivity.ViewHolder) pager.getChildAt(i).getTag();
            if (h != null && h.mUrl != null && url.equals(h.mUrl.url) && h.viewAttacher != null) return h;
        }
        return null;
    }

    @Test
    public void aConversationsPicturesPageWithTheirCountAndOneIsSaved() throws Exception {
        // Saving needs mounted external storage and a clean cache folder. Otherwise the saved file
        // and cached copies could be left over from another test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BitmapCache.clear();
        BitmapCache.createCacheFolder(false);
        ChatPeer bob = new ChatPeer("bob", "bob12345");
        // The second picture is sent with the flag set. It is the one that later offers a
        // full-size copy.
        String small = bob.sendPicture(ME, 0xcc3333, false).getString("url");
        String large = bob.sendPicture(ME, 0x3333cc, true).getString("url");
        fetch(2, 0);
        ChatMessage picture = null;
        int total = 0, index = 0;
        // Walks the conversation's messages in cursor order and counts only pictures. index is the
        // zero-based position of the small picture, so if it is the first of two, the counter
        // reads "1/2".
        Cursor c = db.getChatMessageCursor(null, 2);
        while (c.moveToNext()) {
            ChatMessage m = new ChatMessage(c);
            if (m.type != ChatMessage.TYPE_PIC) continue;
            if (small.equals(m.message)) { picture = m; index = total; }
            total++;
        }
        Activity chat = Robolectric.setupActivity(Activity.class);
        SeeBigPicActivity.startActivityForChat(chat, 2, 0, picture.id, true, small, SeeBigPicActivity.TYPE_VIEW_PIC_CHAT);
        SeeBigPicActivity viewer = Robolectric.buildActivity(SeeBigPicActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals((index + 1) + "/" + total, text(viewer.getWindow().getDecorView(), R.id.textViewChatIndexInfo));

        until("the big picture", 15000, () -> page(viewer, small) != null);
        ImageView shown = page(viewer, small).imageView;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and no ACTION_UP follows. Idling the main looper for a second
        // lets the long-press timeout fire, which opens the save dialog.
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held: a long press
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl).performClick();
        assertEquals(viewer.getString(R.string.save_to) + COM.FOLDER_SAVED_PIC, ShadowToast.getTextOfLatestToast());
        // The saved file is keyed by the URL plus "_l", while the full-size cache key below adds
        // "_ll".
        File saved = new File(BitmapCache.createSavedPicPath(small + "_l"));
        assertTrue(saved.length() > 0);

        // the full-size copy only on request
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(total - 1);
        shadowOf(Looper.getMainLooper()).idle();
        SeeBigPicActivity.ViewHolder last = null;
        ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            SeeBigPicActivity.ViewHolder h = (SeeBigPicActivity.ViewHolder) pager.getChildAt(i).getTag();
            if (large.equals(h.mUrl.url)) last = h;
        }
        // Only the large picture's page shows the see-large control. Its button starts the
        // download that until waits for.
        assertEquals(View.VISIBLE, last.layoutSeeLargeBmp.getVisibility());
        last.BtnSeeLargeBmp.performClick();
        until("the full-size copy", 15000, () -> BitmapCache.isBitmapCached(large + "_ll"));
    }
}
