/*
 * Opens NewsDetailActivity with a NewsListItem built in the test and checks the article page's URL
 * and key, the history and collect tables, and the prefetch cache. It also checks comment paging,
 * sending comments and replies, and copying a comment. The article page is row 0 of the list, so
 * comment n is adapter row n + 1. Comments are posted straight over HTTP with an authcode from
 * LoginAccesser, then read back by reopening the article and pulling up for page 2. open is also
 * used by HistoryCollectTest to fill the history and collect tables.
 */
package com.evlevo.m6park.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.accesser.LoginAccesser;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.utils.HotDetailCacheUtils;
import com.evlevo.m6park.utils.MD5Utils;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** An article's page, its comments and sending one, collecting and copying. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

    Application app;

    @BeforeClass
    public static void standIn() throws Exception {
        standin.StandIn.start();
    }

    @Before
    public void fresh() {
        // Runs before each test, so every test starts from Accounts.fresh() with the database
        // reached through the application before any screen opens.
        Accounts.fresh();
        app = RuntimeEnvironment.getApplication();
        SQLiteHelper.getInstance(app);
        // pages an earlier test prefetched would be shown instead of loading the URL
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(HotDetailCacheUtils.class, "hotdetailHashMap").clear();
    }

    /**
     * Puts the item under INTENT_OBJ and its title "article <nid>" under INTENT_TITLE, sets the
     * screen up, and settles so its loads have finished before returning. replies drives the count
     * badge: 120 shows "99+" and 3 shows "3".
     */
    public static NewsDetailActivity open(String nid, int replies) {
        NewsListItem item = new NewsListItem();
        item.nid = nid;
        item.title = "article " + nid;
        item.replies = replies;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra("INTENT_OBJ", item).putExtra("INTENT_TITLE", item.title);
        NewsDetailActivity screen = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    static ListView comments(NewsDetailActivity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    static WebView page(NewsDetailActivity screen) {
        // The WebView is taken from adapter position 0, since the page is the list's first row.
        return (WebView) comments(screen).getAdapter().getView(0, null, null);
    }

    /** Comment row n (the page is the list's row 0). */
    static View row(NewsDetailActivity screen, int comment) {
        ListView list = comments(screen);
        return list.getAdapter().getView(comment + 1, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens a plain connection only to read the status code, e.g. 200 for the page URL and 404
     * once a 0 is put in front of its key.
     */
    static int responseCode(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /**
     * Logs in without a screen and returns the authcode the database holds afterwards. Called for
     * bob and then alice, it leaves alice current while the caller keeps bob's code.
     */
    static String login(String name, String password) {
        new LoginAccesser().start(MyApp.getContext(), name, password, "dev");
        AppRun.settle();
        return SQLiteHelper.getInstance(MyApp.getContext()).getAuthCode();
    }

    /**
     * Sends nid, the URL-encoded content and the URL-encoded authcode as a form body. The answer
     * must contain "220", and the body becomes the failure message otherwise.
     */
    static void post(String nid, String content, String authcode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://member.forumsite.example/index.php?act=docomment").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("nid=" + nid + "&content=" + URLEncoder.encode(content, "UTF-8") + "&authcode=" + URLEncoder.encode(authcode, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("\"220\""));
        }
    }

    /** The article reopened, with comments page 2 loaded by pulling up. */
    static NewsDetailActivity lastPage(String nid) {
        // onFooterRefresh asks for the next comments page as a pull-up would. With more than ten
        // comments, rows beyond comment row 9 exist only after this call.
        NewsDetailActivity screen = open(nid, 0);
        screen.onFooterRefresh(null);
        AppRun.settle();
        return screen;
    }

    @Test
    public void articlePageWithItsKeyHistoryCountAndRefresh() throws Exception {
        NewsDetailActivity screen = open("104", 120);
        String url = page(screen).getUrl();
        // The expected key is MD5Utils.MD5 of the nid placed between two fixed strings, so each
        // nid gets its own key.
        assertEquals("http://api.newsportal.example/index.php?act=newsview&nid=104&key="
                + MD5Utils.MD5("SALT_PREFIX104SALT_SUFFIX"), url);
        assertEquals(200, responseCode(url));
        assertEquals(404, responseCode(url.replace("&key=", "&key=0")));
        // Opening the article must record it in history with type 0.
        assertTrue(SQLiteHelper.getInstance(app).isHistoryItem(0, "104"));
        assertEquals("99+", ((TextView) screen.findViewById(R.id.textViewCommentCount)).getText().toString());
        assertEquals("3", ((TextView) open("104", 3).findViewById(R.id.textViewCommentCount)).getText().toString());

        // a page that fails shows the error panel; its refresh loads the page again
        WebView web = page(screen);
        // The client's error callback is called directly, as a failed load would call it, and must
        // show no_hot. Loading about:blank afterwards means the final URL check can only pass if
        // refresh loaded the page again.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_hot).getVisibility());
        web.loadUrl("about:blank");
        screen.findViewById(R.id.refresh).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.no_hot).getVisibility());
        assertEquals(url, web.getUrl());
    }

    @Test
    public void prefetchedPageRunsTheLocalScript() throws Exception {
        // The prefetch fetched the page; the script's local copy is served by content://com.mobjam
        COM.getHotDetailCache("108");
        String url = NewsDetailActivity.getUrl("108");
        for (int i = 0; i < 100 && HotDetailCacheUtils.getHotDetailCacheDirect(url) == null; i++) {
            Thread.sleep(50);
        }
        // on wifi, the first opening fetches the page's script; the next one points the page at that copy
        File js = new File(COM.JS_JQUERY_PATH);
        // With the local script file deleted and network(true), the first open must reference the
        // script at its http address and fill the file in the background. The loop waits up to 5 s
        // for the file to be non-empty.
        js.delete();
        NewsListTest.network(true);
        String data = shadowOf(page(open("108", 0))).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("Museum shows old city maps"));
        assertTrue(data.contains("<script src=\"http://api.newsportal.example/tpl/jquery.js\">"));
        for (int i = 0; i < 100 && js.length() == 0; i++) {
            Thread.sleep(50);
        }
        String local = "content://com.mobjam" + COM.JS_JQUERY_PATH;
        data = shadowOf(page(open("108", 0))).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("<script src=\"" + local + "\">"));
        InputStream in = app.getContentResolver().openInputStream(Uri.parse(local)); // (closing needs java.io opened to Robolectric)
        assertEquals(new String(Files.readAllBytes(js.toPath()), StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(js.length() > 0);
    }

    @Test
    public void commentsPageAndASentCommentAppears() throws Exception {
        // not logged in: writing a comment opens the login screen
        NewsDetailActivity screen = open("112", 0);
        screen.findViewById(R.id.layoutCommentClick).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // bob logs in before alice, so alice is the current account while bob's authcode posts the
        // eleven comments.
        String bob = login("bob", "bob12345");
        login("alice", "alice123");
        for (int i = 0; i < 11; i++) {
            post("112", "comment " + i, bob);
        }
        screen = open("112", 0);
        ListView list = comments(screen);
        // The row count minus the page row gives the comments: 10 on page 1, and 11 after pulling
        // up.
        int first = list.getCount() - 1;
        assertEquals(10, first);
        screen.onFooterRefresh(null);
        AppRun.settle();
        assertEquals(first + 1, list.getCount() - 1);
        // page 1 again replaces the list (and the list is told at once, not when the page has loaded)
        screen.pageIndex = 1;
        screen.getComment(1);
        AppRun.settle();
        assertEquals(first, list.getCount() - 1);
        // "comment 0" at the top shows that page 1 lists the oldest comment first.
        assertEquals("comment 0", text(row(screen, 0), R.id.textViewContent));

        // comment as bob (the current account is alice); an empty text is refused
        screen.findViewById(R.id.layoutCommentClick).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.news_comment).getVisibility());
        // The spinner lists the logged-in accounts with the current one, alice, selected; a text
        // of only spaces must be refused with input_empty_warning.
        Spinner accounts = (Spinner) screen.findViewById(R.id.spinner);
        assertEquals("alice", accounts.getSelectedItem());
        ((EditText) screen.findViewById(R.id.editText)).setText("   ");
        screen.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(screen.getString(R.string.input_empty_warning), ShadowToast.getTextOfLatestToast());
        // bob is selected by matching the item text, and the looper is idled so the selection is
        // delivered before the submit.
        for (int i = 0; i < accounts.getCount(); i++) {
            if ("bob".equals(accounts.getItemAtPosition(i))) {
                accounts.setSelection(i);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.editText)).setText("Nice beach day");
        screen.findViewById(R.id.buttonSubmit).performClick();
        AppRun.settle();
        // A successful send must show comment_ok and hide the comment panel.
        assertEquals(screen.getString(R.string.comment_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.news_comment).getVisibility());

        // bob's comment is the twelfth, comment row 11, so it is there only after lastPage loads
        // page 2.
        View mine = row(lastPage("112"), 11);
        assertEquals("bob", text(mine, R.id.textViewName));
        assertEquals("Nice beach day", text(mine, R.id.textViewContent));

        // a reply to it quotes it; a reply to that row's quoted block quotes the same comment
        send(mine, R.id.textViewReply, "Thanks!");
        View reply = row(lastPage("112"), 12);
        assertEquals("Thanks!", text(reply, R.id.textViewContent));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.forum_reply_layout).getVisibility());
        assertEquals("Nice beach day", text(reply, R.id.textViewContentReply));
        send(reply, R.id.textViewReplyReply, "Me too");
        reply = row(lastPage("112"), 13);
        assertEquals("Me too", text(reply, R.id.textViewContent));
        assertEquals("Nice beach day", text(reply, R.id.textViewContentReply));
    }

    /**
     * The screen is taken from the row's context. Clicking the reply control opens the comment
     * panel on that screen; the text is then typed, submitted and settled.
     */
    static void send(View row, int replyButton, String text) {
        NewsDetailActivity screen = (NewsDetailActivity) row.getContext();
        row.findViewById(replyButton).performClick();
        ((EditText) screen.findViewById(R.id.editText)).setText(text);
        screen.findViewById(R.id.buttonSubmit).performClick();
        AppRun.settle();
    }

    @Test
    public void collectTogglesAndACommentIsCopied() {
        // One reply is passed so that comment row 0 exists for the copy check below.
        NewsDetailActivity screen = open("102", 1);
        ImageView icon = (ImageView) screen.findViewById(R.id.imageViewCollect);
        // The icon's source resource shows the state: collect before, collected after the first
        // click and on a freshly opened screen for the same article, and collect again after the
        // second click.
        assertEquals(R.drawable.collect, shadowOf(icon.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.layoutCollect).performClick();
        assertEquals(screen.getString(R.string.collect_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.collected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(SQLiteHelper.getInstance(app).isCollectItem(0, "102"));
        assertEquals(R.drawable.collected, shadowOf(((ImageView) open("102", 1).findViewById(R.id.imageViewCollect))
                .getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.layoutCollect).performClick();
        assertEquals(screen.getString(R.string.uncollect_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.collect, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(SQLiteHelper.getInstance(app).isCollectItem(0, "102"));

        View comment = row(screen, 0);
        // A long click on the comment text must open a dialog labelled copy_text. Clicking its
        // dialog_rl must put the comment's text on the clipboard and show copy_ok.
        comment.findViewById(R.id.textViewContent).performLongClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(screen.getString(R.string.copy_text), ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        dialog.findViewById(R.id.dialog_rl).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Good for the gardens.", clip.getText().toString());
        assertEquals(screen.getString(R.string.copy_ok), ShadowToast.getTextOfLatestToast());
    }
}
