/*
 * Runs GetMsgService under Robolectric with a real WebSocket connection to StandIn, logged in as
 * uid 1, while ChatPeer accounts send from outside. aliceLogsIn logs in before every test, and
 * startService() starts the service through MainActivity.startWBService and waits for an open
 * socket. Each test then waits with ChatPeer.until for an effect: rows in SQLiteHelper,
 * broadcasts, notifications, or the socket's state. stop() destroys the service and waits for its
 * socket to close, so no connection outlives a test. The tests also cover the fetch position kept
 * per conversation in mMaxMidMap, single socket and guard threads after restarts, and the
 * group-member controls.
 */
package com.evlevo.m6park.service;

import static com.evlevo.m6park.chat.ChatPeer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.MainActivity;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.accesser.BaseAccesser;
import com.evlevo.m6park.accesser.LoginAccesser;
import com.evlevo.m6park.chat.ChatListActivity;
import com.evlevo.m6park.chat.ChatPeer;
import com.evlevo.m6park.chat.GroupMemberControlAccesser;
import com.evlevo.m6park.chat.GroupMemberListAccesser;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.utils.NotificationTools;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandIn;

/** The message service as alice's phone runs it, with bob and carol writing from theirs. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    Application app;
    SQLiteHelper db;
    /**
     * Set only by startService(); a test that never starts the service leaves it null, and stop()
     * then does nothing.
     */
    ServiceController<GetMsgService> controller;
    ChatPeer bob;

    @Before
    public void aliceLogsIn() throws Exception {
        // Called before every test here, not once per class.
        StandIn.start();
        Accounts.fresh();
        // Dropping NotificationTools' singleton makes each test build it again against this test's
        // application.
        NotificationTools.mInstance = null;
        app = (Application) MyApp.getContext();
        db = SQLiteHelper.getInstance(app);
        new LoginAccesser().start(app, "alice", "alice123", "dev");
        // The login answers in the background, so the test waits until the database holds uid 1.
        until("the login", 10000, () -> db.getUid() == 1);
        // Logs in as uid 2; its messages land in the conversation read with 2.
        bob = new ChatPeer("bob", "bob12345");
    }

    @After
    public void stop() {
        if (controller == null) return;
        // The socket is taken before destroy, so the wait checks that same object; a null socket
        // counts as closed.
        WBSocket socket = controller.get().mWebSocket;
        controller.destroy();
        until("the closed connection", 5000, () -> socket == null || socket.isClosed());
    }

    GetMsgService startService() {
        // startWBService only asks for the start. The started intent is read back from the shadow
        // application and given to a ServiceController, which creates the service and delivers
        // start id 1.
        MainActivity.startWBService(null, app, db);
        controller = Robolectric.buildService(GetMsgService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        // Allows up to 20 seconds for the connection to open.
        until("the WebSocket", 20000, () -> open(controller.get().mWebSocket));
        return controller.get();
    }

    static boolean open(WBSocket socket) {
        return socket != null && socket.isOpen();
    }

    ChatMessage conversation(int with, int gid) {
        // The most recent stored message with user with, or in group gid; null when there is none,
        // which shows() treats as false.
        return db.getChatMessageRecent(db.getWritableDatabase(), with, 1, gid, 1);
    }

    boolean shows(int with, int gid, String text) {
        ChatMessage m = conversation(with, gid);
        return m != null && text.equals(m.message);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    boolean answered() {
        // True once the service has broadcast that it is alive to the client, its answer to a
        // settings update.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "M6PARK_BROADCAST_SERVICE_IS_ALIVE_TO_CLIENT".equals(i.getAction()));
    }

    /** The one notification (each replaces the last) shows this text. */
    boolean notified(String text) {
        List<Notification> all = notifications();
        // More than one notification also fails the check, so this proves the last one replaced
        // the earlier ones.
        return all.size() == 1 && text.equals(String.valueOf(shadowOf(all.get(0)).getContentText()));
    }

    @Test
    public void aMessageFromAnotherUserIsFetchedStoredAndNotified() throws Exception {
        startService();
        bob.send(1, 0, "Lunch at noon?");
        until("the list's update", 10000, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK".equals(i.getAction())));
        assertTrue(shows(2, 0, "Lunch at noon?"));
        until("the notification", 10000, () -> notified("Lunch at noon?"));
        Notification n = notifications().get(0);
        assertEquals("bob sent a message", shadowOf(n).getContentTitle().toString());
        // Tapping the notification opens ChatListActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatListActivity.class.getName(), tap.getComponent().getClassName());

        // Group notifications are enabled before the group message. Group 11's notification is
        // titled with the group's name, and its text is "sender: message".
        Settings.getInstance().putInt(Settings.KEY_GROUP_CHAT_ENABLE, 1);
        bob.send(0, 11, "Anyone up for a walk?");
        until("the group's notification", 10000, () -> notified("bob: Anyone up for a walk?"));
        assertEquals("Travel chat sent a message", shadowOf(notifications().get(0)).getContentTitle().toString());
        assertTrue(shows(0, 11, "Anyone up for a walk?"));
    }

    @Test
    public void eachFetchStartsAfterTheLastMidAndARepeatIsStoredOnce() throws Exception {
        GetMsgService service = startService();
        String one = bob.send(1, 0, "one").getString("mid");
        // mMaxMidMap under "u2" holds the last mid fetched from uid 2, and the wait ends when it
        // equals the mid just sent.
        until("the first fetch", 10000, () -> one.equals(service.mMaxMidMap.get("u2")));
        // Baselines: the unread count and the stored row count for uid 2.
        int unread = conversation(2, 0).new_msg_count;
        int rows = db.getChatMessageCursor(null, 2).getCount();

        String two = bob.send(1, 0, "two").getString("mid");
        until("the second fetch", 10000, () -> two.equals(service.mMaxMidMap.get("u2")));
        assertEquals(unread + 1, conversation(2, 0).new_msg_count);

        // a new start forgets the mids, so the next fetch brings bob's whole conversation again
        controller.withIntent(new Intent(controller.getIntent())).startCommand(0, 2);
        // The new start command reuses the same socket object; no reconnection happened.
        assertSame(service.mWebSocket, controller.get().mWebSocket);
        String three = bob.send(1, 0, "three").getString("mid");
        until("the third fetch", 10000, () -> three.equals(service.mMaxMidMap.get("u2")));
        // Although the fetch after the restart brings the whole conversation, "one" and "two" are
        // not stored again: only "three" adds a row and an unread, so both counts grow by 2 in
        // total.
        assertEquals(unread + 2, conversation(2, 0).new_msg_count);
        assertEquals(rows + 2, db.getChatMessageCursor(null, 2).getCount());
    }

    @Test
    public void everyEventIsAcknowledgedSoNothingWaitsAtTheServer() throws Exception {
        startService();
        bob.send(1, 0, "got it?");
        until("bob's message", 10000, () -> shows(2, 0, "got it?"));
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // A second client with the same encoded auth code sees the same server-side queue as the
        // service.
        WebSocketClient other = new WebSocketClient(new URI("ws://ws.chatserver.example:8080/ws?id="
                + GetMsgService.encodeAuthCode(db.getAuthCode()))) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String m) { heard.add(m); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception e) { }
        };
        other.connectBlocking();
        other.send("2"); // "send what is waiting for me"; the server answers "2" when nothing is
        // "2" within five seconds means nothing waits, so the service acknowledged the earlier
        // message.
        assertEquals("2", heard.poll(5, TimeUnit.SECONDS));
        other.close();
    }

    @Test
    public void theOpenConversationGetsNoNotification() throws Exception {
        startService();
        GetMsgService.updateSettings(app, 2, 2, 0, null, db.getAuthCode(), 1, "", 3000); // bob's chat is open
        until("the service's answer", 5000, this::answered);
        assertTrue(shadowOf(app).getBroadcastIntents().stream() // the auth code goes to this app alone
                .filter(i -> "M6PARK_BROADCAST_UPDATE_SETTINGS_TO_SERVICE".equals(i.getAction()))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));
        bob.send(1, 0, "you are reading this");
        until("bob's message", 10000, () -> shows(2, 0, "you are reading this"));
        // Waits past NotificationTools.MAX_WAIT_TIME plus a second, so a delayed notification
        // would already have been posted.
        Thread.sleep(NotificationTools.MAX_WAIT_TIME + 1000);
        until("nothing", 100, () -> true);
        assertFalse(notified("you are reading this"));
    }

    @Test
    public void aLoginElsewhereEndsTheConnectionAndAsksForTheLogout() throws Exception {
        WBSocket socket = startService().mWebSocket;
        // A new login as uid 1 makes the server close this socket. The service then broadcasts the
        // forced logout, marked as coming from the WebSocket, with uid 1, to this package only.
        new ChatPeer("alice", "alice123");
        until("the closed connection", 5000, socket::isClosed);
        Intent logout = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "M6PARK_BROADCAST_LOGOUT_FORCE".equals(i.getAction())).findFirst().get();
        assertTrue(logout.getBooleanExtra("INTENT_IS_WBSOCKET_LOGOUT", false));
        assertEquals(1, logout.getIntExtra("INTENT_UID", 0));
        assertEquals(app.getPackageName(), logout.getPackage());
    }

    @Test
    public void twoQuickRestartsLeaveOneConnection() throws Exception {
        GetMsgService service = startService();
        // Two restarts back to back. After the new socket opens, a login elsewhere must close it
        // and produce exactly one logout broadcast; a leftover socket would add a second.
        service.startWBThread(false);
        service.startWBThread(false);
        until("the new connection", 10000, () -> open(service.mWebSocket));
        Thread.sleep(1000); // a socket of the first restart would be open by now too
        new ChatPeer("alice", "alice123"); // the server tells each of alice's connections
        until("the closed connection", 5000, service.mWebSocket::isClosed);
        Thread.sleep(1000);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "M6PARK_BROADCAST_LOGOUT_FORCE".equals(i.getAction())).count());
    }

    @Test
    public void aRestartedGuardLeavesNoOldGuardRunning() throws Exception {
        GetMsgService service = startService();
        // A 50 ms heartbeat makes the guard loop come round quickly.
        service.mHeartBeatTime = 50;
        service.startGardThread();
        Thread old = service.mGardThread;
        // Holding the service's monitor stops the old guard at its heartbeat while the restart
        // runs on this thread, which may re-enter the lock. After release the old thread must end
        // within two seconds.
        synchronized (service) { // the old guard waits at its heartbeat while the restart comes
            Thread.sleep(300);
            service.startGardThread();
            Thread.sleep(300);
        }
        old.join(2000);
        assertFalse(old.isAlive());
    }

    @Test
    public void aLostConnectionIsOpenedAgainWhenTheListComesBack() throws Exception {
        GetMsgService service = startService();
        WBSocket lost = service.mWebSocket;
        // 1006 is the WebSocket code for an abnormal closure, as when a connection drops without a
        // close frame.
        lost.closeConnection(1006, "lost");
        until("the lost connection", 5000, lost::isClosed);
        // Opening ChatListActivity brings a new open socket, different from the lost one, and
        // messages arrive through it again.
        Robolectric.buildActivity(ChatListActivity.class).setup();
        until("a new connection", 10000, () -> service.mWebSocket != lost && open(service.mWebSocket));
        bob.send(1, 0, "still there?");
        until("bob's message", 10000, () -> shows(2, 0, "still there?"));
    }

    @Test
    public void theStartAndAResumeKeepOneConnection() throws Exception {
        GetMsgService service = startService();
        WBSocket first = service.mWebSocket;
        // Setting up MainActivity sends the resume's settings, answered by the alive broadcast.
        // The next started service intent is then delivered as start id 2, and after 1.5 seconds
        // the first socket is still the one in use.
        Robolectric.buildActivity(MainActivity.class).setup();
        until("the resume's settings", 5000, this::answered);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Thread.sleep(1500); // a reconnection would have replaced the socket by now
        assertSame(first, service.mWebSocket);
        assertTrue(first.isOpen());
    }

    String answer(BaseAccesser accesser, String... params) {
        // params are key/value pairs, keys at even indices; an odd count throws
        // ArrayIndexOutOfBoundsException.
        HashMap<String, String> p = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
        Object[] got = new Object[1];
        accesser.addObserver((o, data) -> got[0] = data);
        accesser.execute(p);
        // Waits up to ten seconds for the observer's data and returns it as the answer string.
        until("the answer", 10000, () -> got[0] != null);
        return (String) got[0];
    }

    void control(String type, int uid, String status, String line) throws Exception {
        // Acts on group 11, compares the answer's "status" with the expected code, then waits for
        // the event's line in that group's conversation.
        String got = answer(new GroupMemberControlAccesser(false), "gid", "11", "uid", "" + uid, "type", type);
        assertEquals(status, new JSONObject(got).getString("status"));
        until(line, 10000, () -> shows(0, 11, line));
    }

    @Test
    public void theOwnersGroupCallsAreCarriedOutAndEachEventAddsItsLine() throws Exception {
        startService();
        // nanoTime modulo 1,000,000 gives a fresh user name, so repeated runs against the same
        // StandIn do not collide at registration.
        String name = "dave" + System.nanoTime() % 1000000;
        ChatPeer.post(null, "app=user&act=doregister", "username", name, "password", "dave1234");
        ChatPeer dave = new ChatPeer(name, "dave1234");
        dave.send(0, 11, "Hello all"); // writing to a forum's group joins it
        until("dave's message", 10000, () -> shows(0, 11, "Hello all"));

        control(GroupMemberControlAccesser.TYPE_KICKOFF, dave.uid, "2439", name + " left the group");
        // After the kick the member list no longer contains the quoted name.
        String members = answer(new GroupMemberListAccesser(false), "gid", "11");
        assertFalse(members.contains("\"" + name + "\""));
        control(GroupMemberControlAccesser.TYPE_CANCELADMIN, 2, "2436", "bob is no longer an admin");
        control(GroupMemberControlAccesser.TYPE_SETADMIN, 2, "2438", "bob was made an admin");
        control(GroupMemberControlAccesser.TYPE_CHANGEOWNER, 2, "2436", "bob is now the group owner");
        // Once ownership has passed to uid 2, the same SETADMIN call answers 5437 instead of 2438.
        assertEquals("5437", new JSONObject(answer(new GroupMemberControlAccesser(false), "gid", "11", "uid", "2",
                "type", GroupMemberControlAccesser.TYPE_SETADMIN)).getString("status"));
        // bob hands it back and makes himself admin again, as the seed had it
        bob.call("app=group&act=memctrl", "gid", "11", "uid", "1", "type", "4");
        // Waits for the ownership line before the admin call, so the events arrive in order.
        until("alice's line", 10000, () -> shows(0, 11, "alice is now the group owner"));
        control(GroupMemberControlAccesser.TYPE_SETADMIN, 2, "2438", "bob was made an admin");
    }
}
