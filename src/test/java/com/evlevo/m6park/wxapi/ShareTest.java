/*
 * Robolectric tests of sharing. A detail screen is opened with the intent its startActivity helper
 * started, and its JavaScript bridge, named "Android", is called off the main thread with a Base64
 * thumbnail, a description and a picture URL. The screen then starts WXEntryActivity with a
 * ShareStruct in the "INTENT_SHARE" extra. WXEntryActivity, built from such an intent, sends it to
 * a WeChat chat, to the WeChat timeline or to Weibo depending on the button, shows a toast and
 * finishes; when WeChat is not installed it shows a toast and stays open. The static lastReq and
 * lastRequest fields record what was sent and are cleared before every test.
 */
package com.evlevo.m6park.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.evlevo.m6park.R;
import com.evlevo.m6park.forum.ForumDetailActivity;
import com.evlevo.m6park.news.NewsDetailActivity;
import com.evlevo.m6park.sharetoWX.ShareStruct;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.ThreadList;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXApiImplV10;

import org.java_websocket.util.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page's script calls the detail screen's bridge, WXEntryActivity hands the share to WeChat or Weibo. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Sent Base64-encoded through the bridge; the share and the WeChat request must carry these
	 * same bytes, which shows the bridge decodes them.
	 */
	static final byte[] THUMB = {1, 2, 3, 4};

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These static fields outlive a test, so a request left by an earlier test could otherwise
		// satisfy a later assertion.
		WXApiImplV10.lastReq = null;
		WeiboShareAPIImpl.lastRequest = null;
	}

	/**
	 * The WeChat buttons send only after this package is registered, as withoutWeChatNothingIsSent
	 * shows by leaving it out.
	 */
	void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Starts the screen from the intent its startActivity helper made, and returns its JS bridge. */
	Object bridge(Class<? extends Activity> screen) {
		// getNextStartedActivity removes the intent from the queue, so each helper call feeds
		// exactly one bridge() call; setup() runs the lifecycle through resume, so the WebView and
		// its bridge exist.
		Activity activity = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get();
		WebView webView = ReflectionHelpers.getField(activity, "mWebView");
		// "Android" is the name the page's script calls the bridge by.
		return shadowOf(webView).getJavascriptInterface("Android");
	}

	/** Runs a bridge call on another thread, as the WebView runs the page's calls, then the UI thread. */
	ShareStruct share(Runnable pageCall) throws Exception {
		Thread bridgeThread = new Thread(pageCall);
		bridgeThread.start();
		// join() makes the bridge call finish before idle() runs the tasks queued on the main
		// looper, so work the call posted there is done before the started intent is read.
		bridgeThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), it.getComponent().getClassName());
		// The share travels as a Serializable extra.
		return (ShareStruct) it.getSerializableExtra("INTENT_SHARE");
	}

	WXEntryActivity chooser(ShareStruct share) {
		// Builds the chooser with the same extra key the detail screens use.
		Intent it = new Intent(app, WXEntryActivity.class).putExtra("INTENT_SHARE", share);
		return Robolectric.buildActivity(WXEntryActivity.class, it).setup().get();
	}

	@Test
	public void newsArticleSharedWithItsTitle() throws Exception {
		NewsListItem item = new NewsListItem();
		// The nid reappears in the link as "nid=42&key="; contains() is used because the key value
		// follows it.
		item.nid = "42";
		item.title = "News title";
		NewsDetailActivity.startActivity(Robolectric.buildActivity(Activity.class).setup().get(), item);
		final NewsDetailActivity.HotDetailWebInterface page = (NewsDetailActivity.HotDetailWebInterface) bridge(NewsDetailActivity.class);
		ShareStruct share = share(new Runnable() {
			public void run() {
				// Arguments: Base64 thumbnail, description, picture URL.
				page.shareinfo(Base64.encodeBytes(THUMB), "News description", "http://pic.example/a.png");
			}
		});
		assertEquals("News title", share.title);
		assertEquals("News description", share.description);
		assertTrue(share.webUrl, share.webUrl.contains("nid=42&key="));
		assertArrayEquals(THUMB, share.thumbBmpBytes);
		assertEquals("http://pic.example/a.png", share.imgUrl);
	}

	@Test
	public void forumThreadSharedToWeChatAndWeibo() throws Exception {
		ThreadList thread = new ThreadList();
		thread.tid = "7";
		thread.subject = "Thread subject";
		// "3" and the tid 7 end up in the link as "bbsid=3&tid=7&key=".
		ForumDetailActivity.startActivity(Robolectric.buildActivity(Activity.class).setup().get(), "3", thread);
		final ForumDetailActivity.HotDetailWebInterface page = (ForumDetailActivity.HotDetailWebInterface) bridge(ForumDetailActivity.class);
		ShareStruct share = share(new Runnable() {
			public void run() {
				page.shareinfo(Base64.encodeBytes(THUMB), "Thread description", "", "http://view.bbshost.example/t");
			}
		});
		assertEquals("Thread subject", share.title);
		assertEquals("Thread description", share.description);
		assertTrue(share.webUrl, share.webUrl.contains("bbsid=3&tid=7&key="));
		assertArrayEquals(THUMB, share.thumbBmpBytes);

		installWeChat();
		// Paired by index: the wechat button sends to WXSceneSession and friends to
		// WXSceneTimeline.
		int[] buttons = {R.id.wechat, R.id.friends};
		int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
		for (int i = 0; i < 2; i++) {
			// A fresh chooser each round, because each click finishes the one before.
			WXEntryActivity chooser = chooser(share);
			chooser.findViewById(buttons[i]).performClick();
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiImplV10.lastReq;
			assertEquals(scenes[i], req.scene);
			assertEquals("Thread subject", req.message.title);
			assertEquals("Thread description", req.message.description);
			// The link goes out as a webpage object.
			assertEquals(share.webUrl, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
			assertArrayEquals(THUMB, req.message.thumbData);
			assertEquals(app.getString(R.string.share_ok), ShadowToast.getTextOfLatestToast());
			assertTrue(chooser.isFinishing());
		}

		WXEntryActivity chooser = chooser(share);
		chooser.findViewById(R.id.sina).performClick();
		SendMultiMessageToWeiboRequest req = (SendMultiMessageToWeiboRequest) WeiboShareAPIImpl.lastRequest;
		// Weibo's text is the title, a space, then the link.
		assertEquals("Thread subject " + share.webUrl, req.multiMessage.textObject.text);
		// The picture goes through a Bitmap and is stored as JPEG, so only its length is checked.
		assertTrue(req.multiMessage.imageObject.imageData.length > 0);
		assertEquals(app.getString(R.string.share_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isFinishing());
	}

	/** Weibo with a picture not cached yet: the title and link go out once it is fetched, or without it when that fails. */
	@Test
	public void weiboSendsTitleAndLinkAfterFetchingThePicture() throws Exception {
		standin.StandIn.start();
		ShareStruct share = new ShareStruct();
		share.title = "Thread subject";
		share.webUrl = "http://view.bbshost.example/t";
		share.isurl = true;
		// Two rounds: a picture that can be fetched, and one whose fetch fails; both must still
		// post.
		for (String pic : new String[] {"http://member.apphome.example/images/default/app_icon.png",
				"http://member.apphome.example:81/nothing-answers.png"}) {
			// Cleared each round so the wait below sees only this round's request.
			WeiboShareAPIImpl.lastRequest = null;
			share.imgUrl = pic;
			chooser(share).findViewById(R.id.sina).performClick();
			// Polls for up to 200 × 25 ms = 5 s, since the fetch and the send finish on another
			// thread.
			for (int i = 0; i < 200 && WeiboShareAPIImpl.lastRequest == null; i++) {
				Thread.sleep(25);
			}
			SendMultiMessageToWeiboRequest req = (SendMultiMessageToWeiboRequest) WeiboShareAPIImpl.lastRequest;
			assertEquals("Thread subject http://view.bbshost.example/t", req.multiMessage.textObject.text);
			// Even when the fetch fails, some picture is still attached.
			assertTrue(req.multiMessage.imageObject.imageData.length > 0);
		}
	}

	@Test
	public void withoutWeChatNothingIsSent() {
		ShareStruct share = new ShareStruct();
		share.title = "t";
		share.webUrl = "http://view.newsportal.example/";
		// installWeChat was not called, so WeChat counts as absent.
		WXEntryActivity chooser = chooser(share);
		chooser.findViewById(R.id.friends).performClick();
		assertNull(WXApiImplV10.lastReq);
		assertEquals(app.getString(R.string.noapp), ShadowToast.getTextOfLatestToast());
		// The chooser stays open so another target can still be chosen.
		assertFalse(chooser.isFinishing());
	}

	/** WeChat answers a share by starting WXEntryActivity with its result. */
	@Test
	public void weChatAnswerIsToasted() {
		// Paired by index with the toast texts: 0 with success, -2 with cancel, -3 with failure.
		int[] codes = {0, -2, -3};
		int[] texts = {R.string.errcode_success, R.string.errcode_cancel, R.string.errcode_false};
		for (int i = 0; i < codes.length; i++) {
			// The answer carries the result in the extras the WeChat SDK reads from its callback
			// intent.
			Intent answer = new Intent(app, WXEntryActivity.class)
					.putExtra("_wxapi_command_type", 2).putExtra("_wxapi_baseresp_errcode", codes[i]);
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
			assertEquals(app.getString(texts[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(entry.isFinishing());
		}
	}
}
