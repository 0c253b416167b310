/*
 * Robolectric tests that drive ChatActivity end to end. Each test either logs in through
 * LoginAccesser and starts GetMsgService the way MainActivity does, or just stores an account and
 * fills the database directly. It then opens the activity through its static start helpers and
 * runs the looper until sends or fetches finish. Rows are checked by building adapter views and
 * reading their ViewHolder tags, so the assertions see what a list row would show. login calls
 * stopServices first, so only one account's service and socket are live at a time, and open() must
 * follow exactly one start call on host.
 */
package com.evlevo.m6park.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.MainActivity;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.accesser.LoginAccesser;
import com.evlevo.m6park.service.GetMsgService;
import com.evlevo.m6park.types.AudioPlayStatus;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.MyRecorder;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.view.ChatBtnWidget;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** A conversation in ChatActivity against the stand-in (alice 1, bob 2, carol 3; groups 11-13). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Every GetMsgService that login builds; stopServices destroys and empties it after each test
	 * and before each new login.
	 */
	List<ServiceController<GetMsgService>> services = new ArrayList<>();
	Activity host;

	/**
	 * Runs once for the whole class, before any setUp; the tests then log in with fixed names and
	 * passwords and rely on the users and groups it provides.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void setUp() {
		// Each test starts from Accounts.fresh() and from a new plain host Activity, whose started
		// intents open() reads.
		Accounts.fresh();
		host = Robolectric.setupActivity(Activity.class);
	}

	/** Stops the message services and waits for their sockets to close. */
	@After
	public void stopServices() throws Exception {
		for (ServiceController<GetMsgService> s : services) {
			s.destroy();
			// The socket is read by reflection from the private field, because destroy() alone
			// does not wait for it to close.
			WebSocketClient ws = ReflectionHelpers.getField(s.get(), "mWebSocket");
			// Polls at most 100 times at 50 ms, about 5 s per service; a null or already closed
			// socket skips the wait, and one still open after that is left as it is.
			for (int i = 0; ws != null && !ws.isClosed() && i < 100; i++) {
				Thread.sleep(50);
			}
		}
		services.clear();
	}

	/** Logs in through the app and starts its message service as MainActivity does. */
	void login(String name, String password) throws Exception {
		// Stopping the previous account's service first means a test that logs in alice and then
		// bob leaves only bob's socket receiving.
		stopServices();
		SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
		// Clears the stored global settings so the new login does not start from the previous
		// account's values.
		db.clearGlobalSetting();
		new LoginAccesser().start(MyApp.getContext(), name, password, "dev");
		// Runs the pending login work to completion before the service is started for the
		// logged-in account.
		AppRun.settle();
		MainActivity.startWBService(null, MyApp.getContext(), db);
		// Under Robolectric, startWBService only records the start request; the intent is taken
		// from the shadow and the service is built, created and started by hand with startId 1.
		Intent it = shadowOf(MyApp.getContext()).getNextStartedService();
		services.add(Robolectric.buildService(GetMsgService.class, it).create().startCommand(0, 1));
	}

	/**
	 * Builds ChatActivity from the last intent host started, so a startActivityForPerson or
	 * startActivityForGroup call must come just before; settle lets its first loading run.
	 */
	ChatActivity open() {
		Intent it = shadowOf(host).getNextStartedActivity();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
		AppRun.settle();
		return chat;
	}

	/** Runs the main looper while the accessers' pool works, until done (at most 20 s). */
	static void waitFor(BooleanSupplier done) {
		// Gives at most 100 rounds of AppRun.settle(200), that is 100 × 200 ms = 20 s; it returns
		// quietly on timeout, so the next assertion is what fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			AppRun.settle(200);
		}
	}

	static boolean sent(ChatActivity chat) {
		// Looks only at the last entry and throws on an empty mList; it becomes true once the
		// status leaves SENDING for either NORMAL or FAIL, which is why the refused-send test
		// waits on it too.
		return chat.mList.get(chat.mList.size() - 1).send_status != ChatMessage.SEND_STATUS_SENDING;
	}

	static ChatActivity.ChatMessageAdapter.ViewHolder row(ChatActivity chat, int pos) {
		ListView list = chat.findViewById(R.id.list);
		// Passing a null convertView inflates a fresh row on each call, so the ViewHolder reflects
		// the message's current state rather than a recycled view.
		View v = list.getAdapter().getView(pos, null, list);
		return (ChatActivity.ChatMessageAdapter.ViewHolder) v.getTag();
	}

	static ChatActivity.ChatMessageAdapter.ViewHolder last(ChatActivity chat) {
		return row(chat, chat.mList.size() - 1);
	}

	/** The view shows in its row: it and every view around it are visible. */
	static void assertShown(View view) {
		// Walks up through the parents while each is a View and stops at the first that is not,
		// checking every visibility on the way.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			assertEquals(View.VISIBLE, v.getVisibility());
		}
	}

	/** Taps the picture button; the gallery answers with a picture whose file is at path (no row for null). */
	static void pickFromGallery(ChatActivity chat, String path) {
		// The uri only has to match the cursor registered below, so the activity's query for it
		// returns the given row.
		Uri uri = Uri.parse("content://gallery.example/images/7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList("_data"));
		// A null path gives a cursor with the _data column but no rows, the case of a gallery
		// entry with no file to read.
		row.setResults(path == null ? new Object[0][] : new Object[][] {{path}});
		shadowOf(MyApp.getContext().getContentResolver()).setCursor(uri, row);
		chat.findViewById(R.id.buttonMorePic).performClick();
		// The picture button starts an activity for result; its intent is answered with RESULT_OK
		// and the uri as data, as a gallery would answer.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	void typeAndSend(ChatActivity chat, String text) {
		// Text is set straight on the widget's field before the send button is clicked.
		chat.mChatBtnWidget.mMessage.setText(text);
		chat.findViewById(R.id.btn_send_text).performClick();
	}

	@Test
	public void aPersonsAndAGroupsConversationShowTheirMessages() throws Exception {
		login("alice", "alice123");
		ChatActivity.startActivityForPerson(host, 2, "bob", null, 0);
		ChatActivity chat = open();
		// The first message comes from history fetched after the activity opens, so the test waits
		// for mList to fill.
		waitFor(() -> chat.mList.size() > 0);
		assertEquals("bob", ((TextView) chat.findViewById(R.id.textViewTitle)).getText().toString());
		ChatActivity.ChatMessageAdapter.ViewHolder vh = row(chat, 0);
		assertEquals(View.VISIBLE, vh.layoutOther.getVisibility());
		assertEquals("Are you coming on Saturday?", vh.otherText.getText().toString());
		// In a person's conversation the sender name stays GONE; in the group below the same field
		// shows "bob".
		assertEquals(View.GONE, vh.otherName.getVisibility());
		// Opening the conversation sets the unread count of its recent entry to 0.
		assertEquals(0, recent(1, 2, 0).new_msg_count);

		ChatActivity.startActivityForGroup(host, 11, 1, "Travel chat", null, 2, 1);
		ChatActivity group = open();
		waitFor(() -> group.mList.size() > 0);
		vh = row(group, 0);
		assertEquals("Anyone been to the lakes lately?", vh.otherText.getText().toString());
		assertEquals("bob", vh.otherName.getText().toString());
		// For a group the recent entry is looked up by gid, with uid and toUid both 0.
		assertEquals(0, recent(0, 0, 11).new_msg_count);
	}

	static ChatMessage recent(int uid, int toUid, int gid) {
		// The key is the uid pair for a person's conversation and the gid for a group's.
		return SQLiteHelper.getInstance(MyApp.getContext()).getChatMessageRecentLast(uid, toUid, gid);
	}

	@Test
	public void onlyItsOwnMessagesShowAndATimeLineAfterFiveMinutes() {
		// No login here: the account is stored directly and the messages are inserted locally, so
		// the activity shows only what is in the database.
		Accounts.store(1, "alice", true);
		SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
		// Times are in seconds, starting an hour back; each pair below is a sender and an offset
		// from t.
		int t = (int) (System.currentTimeMillis() / 1000) - 3600;
		// Offsets are 0, 60, 90 and 400 s; mid and text are both "m" plus the offset, such as
		// "m400", and the message from uid 3 belongs to a different conversation.
		for (int[] m : new int[][] {{2, 0}, {2, 60}, {3, 90}, {2, 400}}) {
			ChatMessage msg = new ChatMessage();
			msg.from_uid = m[0];
			msg.to_uid = 1;
			msg.mid = "m" + m[1];
			msg.time = t + m[1];
			msg.message = msg.mid;
			db.insertChatMessageRecent(db.getWritableDatabase(), msg, 1);
		}
		ChatActivity.startActivityForPerson(host, 2, "bob", null, 0);
		ChatActivity chat = open();
		// Only 3 of the 4 rows show, because the uid 3 message at 90 s is left out.
		assertEquals(3, chat.mList.size());
		assertEquals("m400", chat.mList.get(2).message);
		// The time line shows on m0, is hidden on m60 only 60 s later, and shows again on m400,
		// which comes 340 s after m60, more than five minutes (300 s).
		assertEquals(View.VISIBLE, row(chat, 0).time.getVisibility());
		assertEquals(View.GONE, row(chat, 1).time.getVisibility());
		assertEquals(View.VISIBLE, row(chat, 2).time.getVisibility());
	}

	@Test
	public void aTextIsSendingThenSentAndTheOtherUserFetchesIt() throws Exception {
		login("alice", "alice123");
		ChatActivity.startActivityForPerson(host, 2, "bob", null, 0);
		ChatActivity chat = open();
		// nanoTime makes each run's text unique, so bob's wait below matches this very message and
		// not an earlier one.
		String text = "See you [1_smile] at www.example.org " + System.nanoTime();
		typeAndSend(chat, text);
		ChatActivity.ChatMessageAdapter.ViewHolder vh = last(chat);
		assertEquals(View.VISIBLE, vh.layoutMe.getVisibility());
		// Right after the click the row is already listed with its progress shown and the input
		// cleared, before any reply arrives.
		assertEquals(View.VISIBLE, vh.progressText.getVisibility());
		assertEquals("", chat.mChatBtnWidget.mMessage.getText().toString());
		waitFor(() -> sent(chat));
		vh = last(chat);
		assertEquals(text, vh.myText.getText().toString());
		assertEquals(View.GONE, vh.progressText.getVisibility());
		assertEquals(View.GONE, vh.noticeText.getVisibility());

		// the emotion is a picture and the link goes through the confirm screen
		Spanned shown = (Spanned) vh.myText.getText();
		// The bracketed tag becomes exactly one ImageSpan, while the text as read still equals
		// what was typed.
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(vh.myText);
		Intent confirm = shadowOf(chat).getNextStartedActivity();
		assertEquals(URLOpenConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("http://www.example.org", confirm.getStringExtra("INTENT_URL"));

		// Alice's activity is finished before bob logs in, so only bob's conversation takes the
		// incoming message.
		chat.finish();
		login("bob", "bob12345");
		ChatActivity.startActivityForPerson(host, 1, "alice", null, 0);
		ChatActivity bobs = open();
		// Waits until bob's last message equals the exact text, which reaches him from the server
		// after his own login.
		waitFor(() -> bobs.mList.size() > 0 && text.equals(bobs.mList.get(bobs.mList.size() - 1).message));
		vh = last(bobs);
		assertEquals(View.VISIBLE, vh.layoutOther.getVisibility());
		assertEquals(text, vh.otherText.getText().toString());
	}

	/** A picture file on the (mounted) SD card. */
	static File lakePicture() throws Exception {
		// Marks external storage as mounted so the app uses the SD card directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/lake.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 40×30 ARGB_8888 bitmap saved as PNG at quality 100; these file bytes are later
			// compared with the upload.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	@Test
	public void aGalleryPictureIsConfirmedAndSentWithItsFile() throws Exception {
		File picture = lakePicture();
		login("alice", "alice123");
		ChatActivity.startActivityForGroup(host, 11, 1, "Travel chat", null, 2, 1);
		ChatActivity chat = open();
		pickFromGallery(chat, picture.getPath());

		// Picking does not send at once: it starts SeeBigPicActivity for result with the send
		// type, and the test runs that activity itself.
		Intent confirm = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(SeeBigPicActivity.TYPE_SEND_CHAT_PIC, confirm.getIntExtra("INTENT_TYPE", 0));
		SeeBigPicActivity big = Robolectric.buildActivity(SeeBigPicActivity.class, confirm).setup().get();
		// Ticking the large box asks for the original size, which the endsWith("l") check below
		// depends on.
		big.findViewById(R.id.checkBoxLarge).performClick();
		big.findViewById(R.id.buttonOK).performClick();
		// Hands big's result code and intent back to chat as if SeeBigPicActivity had just
		// returned.
		shadowOf(chat).receiveResult(confirm, shadowOf(big).getResultCode(), shadowOf(big).getResultIntent());
		assertEquals(View.VISIBLE, last(chat).progressPic.getVisibility());
		waitFor(() -> sent(chat));

		ChatMessage sent = chat.mList.get(chat.mList.size() - 1);
		assertEquals(ChatMessage.TYPE_PIC, sent.type);
		assertEquals(ChatMessage.SEND_STATUS_NORMAL, sent.send_status);
		assertTrue(sent.message, sent.message.endsWith("l")); // sent at its original size
		// The sent message is a URL, and downloading it must give the original file byte for byte.
		try (InputStream in = new URL(sent.message).openStream()) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}
		ChatActivity.ChatMessageAdapter.ViewHolder vh = last(chat);
		assertShown(vh.myPic);
		// Tapping one's own picture opens the viewer with the chat viewing type.
		vh.myPic.performClick();
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals(SeeBigPicActivity.TYPE_VIEW_PIC_CHAT, viewer.getIntExtra("INTENT_TYPE", 0));
	}

	@Test
	public void aGalleryPictureWhoseFileIsGoneIsToasted() {
		// No login is needed, because the missing file is caught before anything is sent.
		Accounts.store(1, "alice", true);
		ChatActivity.startActivityForPerson(host, 2, "bob", null, 0);
		ChatActivity chat = open();
		pickFromGallery(chat, "/sdcard/DCIM/gone.png");
		assertEquals(chat.getString(R.string.send_img_file_not_exist), ShadowToast.getTextOfLatestToast());
		// The reset stops the second assertion from passing on the first toast.
		ShadowToast.reset();
		pickFromGallery(chat, null);
		assertEquals(chat.getString(R.string.send_img_file_not_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoredPictureIsSentAgainWithItsFile() throws Exception {
		File picture = lakePicture();
		login("alice", "alice123");
		ChatMessage msg = new ChatMessage();
		msg.from_uid = 1;
		msg.to_uid = 2;
		msg.type = ChatMessage.TYPE_PIC;
		msg.message = picture.getPath();
		SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
		// Drives SendMessageAccesser without an activity: the message is stored with
		// insertChatMessageSend, its rowid handed to the accesser, and the message's text is a
		// local file path.
		SendMessageAccesser accesser = new SendMessageAccesser(false);
		accesser.rowid = db.insertChatMessageSend(msg, 1);
		accesser.start(msg);
		// isRunning turns false when the send is over; the stored row's status must then be
		// NORMAL.
		waitFor(() -> !accesser.isRunning);
		assertEquals(ChatMessage.SEND_STATUS_NORMAL, db.getChatMessageByRowId(accesser.rowid).send_status);
	}

	@Test
	public void aVoiceIsRecordedSentAndPlayedOnTheOtherSide() throws Exception {
		// Storage must be mounted for the recorder's file path to be usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("alice", "alice123");
		ChatActivity.startActivityForPerson(host, 2, "bob", null, 0);
		ChatActivity chat = open();
		ChatBtnWidget widget = chat.mChatBtnWidget;
		// Switches the widget to voice input; idling lets the record button lay out before its
		// position is read.
		chat.findViewById(R.id.btn_audio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View button = chat.findViewById(R.id.btn_record);
		int[] at = new int[2], top = new int[2];
		button.getLocationInWindow(at);
		widget.getLocationInWindow(top);
		// Aims at the button's centre; y is made relative to the widget by subtracting its window
		// top, and x is used as the window position gives it.
		float x = at[0] + button.getWidth() / 2f, y = at[1] - top[1] + button.getHeight() / 2f;
		// Pressing down starts recording and shows toplayout.
		widget.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.toplayout).getVisibility());
		MyRecorder recorder = ReflectionHelpers.getField(widget, "recorder");
		byte[] voice = "#!AMR\n voice".getBytes("UTF-8"); // what the microphone gave
		// The recorder's output file is overwritten with known bytes, so bob's download can be
		// compared with them.
		Files.write(new File(recorder.path).toPath(), voice);
		// A real wait of just over a second lets the recording reach 1 s, which the row later
		// shows as 1".
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle(); // the recording's first second
		widget.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(View.GONE, chat.findViewById(R.id.toplayout).getVisibility());
		waitFor(() -> sent(chat));
		ChatMessage sent = chat.mList.get(chat.mList.size() - 1);
		assertEquals(ChatMessage.TYPE_AUDIO, sent.type);
		assertEquals(ChatMessage.SEND_STATUS_NORMAL, sent.send_status);
		assertEquals("1\"", last(chat).myAudioTime.getText().toString());
		assertShown(last(chat).myAudioTime);

		chat.finish();
		login("bob", "bob12345");
		// Deleting the local file makes bob's playback download it; ShadowMediaPlayer is told the
		// file is a 1000 ms clip so it can be prepared and played.
		BitmapCache.removeBitmapFromSD(sent.message); // bob's copy comes from the server
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BitmapCache.getFileInSDPath(sent.message)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ChatActivity.startActivityForPerson(host, 1, "alice", null, 0);
		ChatActivity bobs = open();
		waitFor(() -> bobs.mList.size() > 0 && sent.message.equals(bobs.mList.get(bobs.mList.size() - 1).message));
		ChatActivity.ChatMessageAdapter.ViewHolder vh = last(bobs);
		// The new-audio mark stays visible until the first play.
		assertEquals(View.VISIBLE, vh.otherAudioNew.getVisibility());
		vh.layoutOtherAudio.performClick();
		// The first click starts the download, so the progress shows before playing begins.
		assertEquals(View.VISIBLE, last(bobs).progressGetAudio.getVisibility());
		waitFor(() -> bobs.mAudioPlayStatus.mStatus == AudioPlayStatus.STATUS_PLAYING);
		assertArrayEquals(voice, Files.readAllBytes(new File(BitmapCache.getFileInSDPath(sent.message)).toPath()));
		vh = last(bobs);
		assertEquals(View.GONE, vh.otherAudioNew.getVisibility());
		assertEquals(View.GONE, vh.progressGetAudio.getVisibility());
		// A second click during playback stops it, and the status goes back to NORMAL.
		vh.layoutOtherAudio.performClick();
		assertEquals(AudioPlayStatus.STATUS_NORMAL, bobs.mAudioPlayStatus.mStatus);
	}

	@Test
	public void aRefusedSendIsMarkedFailedAndCanBeSentAgain() throws Exception {
		login("alice", "alice123");
		// uid 99 is not one of the known users, so the send is refused; sent() still turns true
		// because the status becomes FAIL.
		ChatActivity.startActivityForPerson(host, 99, "nobody", null, 0);
		ChatActivity chat = open();
		typeAndSend(chat, "hello?");
		waitFor(() -> sent(chat));
		ChatActivity.ChatMessageAdapter.ViewHolder vh = last(chat);
		assertEquals(View.VISIBLE, vh.noticeText.getVisibility());
		assertEquals(View.GONE, vh.progressText.getVisibility());
		assertEquals(ChatMessage.SEND_STATUS_FAIL, recent(1, 99, 0).send_status);
		assertNotNull(ShadowToast.getTextOfLatestToast());

		// Tapping the failure notice opens a dialog whose dialog_rl item resends, which sets the
		// stored row back to SENDING.
		vh.noticeText.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl).performClick();
		SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
		assertEquals(ChatMessage.SEND_STATUS_SENDING, db.getChatMessageByRowId(vh.msg.id).send_status);
		waitFor(() -> sent(chat));
		// The resend reuses the same row, so the list still has 1 entry and it fails again with
		// the notice shown.
		assertEquals(1, chat.mList.size());
		assertEquals(View.VISIBLE, last(chat).noticeText.getVisibility());
	}

	@Test
	public void aGroupMemberEventFromTheSocketAddsItsInformLine() throws Exception {
		login("bob", "bob12345");
		// Bob's group 12 is open while the test itself runs GroupMemberControlAccesser on uid 3;
		// the event comes back through the socket as an inform line.
		ChatActivity.startActivityForGroup(host, 12, 1, "Cooking chat", null, 2, 1);
		ChatActivity chat = open();
		HashMap<String, String> p = new HashMap<>();
		p.put("gid", "12");
		p.put("uid", "3");
		p.put("type", GroupMemberControlAccesser.TYPE_SETADMIN);
		new GroupMemberControlAccesser(false).execute(p);
		// The expected line is the member's name, a space and the localized text.
		String line = "carol " + chat.getString(R.string.inform_group_manager_info2);
		waitFor(() -> chat.mList.size() > 0 && line.equals(chat.mList.get(chat.mList.size() - 1).message));
		ChatActivity.ChatMessageAdapter.ViewHolder vh = last(chat);
		assertEquals(View.VISIBLE, vh.layoutInform.getVisibility());
		assertEquals(line, vh.informMsg.getText().toString());

		// back as it was: carol's admin role ends, another line
		int lines = chat.mList.size();
		p.put("type", GroupMemberControlAccesser.TYPE_CANCELADMIN);
		new GroupMemberControlAccesser(false).execute(p);
		waitFor(() -> chat.mList.size() > lines);
		assertEquals("carol " + chat.getString(R.string.inform_group_manager_cancel_info2), last(chat).informMsg.getText().toString());
	}
}
