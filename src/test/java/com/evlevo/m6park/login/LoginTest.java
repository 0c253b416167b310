/*
 * Exercises LoginActivity and RegistActivity by typing into their fields and clicking their
 * buttons. It then checks the toasts, the progress dialog, whether the screen finishes and what
 * SQLiteHelper stores. login() is the shared path: it requires the dialog to show right after the
 * click and to be gone after AppRun.settle(). A successful login is also expected to make the
 * already running MainActivity start GetMsgService with the stored authcode.
 */
package com.evlevo.m6park.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.AppRun;
import com.evlevo.m6park.MainActivity;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.service.GetMsgService;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserInfo;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The login and register forms, their checks and what they do with the stand-in's answers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Both run before every test, so each test starts from the state that Accounts.fresh() and
     * StandIn.start() set up.
     */
    @Before
    public void fresh() throws Exception {
        Accounts.fresh();
        StandIn.start();
    }

    /**
     * The dialog is read from DialogAPI's static field; a null field counts as not showing.
     */
    static boolean dialogUp() {
        return DialogAPI.mProgressDialog != null && DialogAPI.mProgressDialog.isShowing();
    }

    static LoginActivity login(String name, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.uname, name);
        type(login, R.id.password, password);
        // The dialog must be up before settling, so the login is still pending right after the
        // click and is finished only by AppRun.settle().
        login.findViewById(R.id.button3).performClick();
        assertTrue(dialogUp());
        AppRun.settle();
        assertFalse(dialogUp());
        return login;
    }

    @Test
    public void aGoodLoginStoresTheAccountAndAWrongPasswordFails() {
        // MainActivity is set up first and has started no service, so the GetMsgService intent
        // read at the end can only come from the good login.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(main).getNextStartedService());
        // A wrong password must show Login_failed, keep the screen open and leave currentUid at 0.
        LoginActivity wrong = login("alice", "alice124");
        assertEquals(wrong.getString(R.string.Login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        assertEquals(0, Accounts.currentUid());

        // The name is typed as "al ice" but expected back as "alice" in the toast and in
        // GlobalSetting, so the space is removed between the field and the stored account.
        LoginActivity good = login("al ice", "alice123");
        assertTrue(good.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(good).getResultCode());
        assertEquals("alice" + good.getString(R.string.tablogin_taost), ShadowToast.getTextOfLatestToast());
        SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
        GlobalSetting g = db.getGlobalSetting();
        assertEquals("alice", g.uname);
        assertEquals("http://member.chatservice.example/face/1", g.face);
        // The user row is looked up by the uid from GlobalSetting and must carry the same
        // authcode. Its fields joined in this order are username, rank, systemRank and
        // personalRank.
        UserInfo me = db.getUserSetting(g.uid).mUserInfo;
        assertEquals(g.auth_code, me.authcode);
        assertEquals("alice 5 moderator traveller", me.username + " " + me.rank + " " + me.systemRank + " " + me.personalRank);
        assertEquals(0, db.getUserSetting(g.uid).reply_msg_count);
        // The service intent must carry GlobalSetting's auth_code under INTENT_AUTHCODE.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(GetMsgService.class.getName(), service.getComponent().getClassName());
        assertEquals(g.auth_code, service.getStringExtra("INTENT_AUTHCODE"));
    }

    @Test
    public void aNewUserRegistersAndThenLogsIn() {
        RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
        // The name mixes non-ASCII characters with letters, a digit and an underscore. After
        // registering, it must log in and come back unchanged from getUserName.
        String name = "\u5927\u536bdave_3";
        type(regist, R.id.uname, name);
        type(regist, R.id.regist_password, "dave1234");
        type(regist, R.id.regist_password1, "dave1234");
        regist.findViewById(R.id.regist_btn).performClick();
        assertTrue(dialogUp());
        AppRun.settle();
        assertFalse(dialogUp());

        assertTrue(login(name, "dave1234").isFinishing());
        assertEquals(name, SQLiteHelper.getInstance(MyApp.getContext()).getUserName());
    }

    static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void loginRefusesEmptyFieldsAndLeavesNoDialogWithoutNetwork() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // A name of only spaces must give login_toast1, and a filled name with an empty password
        // must give login_toast2.
        type(login, R.id.uname, "  ");
        type(login, R.id.password, "secret");
        login.findViewById(R.id.button3).performClick();
        assertEquals(login.getString(R.string.login_toast1), ShadowToast.getTextOfLatestToast());
        type(login, R.id.uname, "alice");
        type(login, R.id.password, "");
        login.findViewById(R.id.button3).performClick();
        assertEquals(login.getString(R.string.login_toast2), ShadowToast.getTextOfLatestToast());

        // With no active network the click must show network_disable_msg and leave no progress
        // dialog showing.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.password, "secret");
        login.findViewById(R.id.button3).performClick();
        assertEquals(login.getString(R.string.network_disable_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(DialogAPI.mProgressDialog != null && DialogAPI.mProgressDialog.isShowing());

        // The register link must start RegistActivity.
        login.findViewById(R.id.login_regist).performClick();
        assertEquals(RegistActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerChecksItsFormWithTheCodesMessages() {
        RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
        // Each row holds a name, a password, a confirmation and the name of the string resource
        // whose text must be the latest toast. For example, "ab-cd" with matching passwords
        // expects Register_toast1, "9abc" expects Register_toast2, and "abc_d" with different
        // passwords expects Register_toast5.
        String[][] cases = {
                {"abc", "secret1", "secret1", "Register_toast3"},
                {"\u4e2d\u6587\u4e2d\u6587\u4e2d\u6587\u4e2d\u6587\u4e2d\u6587\u4e2d", "secret1", "secret1", "Register_toast3"},
                {"ab-cd", "secret1", "secret1", "Register_toast1"},
                {"9abc", "secret1", "secret1", "Register_toast2"},
                {"a b cd", "short", "short", "Register_toast4"},
                {"\u4e2d\u6587", "12345", "12345", "Register_toast4"},
                {"abc_d", "secret1", "secret2", "Register_toast5"},
        };
        for (String[] c : cases) {
            type(regist, R.id.uname, c[0]);
            type(regist, R.id.regist_password, c[1]);
            type(regist, R.id.regist_password1, c[2]);
            // The toast is reset before each click, so a case that shows no toast fails instead of
            // reading the previous case's toast.
            ShadowToast.reset();
            regist.findViewById(R.id.regist_btn).performClick();
            // The resource id is looked up by name at run time; the assertion message is the name,
            // so a failure names its case.
            int id = regist.getResources().getIdentifier(c[3], "string", regist.getPackageName());
            assertEquals(c[0], regist.getString(id), ShadowToast.getTextOfLatestToast());
        }
    }
}
