/*
 * Exercises MySettingActivity logged out and logged in against the server that StandIn.start()
 * runs, and checks three forced-logout paths. The helpers assert the logged-out panel, click an
 * entry and read the activity it started, insert unread-count rows and broadcast the refresh, and
 * sample an image's centre pixel. A logout is proved by four signs: GetMsgService stopped, the
 * stop-service broadcast, a zero uid with an empty auth code, and the logged-out panel. The 5010
 * and WebSocket cases also leave a bug report and show a dialog offering login, while 5001 opens
 * login at once with no dialog.
 */
package com.evlevo.m6park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevo.m6park.UserinfoSettings.PersonalSettingActivity;
import com.evlevo.m6park.accesser.GetMessageAccesser;
import com.evlevo.m6park.accesser.LoginAccesser;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.service.GetMsgService;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.BitmapDownloadTask;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import standin.StandIn;

/** My page logged out and in, its entries and badge; forced logouts (5010, 5001, the WebSocket's "3"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageTest {

    @Before
    public void fresh() throws Exception {
        Accounts.fresh();
        StandIn.start();
    }

    /**
     * This is the full expected logged-out state. my_MSG is INVISIBLE, so it keeps its space,
     * while the account lines are GONE.
     */
    static void loggedOut(MySettingActivity my) {
        assertEquals(View.VISIBLE, my.findViewById(R.id.noLogin).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.firstLine).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.secondLine).getVisibility());
        assertEquals(View.INVISIBLE, my.findViewById(R.id.my_MSG).getVisibility());
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call sees only what its own
     * click started. The result is the class name relative to the app package, such as
     * ".login.LoginActivity".
     */
    static String opened(Activity from, int id) {
        from.findViewById(id).performClick();
        return shadowOf(from).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * This writes an unread count straight into the recent-chat table and sends the update
     * broadcast. It then idles the main looper so the receiver has redrawn the badge before the
     * caller asserts.
     */
    static void unread(int uid, int gid, int count) {
        ContentValues row = new ContentValues();
        row.put("owner", uid);
        row.put("gid", gid);
        row.put("new_msg_count", count);
        SQLiteHelper.getInstance(MyApp.getContext()).getWritableDatabase().insert(SQLiteHelper.TABLE_CHAT_RECENT_MSG, null, row);
        MyApp.getContext().sendBroadcast(new Intent("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * This samples the centre pixel, so the drawable must be a BitmapDrawable or the cast throws.
     */
    static int pixel(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void myPageShowsTheLoginPanelThenTheAccountWithItsBadge() {
        MySettingActivity my = Robolectric.setupActivity(MySettingActivity.class);
        loggedOut(my);
        // While logged out, the edit entry opens login instead of the user info screen.
        assertEquals(".login.LoginActivity", opened(my, R.id.editMyinfo));
        // The login button starts login for a result, which is delivered at the receiveResult call
        // below.
        my.findViewById(R.id.btn_login).performClick();
        Intent toLogin = shadowOf(my).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // The login is stored before the result arrives, so the page finds an account when
        // RESULT_OK makes it reload.
        new LoginAccesser().start(MyApp.getContext(), "alice", "alice123", "dev");
        AppRun.settle();
        shadowOf(my).receiveResult(toLogin, Activity.RESULT_OK, null);
        assertEquals(View.GONE, my.findViewById(R.id.noLogin).getVisibility());
        assertEquals(View.VISIBLE, my.findViewById(R.id.firstLine).getVisibility());
        assertEquals("alice", ((TextView) my.findViewById(R.id.username)).getText().toString());
        assertEquals("5", ((TextView) my.findViewById(R.id.rank)).getText().toString());
        TextView badge = (TextView) my.findViewById(R.id.textMsg);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        ImageView head = (ImageView) my.findViewById(R.id.head);
        // The avatar loads in the background. The loop settles 200 ms at a time for up to 10
        // seconds until the centre pixel differs from the first image's.
        int avatar = pixel(head);
        for (long end = System.currentTimeMillis() + 10000; pixel(head) == avatar && System.currentTimeMillis() < end; ) {
            AppRun.settle(200);
        }
        assertNotEquals(avatar, pixel(head));

        int uid = Accounts.currentUid();
        // Seven unread messages in group 0 show as "7". Adding 93 in group 5 brings the total to
        // 100, which the badge shows as "...".
        unread(uid, 0, 7);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("7", badge.getText().toString());
        unread(uid, 5, 93);
        assertEquals("...", badge.getText().toString());

        // Once logged in, the same edit entry opens UserInfoSettingActivity instead of login.
        assertEquals(".UserinfoSettings.UserInfoSettingActivity", opened(my, R.id.editMyinfo));
        assertEquals(".chat.ChatListActivity", opened(my, R.id.my_MSG));
        assertEquals(".historyandcollect.HistoryCollectAcitivty", opened(my, R.id.my_collect));
        assertEquals(".historyandcollect.HistoryCollectAcitivty", opened(my, R.id.my_history));
        my.findViewById(R.id.setting).performClick();
        assertEquals(PersonalSettingActivity.class.getName(),
                shadowOf(my).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aDownloadThatIsNoPictureIsNotKept() {
        // Marking external storage as mounted lets the download reach its cache file, so a file
        // left missing shows the non-picture content was discarded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://member.chatservice.example/tpl/jquery.js";
        // run() works on the test's thread, so the file check below sees its finished result.
        new BitmapDownloadTask(url, null).run();
        assertFalse(new File(BitmapCache.getFileInSDPath(url)).exists());
    }

    /** The contents of the bug reports the stand-in has received. */
    static String lastBugReport() {
        // This reads the running server from the "standin.running" system property by reflection
        // and takes its "bugs" list. It returns the last entry's text, or "" when no report has
        // arrived.
        List<?> bugs = ReflectionHelpers.getField(System.getProperties().get("standin.running"), "bugs");
        return bugs.isEmpty() ? "" : bugs.get(bugs.size() - 1).toString();
    }

    static void loggedOutBy(MainActivity main, MySettingActivity my) {
        // The stopped service is read from MainActivity's shadow, so this activity must be the one
        // that started it.
        assertEquals(GetMsgService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        boolean stopSent = false;
        for (Intent i : shadowOf((Application) MyApp.getContext()).getBroadcastIntents()) {
            // The loop ORs over every broadcast recorded so far, so the stop-service action counts
            // wherever it appears.
            stopSent |= "M6PARK_BROADCAST_STOP_SERVICE".equals(i.getAction());
        }
        assertTrue(stopSent);
        assertEquals(0, Accounts.currentUid());
        // After a forced logout the auth code reads as an empty string, not null.
        assertEquals("", SQLiteHelper.getInstance(MyApp.getContext()).getAuthCode());
        loggedOut(my);
    }

    static void offersRefreshOrLogin(MainActivity main) {
        // This takes the most recently created dialog, so it must be the logout prompt with
        // logout_inform_msg.
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals(main.getString(R.string.logout_inform_msg), ((TextView) asked.findViewById(R.id.textViewMsg1)).getText().toString());
        // The right button starts LoginActivity through the application context, so it is looked
        // up on the application's shadow.
        asked.findViewById(R.id.right_btn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf((Application) MyApp.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    static MainActivity loggedInMain(String name, String password) {
        // The login is settled before MainActivity is built, so the activity sees a stored login
        // and starts GetMsgService.
        new LoginAccesser().start(MyApp.getContext(), name, password, "dev");
        AppRun.settle();
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void a5010AnswerLogsOutAndOffersLoginWithABugReport() throws Exception {
        MainActivity main = loggedInMain("bob", "bob12345");
        MySettingActivity my = Robolectric.setupActivity(MySettingActivity.class);
        int uid = Accounts.currentUid();
        String code = SQLiteHelper.getInstance(MyApp.getContext()).getAuthCode();
        // Logging the same account in again elsewhere replaces its auth code. The next request
        // with the old code then draws the 5010 answer.
        Accounts.loginElsewhere("bob", "bob12345");
        new GetMessageAccesser(false).start(0, 0, uid, 1);
        AppRun.settle();
        loggedOutBy(main, my);
        // The report's content starts with uid, a bar and the old auth code. Slashes appear
        // JSON-escaped as "\/" in it.
        assertTrue(lastBugReport(), lastBugReport().contains("\"content\":\"" + uid + "|" + code.replace("/", "\\/") + "|"));
        offersRefreshOrLogin(main);
    }

    @Test
    public void a5001AnswerLogsOutAndOpensLoginAtOnce() {
        // The stored uid 3 login carries a code the server never issued, and the request below
        // draws the 5001 answer.
        Accounts.store(3, "carol", true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        MySettingActivity my = Robolectric.setupActivity(MySettingActivity.class);
        new GetMessageAccesser(false).start(0, 0, 3, 1);
        AppRun.settle();
        loggedOutBy(main, my);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // On 5001, login opens directly, so no dialog may have been shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theWebSocketsThreeLogsOut() throws Exception {
        MainActivity main = loggedInMain("carol", "carol123");
        MySettingActivity my = Robolectric.setupActivity(MySettingActivity.class);
        // Starting the service with MainActivity's own intent gives it the same uid and auth code.
        Intent start = shadowOf(main).getNextStartedService();
        ServiceController<GetMsgService> service = Robolectric.buildService(GetMsgService.class, start).create().startCommand(0, 1);
        try {
            // This polls every 50 ms for up to 10 seconds until the service's mWebSocket field
            // holds an open socket. If it never opens, the loop just ends and the checks below
            // fail.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                org.java_websocket.client.WebSocketClient socket = ReflectionHelpers.getField(service.get(), "mWebSocket");
                if (socket != null && socket.isOpen()) break;
            }
            Accounts.loginElsewhere("carol", "carol123");
            // This settles until the socket-driven logout has cleared the uid, or 10 seconds pass.
            for (long end = System.currentTimeMillis() + 10000; Accounts.currentUid() != 0 && System.currentTimeMillis() < end; ) {
                AppRun.settle(200);
            }
            AppRun.settle();
            loggedOutBy(main, my);
            // The socket logout's report begins with uid 3 followed by "ws:".
            assertTrue(lastBugReport(), lastBugReport().contains("\"content\":\"3|ws:"));
            offersRefreshOrLogin(main);
        } finally {
            // The service is destroyed even when an assertion fails, so its socket does not
            // outlive the test.
            service.destroy();
        }
    }
}
