/*
 * Runs the app's accessers against the server that StandIn.start() runs once per class, while
 * accounts reset before each test. Each accesser is an Observable that notifies its result from
 * background work. answer() registers an observer, starts the call and pumps the main looper until
 * a value arrives, so tests read results in line. The tests cover paged lists and the cached first
 * news page, login and registration, posting threads, replies and comments, a picture upload,
 * chat, group membership, bug reports, and the logout broadcasts for unknown or replaced auth
 * codes.
 */
package com.evlevo.m6park.accesser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.chat.GroupMemberControlAccesser;
import com.evlevo.m6park.chat.GroupMemberListAccesser;
import com.evlevo.m6park.chat.SendMessageAccesser;
import com.evlevo.m6park.chat.SendMessageResult;
import com.evlevo.m6park.forum.ForumListActivity;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.ForumComment;
import com.evlevo.m6park.types.ForumCommentResult;
import com.evlevo.m6park.types.ForumMainListResult;
import com.evlevo.m6park.types.NewsCommentResult;
import com.evlevo.m6park.types.NewsCommentSendResult;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.NewsListResult;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import standin.StandIn;

/** The app's accessers against the servers' stand-in: lists and pages, accounts, posting, uploads, chat, stale logins. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest {
    /**
     * This object is distinct from anything an accesser can notify, including null, so even a null
     * notification counts as an answer.
     */
    static final Object WAITING = new Object();

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void fresh() {
        Accounts.fresh();
    }

    /** Runs start, lets the background work and the main looper finish, and gives what the accesser notified. */
    static Object answer(Observable accesser, Runnable start) throws InterruptedException {
        // The one-element array lets the observer lambda store the notified value.
        final Object[] got = {WAITING};
        accesser.addObserver((o, data) -> got[0] = data);
        start.run();
        // Every 20 ms the main looper is idled so results posted to the main thread get delivered.
        // The wait gives up after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; got[0] == WAITING && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the sentinel is still in place, and the test fails with "no answer".
        assertNotSame("no answer", WAITING, got[0]);
        return got[0];
    }

    static boolean login(String name, String password) throws InterruptedException {
        LoginAccesser a = new LoginAccesser();
        // The login accesser notifies a Boolean success flag.
        return (Boolean) answer(a, () -> a.start(MyApp.getContext(), name, password, "dev"));
    }

    static ForumListActivity.ForumList threads(int page, String bbsid) throws InterruptedException {
        ForumListAccesser a = new ForumListAccesser(ForumListAccesser.TYPE_THREAD_LIST);
        return (ForumListActivity.ForumList) answer(a, () -> a.start(page, bbsid));
    }

    static List<ForumComment> replies(String bbsid, String tid) throws InterruptedException {
        ForumCommentAccesser a = new ForumCommentAccesser();
        // The helper asserts success itself, so callers receive only a successfully parsed list.
        ForumCommentResult r = (ForumCommentResult) answer(a, () -> a.start(bbsid, tid, 1));
        assertTrue(r.isSuccess);
        return r.mList;
    }

    static ForumComment find(List<ForumComment> list, String subject) {
        // The first comment with that exact subject is returned. If none matches, an
        // AssertionError names the subject.
        for (ForumComment c : list) if (subject.equals(c.subject)) return c;
        throw new AssertionError("not listed: " + subject);
    }

    static List<String> tids(List<ThreadList> list) {
        List<String> tids = new ArrayList<>();
        for (ThreadList t : list) tids.add(t.tid);
        return tids;
    }

    @Test
    public void listsComeInPagesAndPageOneIsCached() throws Exception {
        MainListAccesser news = new MainListAccesser();
        // Page 1 of list type 0 holds 10 items and a hot item with an absolute http image. Its
        // titles are cached under KEY_HOME_NEWS_LIST.
        NewsListResult one = (NewsListResult) answer(news, () -> news.start(1, 0));
        assertEquals(10, one.mList.size());
        assertTrue(one.mNewsHot.image.startsWith("http://"));
        assertTrue(Settings.getInstance().getString(Settings.KEY_HOME_NEWS_LIST).contains(one.mList.get(0).title));
        MainListAccesser next = new MainListAccesser();
        NewsListResult two = (NewsListResult) answer(next, () -> next.start(2, 0));
        assertFalse(two.mList.isEmpty());
        // No item on page 2 may share a nid with any item on page 1.
        for (NewsListItem item : two.mList) for (NewsListItem first : one.mList) assertNotEquals(first.nid, item.nid);
        MainListAccesser hot = new MainListAccesser();
        // List type 1 comes back with views in non-increasing order.
        NewsListResult byViews = (NewsListResult) answer(hot, () -> hot.start(1, 1));
        for (int i = 1; i < byViews.mList.size(); i++) assertTrue(byViews.mList.get(i - 1).views >= byViews.mList.get(i).views);

        ForumMainListAccesser forums = new ForumMainListAccesser();
        ForumMainListResult index = (ForumMainListResult) answer(forums, forums::start);
        String bbsid = index.mList.get(0).bbsid;
        ForumListActivity.ForumList page1 = threads(1, bbsid), page2 = threads(2, bbsid);
        assertEquals(10, page1.mThreadList.size());
        assertFalse(page2.mThreadList.isEmpty());
        assertFalse(tids(page1.mThreadList).contains(page2.mThreadList.get(0).tid));
        // A forum's thread page also carries its group, with a non-zero gid and at least one
        // admin.
        assertTrue(page1.group.gid != 0 && !page1.group.admin.isEmpty());
        GetGoldenThreadsAccesser gold = new GetGoldenThreadsAccesser();
        @SuppressWarnings("unchecked")
        List<ThreadList> golden = (List<ThreadList>) answer(gold, () -> gold.start(1, bbsid));
        assertFalse(golden.isEmpty());
        // Each golden thread must match the golden list of page 1 at the same position.
        for (ThreadList t : golden) assertEquals(page1.mGoldList.get(golden.indexOf(t)).tid, t.tid);
    }

    @Test
    public void loginWorksOnlyWithTheRightPasswordAndARegisteredNameLogsIn() throws Exception {
        // A wrong password fails and leaves no current uid. The right one makes uid 1 current with
        // a non-empty auth code.
        assertFalse(login("alice", "wrong-one"));
        assertEquals(0, Accounts.currentUid());
        assertTrue(login("alice", "alice123"));
        assertEquals(1, Accounts.currentUid());
        assertFalse(Settings.getAuthCode().isEmpty());

        RegistAccesser regist = new RegistAccesser();
        assertEquals(Boolean.TRUE, answer(regist, () -> regist.start("newcomer_m3", "secret7", "dev")));
        RegistAccesser again = new RegistAccesser();
        // Registering a taken name answers FALSE, and the first registration's password still logs
        // in.
        assertEquals(Boolean.FALSE, answer(again, () -> again.start("newcomer_m3", "other77", "dev")));
        assertTrue(login("newcomer_m3", "secret7"));
        assertEquals("newcomer_m3", SQLiteHelper.getInstance(MyApp.getContext()).getGlobalSetting().uname);
    }

    @Test
    public void aNewThreadItsRepliesAndANewsCommentAppearInTheirLists() throws Exception {
        assertTrue(login("bob", "bob12345"));
        String code = Settings.getAuthCode();
        PostThreadAccesser post = new PostThreadAccesser(false);
        // Posting answers raw JSON with status "220" and the new tid. The new thread is then the
        // first on page 1 of forum "2".
        JSONObjectHelper posted = new JSONObjectHelper((String) answer(post, () -> post.start("Tried it twice.", "2", "Rye loaves")));
        assertEquals("220", posted.getString("status"));
        String tid = posted.getString("tid");
        ThreadList first = threads(1, "2").mThreadList.get(0);
        assertEquals(tid, first.tid);
        assertEquals("Rye loaves", first.subject);

        ForumCommentSendAccesser reply = new ForumCommentSendAccesser(false);
        // This posts a reply to the thread, then a reply to that reply using the reply's own tid.
        assertTrue(((NewsCommentSendResult) answer(reply, () -> reply.start("2", tid, "How long to prove?", code))).isSuccess);
        String replyTid = find(replies("2", tid), "How long to prove?").tid;
        ForumCommentSendAccesser quote = new ForumCommentSendAccesser(false);
        assertTrue(((NewsCommentSendResult) answer(quote, () -> quote.start("2", replyTid, "Two hours.", code))).isSuccess);
        List<ForumComment> list = replies("2", tid);
        // A plain reply has updateline 0. The quoting reply carries the quoted tid and subject and
        // a positive updateline.
        assertEquals(0, find(list, "How long to prove?").updateline);
        ForumComment answered = find(list, "Two hours.");
        assertEquals(replyTid, answered.uptid);
        assertEquals("How long to prove?", answered.upsubject);
        assertTrue(answered.updateline > 0);

        NewsCommentAccesser comments = new NewsCommentAccesser();
        // The first comment on news 101 is quoted, and the new comment is listed under the
        // sender's name with the quoted subject.
        ForumComment quoted = ((NewsCommentResult) answer(comments, () -> comments.start("101", 1))).mList.get(0);
        NewsCommentSendAccesser send = new NewsCommentSendAccesser(false);
        assertTrue(((NewsCommentSendResult) answer(send, () -> send.start("101", quoted.tid, "Seen it too.", code))).isSuccess);
        NewsCommentAccesser again = new NewsCommentAccesser();
        NewsCommentResult after = (NewsCommentResult) answer(again, () -> again.start("101", 1));
        ForumComment mine = find(after.mList, "Seen it too.");
        assertEquals("bob", mine.username);
        assertEquals(quoted.subject, mine.upsubject);
        NewsCommentSendAccesser empty = new NewsCommentSendAccesser(false);
        // Whitespace-only text with no quoted tid is refused.
        assertFalse(((NewsCommentSendResult) answer(empty, () -> empty.start("101", null, " ", code))).isSuccess);
    }

    @Test
    public void anUploadedPictureIsServedAtItsUrl() throws Exception {
        assertTrue(login("carol", "carol123"));
        File picture = File.createTempFile("album_", ".jpg");
        // The bytes begin and end with the JPEG start and end markers.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
        Files.write(picture.toPath(), bytes);
        UploadImgAccesser upload = new UploadImgAccesser(false);
        JSONObjectHelper reply = new JSONObjectHelper((String) answer(upload, () -> upload.start(picture.getPath())));
        // The reply's file_name is part of the local file's path.
        assertTrue(picture.getPath().contains(reply.getString("file_name")));
        // The uploaded bytes must come back unchanged from the reply's url with "_s" appended.
        try (InputStream in = new URL(reply.getString("url") + "_s").openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void aChatMessageSentOverHttpsIsFetchedByTheOtherUser() throws Exception {
        assertTrue(login("bob", "bob12345"));
        SendMessageAccesser send = new SendMessageAccesser(false);
        // The sender gets success with status "200". Logging in as uid 1 then fetches the message
        // into the database.
        SendMessageResult sent = (SendMessageResult) answer(send, () -> send.start(2, 1, 0, "See you at eight", 0, null, 0, 0L));
        assertTrue(sent.mSuccess);
        assertEquals("200", sent.status);

        assertTrue(login("alice", "alice123"));
        GetMessageAccesser get = new GetMessageAccesser(false);
        // This accesser notifies itself, and its mMaxMid moves off "0" once messages arrive.
        assertEquals(get, answer(get, () -> get.start(2, 0, 1, 1)));
        assertNotEquals("0", get.mMaxMid);
        SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
        assertEquals("See you at eight", db.getChatMessageRecent(db.getWritableDatabase(), 2, 1, 0, 1).message);
    }

    @Test
    public void groupMembersAreListedAndChangedByTheOwnerAndBugReportsAreKept() throws Exception {
        assertTrue(login("alice", "alice123"));
        HashMap<String, String> group = new HashMap<>();
        group.put("gid", "11");
        GroupMemberListAccesser members = new GroupMemberListAccesser(false);
        String list = (String) answer(members, () -> members.execute(group));
        assertEquals(GroupMemberListAccesser.RESULT_OK_CODE, new JSONObjectHelper(list).getString("status"));
        assertTrue(list.contains("\"bob\""));
        HashMap<String, String> cancel = new HashMap<>(group);
        cancel.put("uid", "2");
        // Cancelling uid 2's admin role answers RESULT_OK_CODE, but setting it again answers
        // RESULT_SETADMIN_SUCCESS.
        cancel.put("type", GroupMemberControlAccesser.TYPE_CANCELADMIN);
        GroupMemberControlAccesser control = new GroupMemberControlAccesser(false);
        assertEquals(GroupMemberControlAccesser.RESULT_OK_CODE, new JSONObjectHelper((String) answer(control, () -> control.execute(cancel))).getString("status"));
        cancel.put("type", GroupMemberControlAccesser.TYPE_SETADMIN);
        GroupMemberControlAccesser set = new GroupMemberControlAccesser(false);
        assertEquals(GroupMemberControlAccesser.RESULT_SETADMIN_SUCCESS, new JSONObjectHelper((String) answer(set, () -> set.execute(cancel))).getString("status"));

        assertTrue(login("carol", "carol123"));
        GroupMemberListAccesser outsider = new GroupMemberListAccesser(false);
        // A user outside group 11 is refused with RESULT_FAIL_CODE_NOT_IN_GROUP.
        assertEquals(GroupMemberListAccesser.RESULT_FAIL_CODE_NOT_IN_GROUP, new JSONObjectHelper((String) answer(outsider, () -> outsider.execute(group))).getString("status"));

        Settings.getInstance().putString(Settings.KEY_EXCEPTION, "trace");
        BugInfoAccesser bug = new BugInfoAccesser(false);
        // The notified value is ignored. Once the report is sent, the stored KEY_EXCEPTION text is
        // cleared to "".
        answer(bug, () -> bug.start(MyApp.getContext(), "trace"));
        assertEquals("", Settings.getInstance().getString(Settings.KEY_EXCEPTION));
    }

    @Test
    public void anUnknownAuthcodeAndOneReplacedByALaterLoginForceALogout() throws Exception {
        ForumCommentSendAccesser unknown = new ForumCommentSendAccesser(false);
        // An unknown code fails with an empty result string. Its last broadcast is a forced logout
        // with INTENT_BOOLEAN true, the same shape as 5001.
        NewsCommentSendResult refused = (NewsCommentSendResult) answer(unknown, () -> unknown.start("1", "1001", "hello", "no-such-code"));
        assertFalse(refused.isSuccess);
        assertEquals("", refused.mResultString);
        List<Intent> sent = shadowOf(MyApp.getContext()).getBroadcastIntents();
        Intent logout = sent.get(sent.size() - 1);
        assertEquals("M6PARK_BROADCAST_LOGOUT_FORCE", logout.getAction());
        assertTrue(logout.getBooleanExtra("INTENT_BOOLEAN", false));

        assertTrue(login("alice", "alice123"));
        String old = Settings.getAuthCode();
        // A second login issues a new code. The old code then draws a forced logout with
        // INTENT_IS_WBSOCKET_LOGOUT false and no INTENT_BOOLEAN, the same shape as 5010.
        assertTrue(login("alice", "alice123"));
        assertNotEquals(old, Settings.getAuthCode());
        ForumCommentSendAccesser stale = new ForumCommentSendAccesser(false);
        assertFalse(((NewsCommentSendResult) answer(stale, () -> stale.start("1", "1001", "hello", old))).isSuccess);
        sent = shadowOf(MyApp.getContext()).getBroadcastIntents();
        logout = sent.get(sent.size() - 1);
        assertEquals("M6PARK_BROADCAST_LOGOUT_FORCE", logout.getAction());
        assertFalse(logout.getBooleanExtra("INTENT_IS_WBSOCKET_LOGOUT", true));
        assertFalse(logout.hasExtra("INTENT_BOOLEAN"));
    }
}
