/*
 * Checks the app-wide rules the networked jobs rely on, and each test starts from Accounts.fresh()
 * so no login or stored row carries over. StatusCode turns server codes into texts, and for the
 * logout codes it broadcasts a return to main and then a forced logout. The JSON helpers parse
 * list replies and answer malformed text with null or the caller's default. SQLiteHelper keeps the
 * single global-setting row and trims one owner's chat rows. AppExcepitonHandler records a crash
 * in Settings and hands it on to the handler that was installed before it.
 */
package com.evlevo.m6park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.evlevo.m6park.accesser.MainListAccesser;
import com.evlevo.m6park.json.JSONArrayHelper;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.NewsListResult;
import com.evlevo.m6park.utils.AppExcepitonHandler;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the jobs rest on: status texts and forced logouts, reply parsing, the stored login, crashes. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Runs before every test, so each test sees no stored login, account rows or saved settings
     * from an earlier one.
     */
    @org.junit.Before
    public void setUp() {
        Accounts.fresh();
    }

    @Test
    public void statusCodesGiveTheirTextOrForceALogout() {
        // getInstance hands out one shared object, so the broadcasts it sends collect across calls
        // within this test.
        StatusCode codes = StatusCode.getInstance();
        assertEquals("Reply posted", codes.getStatusString("220"));
        // A code with no entry falls back to the status_code_not_exists text rather than null or
        // an empty string.
        assertEquals(MyApp.getContext().getString(R.string.status_code_not_exists), codes.getStatusString("777"));

        // 5010 returns empty text and sends two broadcasts in a fixed order: back-to-main first,
        // then logout-force. That is why indexes 0 and 1 are checked below.
        assertEquals("", codes.getStatusString("5010"));
        List<Intent> sent = shadowOf(MyApp.getContext()).getBroadcastIntents();
        assertEquals("M6PARK_BROADCAST_BACKTOMAIN", sent.get(0).getAction());
        assertEquals("M6PARK_BROADCAST_LOGOUT_FORCE", sent.get(1).getAction());
        // The default passed here is true, so the assertion passes only if the extra is present
        // and set to false.
        assertFalse(sent.get(1).getBooleanExtra("INTENT_IS_WBSOCKET_LOGOUT", true));

        // 5001 sends its own pair after the 5010 pair at 0 and 1, so its logout-force intent sits
        // at index 3. It carries INTENT_BOOLEAN true, and the false default proves the extra is
        // really set.
        codes.getStatusString("5001");
        assertTrue(sent.get(3).getBooleanExtra("INTENT_BOOLEAN", false));
    }

    @Test
    public void aListReplyIsParsedAndBadTextGivesNothing() {
        // Numbers arrive both as JSON numbers and as strings: nid 7 is a number but is read back
        // as the string "7", and replies "12" and views "40" are strings read back as ints 12 and
        // 40.
        String reply = "{\"servertime\":\"100\",\"hot\":{\"nid\":7,\"title\":\"Hot\",\"replies\":\"12\"},"
                + "\"newslist\":[{\"nid\":\"1\",\"title\":\"One\",\"dateline\":90,\"replies\":3,\"views\":\"40\"}]}";
        NewsListResult result = MainListAccesser.getData(new JSONObjectHelper(reply), new NewsListResult());
        assertEquals("7", result.mNewsHot.nid);
        assertEquals(12, result.mNewsHot.replies);
        assertEquals(1, result.mList.size());
        assertEquals("One", result.mList.get(0).title);
        assertEquals(40, result.mList.get(0).views);

        // Malformed text does not throw when the helper is built. Every getter afterwards gives
        // null or the caller's default, here 5.
        JSONObjectHelper bad = new JSONObjectHelper("{not json");
        assertNull(bad.getString("status"));
        assertEquals(5, bad.getInt("status", 5));
        assertNull(bad.getJSONArrayHelper("newslist"));
    }

    @Test
    public void anArrayGivesItsWholeNumbersAsLongAndDouble() {
        // The whole number 7 reads as 7L through getLong and as 7.0 through getDouble.
        JSONArrayHelper numbers = new JSONArrayHelper("[7]");
        assertEquals(7L, numbers.getLong(0, -1L));
        assertEquals(7.0, numbers.getDouble(0, -1.0), 0);
        // An empty string also builds a helper, and reading index 0 from it gives null rather than
        // an exception.
        assertNull(new JSONArrayHelper("").getJSONObjectHelper(0));
    }

    @Test
    public void theDatabaseKeepsTheGlobalSetting() {
        SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
        GlobalSetting set = new GlobalSetting();
        set.uid = 3;
        set.uname = "carol";
        // The slash in the code shows that it round-trips through the database unchanged.
        set.auth_code = "abc/123";
        db.insertGlobalSetting(set);
        assertEquals("abc/123", db.getAuthCode());
        assertEquals("carol", db.getGlobalSetting().uname);
        db.clearGlobalSetting();
        // After clearGlobalSetting, Settings.getAuthCode may give null or an empty string; the
        // conditional treats both as "".
        assertEquals("", Settings.getAuthCode() == null ? "" : Settings.getAuthCode());
    }

    @Test
    public void aFreshDatabaseKeepsInformIdsAndTrimsOneAccountsChats() {
        SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
        // With no inform rows stored, getInformMsgMaxWSID answers -1.
        assertEquals(-1, db.getInformMsgMaxWSID());
        // The ids are stored as text. As strings "999999999" sorts above "1000000000", so getting
        // 1000000000 back shows the maximum is taken as a number.
        for (String id : new String[] {"1000000000", "999999999"}) {
            ContentValues row = new ContentValues();
            row.put("mwsid", id);
            row.put("owner", db.getUid());
            db.getWritableDatabase().insert(SQLiteHelper.TABLE_INFORM_MSG_CONTACTS, null, row);
        }
        assertEquals(1000000000, db.getInformMsgMaxWSID());

        // This inserts twelve rows for owner 3 with time 0 to 11, and two rows for owner 4.
        for (int i = 0; i < 14; i++) {
            ContentValues row = new ContentValues();
            row.put("owner", i < 12 ? 3 : 4);
            row.put("time", i);
            db.getWritableDatabase().insert(SQLiteHelper.TABLE_CHAT_MSG, null, row);
        }
        // Trimming owner 3 leaves 11 of its 12 rows and does not touch owner 4's two rows.
        db.deleteChatMessageForMAXSize(3);
        assertEquals(11, db.getInt("select COUNT(*) from chat_msg where owner = 3"));
        assertEquals(2, db.getInt("select COUNT(*) from chat_msg where owner = 4"));
    }

    @Test
    public void aCrashIsKeptForTheBugReport() {
        // The one-element array lets the lambda hand the exception it received back to the test.
        final Throwable[] passedOn = new Throwable[1];
        // This handler is installed first, so init() has an earlier default handler to pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        AppExcepitonHandler handler = AppExcepitonHandler.getInstance(MyApp.getContext());
        handler.init();
        IllegalStateException crash = new IllegalStateException("boom");
        // This calls whatever default handler is now installed, which after init() is the app's
        // handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(Settings.getInstance().getString(Settings.KEY_EXCEPTION).contains("IllegalStateException: boom"));
        // The very same exception object must reach the earlier handler after the app's handler
        // stores its text.
        assertEquals(crash, passedOn[0]);
    }
}
