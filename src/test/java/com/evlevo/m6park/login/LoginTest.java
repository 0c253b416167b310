package com.evlevo.m6park.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.R;
import com.evlevo.m6park.utils.DialogAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** M2 and M3: the login and register forms, their checks and what they do with the stand-in's answers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void fresh() {
        Accounts.fresh();
    }

    static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void loginRefusesEmptyFieldsAndLeavesNoDialogWithoutNetwork() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.uname, "  ");
        type(login, R.id.password, "secret");
        login.findViewById(R.id.button3).performClick();
        assertEquals(login.getString(R.string.login_toast1), ShadowToast.getTextOfLatestToast());
        type(login, R.id.uname, "alice");
        type(login, R.id.password, "");
        login.findViewById(R.id.button3).performClick();
        assertEquals(login.getString(R.string.login_toast2), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.password, "secret");
        login.findViewById(R.id.button3).performClick();
        assertEquals(login.getString(R.string.network_disable_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(DialogAPI.mProgressDialog != null && DialogAPI.mProgressDialog.isShowing());

        login.findViewById(R.id.login_regist).performClick();
        assertEquals(RegistActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerChecksItsFormWithTheCodesMessages() {
        RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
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
            ShadowToast.reset();
            regist.findViewById(R.id.regist_btn).performClick();
            int id = regist.getResources().getIdentifier(c[3], "string", regist.getPackageName());
            assertEquals(c[0], regist.getString(id), ShadowToast.getTextOfLatestToast());
        }
    }
}
