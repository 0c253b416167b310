/*
 * Helpers a test calls directly. fresh() clears static singletons at the start, and store() seeds
 * the account database through SQLiteHelper. loginElsewhere() signs the same user in over HTTP as
 * another device, and currentUid() reads back whom the app sees as logged in.
 */
package com.evlevo.m6park;

import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Test side: a fresh app state for each test, and stored accounts as a login leaves them. */
public class Accounts {

    /** Drops the singletons an earlier test's application left behind. */
    public static void fresh() {
        // These static fields outlive a test's application, so without this reset a test would see
        // the previous test's instances. Reflection is used because the fields are set by name.
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "mSQLiteHelper", null);
        ReflectionHelpers.setStaticField(Settings.class, "mInstance", null);
        ReflectionHelpers.setStaticField(StatusCode.class, "mInstance", null);
        DialogAPI.mProgressDialog = null;
    }

    /** Stores an account row (as LoginAccesser does) and, when current, makes it the logged-in one. */
    public static void store(int uid, String name, boolean current) {
        SQLiteHelper db = SQLiteHelper.getInstance(MyApp.getContext());
        // The authcode, face and rank are all derived from uid, so accounts with different uids
        // never share them.
        UserSetting set = new UserSetting();
        set.mUserInfo.uid = uid;
        set.mUserInfo.username = name;
        set.mUserInfo.authcode = "code" + uid;
        set.mUserInfo.face = "http://member.chatservice.example/face/" + uid;
        set.mUserInfo.rank = "rank" + uid;
        db.insertUserSetting(db.getWritableDatabase(), set, uid);
        // Only the current account also gets a global setting, carrying the same auth code as its
        // row.
        if (current) {
            GlobalSetting g = new GlobalSetting();
            g.uid = uid;
            g.uname = name;
            g.auth_code = set.mUserInfo.authcode;
            db.insertGlobalSetting(g);
        }
    }

    /** Logs the user in from another device, straight to the stand-in; returns its answer. */
    public static String loginElsewhere(String name, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.newsfeed.example/index.php?app=user&act=dologin").openConnection();
        // With output enabled, the form body goes out as a POST, with devid set to other.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + name + "&password=" + password + "&devid=other&os=android").getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // throws NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    public static int currentUid() {
        return SQLiteHelper.getInstance(MyApp.getContext()).getUid();
    }
}
