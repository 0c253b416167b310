/*
 * Drives MainActivity under Robolectric, and each test starts from Accounts.fresh(). The tests
 * check four things: the tab bar's colouring and selection, the exit on two Back presses, that
 * GetMsgService starts only when a login is stored, and that the logout and login receiver is
 * registered as not exported.
 */
package com.evlevo.m6park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evlevo.m6park.service.GetMsgService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The start: the tab bar, the double Back exit and the message service after a stored login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Accounts.fresh();
    }

    @Test
    public void aTapOnTheBarSelectsThatTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int select = main.getResources().getColor(R.color.tab_text_select);
        int normal = main.getResources().getColor(R.color.tab_text_default);
        // At start the News tab is the selected one and shows the selected text colour.
        assertEquals(select, ((TextView) main.findViewById(R.id.textViewNews)).getCurrentTextColor());

        // The click handler sits on the tab's layout, not its text. The click selects tab index 2
        // and recolours its text, background and icon, and the News text returns to the default
        // colour.
        main.findViewById(R.id.layoutMySetting).performClick();
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertEquals(select, ((TextView) main.findViewById(R.id.textViewMySetting)).getCurrentTextColor());
        assertEquals(normal, ((TextView) main.findViewById(R.id.textViewNews)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.tab_bg_select),
                ((ColorDrawable) main.findViewById(R.id.layoutMySetting).getBackground()).getColor());
        // getCreatedFromResId reveals which drawable resource the image was set from, here
        // R.drawable.my.
        assertEquals(R.drawable.my, shadowOf(((android.widget.ImageView) main.findViewById(R.id.imageView2))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back press only shows the exit_confirm_info toast. The second press comes at
        // once, well inside the three seconds, and finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.exit_confirm_info), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aStoredLoginStartsTheMessageService() {
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no stored login, starting the activity starts no service.
        assertNull(shadowOf(plain).getNextStartedService());

        // The stored login for uid 7 gets the auth code "code7", and MainActivity passes both
        // values to GetMsgService in its start intent.
        Accounts.store(7, "grace", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(GetMsgService.class.getName(), started.getComponent().getClassName());
        assertEquals("code7", started.getStringExtra("INTENT_AUTHCODE"));
        assertEquals(7, started.getIntExtra("INTENT_UID", 0));
        // Setting up the activity also installs the app's crash handler as the default
        // uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.evlevo.m6park.utils.AppExcepitonHandler);
    }

    @Test
    public void theLogoutAndLoginReceiverIsClosedToOtherApps() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This picks the registration record of this activity's receiver from the application's
        // receivers. get() throws if the receiver was never registered.
        ShadowApplication.Wrapper w = shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver == main.mBroadcastReceiver).findFirst().get();
        // Masking out the other bits means only the not-exported flag is compared.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
    }
}
