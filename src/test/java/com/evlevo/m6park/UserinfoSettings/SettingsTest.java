/*
 * Drives the settings screens under Robolectric from a fresh account state. The first test checks
 * that the group-chat switch and the font size persist in Settings, and that the account entry
 * shows only when logged in. The second walks AccountActivity and ManageAccountActivity through
 * switching, adding and deleting stored accounts. The third covers the feedback form, the user
 * info screen's back arrow and TaInfoActivity's popup menu. The names and ticks helpers render
 * rows from a list's adapter to read each row's name and whether its selected mark is visible.
 */
package com.evlevo.m6park.UserinfoSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evlevo.m6park.Accounts;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.PopupWindowAPI;
import com.evlevo.m6park.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, font size, accounts (switch, add, delete), feedback and the info screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void fresh() {
        Accounts.fresh();
    }

    @Test
    public void settingsKeepTheGroupChatSwitchAndTheFontSize() {
        PersonalSettingActivity set = Robolectric.setupActivity(PersonalSettingActivity.class);
        // With no stored login, the account entry is hidden.
        assertEquals(View.GONE, set.findViewById(R.id.account).getVisibility());
        CheckBox chat = (CheckBox) set.findViewById(R.id.CheckBox1);
        // Group chat starts enabled, and one click saves GROUP_CHAT_DISABLE.
        assertTrue(chat.isChecked());
        chat.performClick();
        assertEquals(Settings.GROUP_CHAT_DISABLE, Settings.getInstance().getInt(Settings.KEY_GROUP_CHAT_ENABLE));
        assertEquals(set.getString(R.string.medium), ((TextView) set.findViewById(R.id.font)).getText().toString());

        set.findViewById(R.id.font_layout).performClick();
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(FontSizeActivity.class.getName(), next.getComponent().getClassName());
        // FontSizeActivity is built from the intent the click produced, as the app would start it.
        FontSizeActivity font = Robolectric.buildActivity(FontSizeActivity.class, next).setup().get();
        assertTrue(((RadioButton) font.findViewById(R.id.radio2)).isChecked());
        // radio1, radio2 and radio3 save 13, 16 and 19, and each save shows font_toast1. After the
        // loop, 19 stays saved.
        int[] radios = {R.id.radio1, R.id.radio2, R.id.radio3};
        int[] sizes = {13, 16, 19};
        for (int i = 0; i < 3; i++) {
            font.findViewById(radios[i]).performClick();
            assertEquals(sizes[i], Settings.getInstance().getFontSize());
            assertEquals(font.getString(R.string.font_toast1), ShadowToast.getTextOfLatestToast());
        }

        Accounts.store(1, "alice", true);
        // The fresh screen reads the saved state: the switch is still off from the earlier click,
        // and 19 shows as "big".
        set = Robolectric.setupActivity(PersonalSettingActivity.class);
        assertEquals(View.VISIBLE, set.findViewById(R.id.account).getVisibility());
        assertFalse(((CheckBox) set.findViewById(R.id.CheckBox1)).isChecked());
        assertEquals(set.getString(R.string.big), ((TextView) set.findViewById(R.id.font)).getText().toString());
        set.findViewById(R.id.account).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        set.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        // The back arrow finishes the screen with RESULT_OK.
        set.findViewById(R.id.layoutArrowback).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());
    }

    @Test
    public void accountsSwitchAddAndDelete() {
        // Three accounts are stored, and only uid 1 is marked current.
        Accounts.store(1, "alice", true);
        Accounts.store(2, "bob", false);
        Accounts.store(3, "carol", false);
        AccountActivity accounts = Robolectric.setupActivity(AccountActivity.class);
        ListView list = (ListView) accounts.findViewById(R.id.listView3);
        // The adapter has one more item than there are accounts, so the helpers read only the
        // first three rows.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("alice bob carol", names(list, R.id.account_username, 3));
        assertEquals("1 0 0", ticks(list, 3));

        // Tapping row 1 makes uid 2 current. The database then holds that account's name and the
        // code "code2", and the tick moves to the second row.
        list.performItemClick(null, 1, 0);
        assertEquals(2, Accounts.currentUid());
        assertEquals("bob", SQLiteHelper.getInstance(MyApp.getContext()).getUserName());
        assertEquals("code2", SQLiteHelper.getInstance(MyApp.getContext()).getAuthCode());
        assertEquals("0 1 0", ticks(list, 3));

        accounts.findViewById(R.id.addCount).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(accounts).getNextStartedActivityForResult().intent.getComponent().getClassName());
        accounts.findViewById(R.id.edit).performClick();
        Intent manageIntent = shadowOf(accounts).getNextStartedActivityForResult().intent;
        assertEquals(ManageAccountActivity.class.getName(), manageIntent.getComponent().getClassName());

        // The manage screen is built from the edit click's intent, so its result can be fed back
        // to AccountActivity.
        ManageAccountActivity manage = Robolectric.buildActivity(ManageAccountActivity.class, manageIntent).setup().get();
        ListView rows = (ListView) manage.findViewById(R.id.manage_listview);
        // Clicking rows 0, 1 and 0 turns row 0 on and off again, so only row 1 stays selected and
        // shows btn_chioced.
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 0);
        rows.performItemClick(null, 0, 0);
        ImageView tick = (ImageView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.isSelected);
        assertEquals(R.drawable.btn_chioced, shadowOf(tick.getDrawable()).getCreatedFromResId());
        // This deletes row 1, which holds the current uid 2. The first remaining account, uid 1,
        // becomes current.
        manage.findViewById(R.id.button2).performClick();
        assertEquals("alice carol", names(rows, R.id.userlist_name, 2));
        assertEquals(1, Accounts.currentUid());
        manage.findViewById(R.id.layoutArrowback).performClick();
        // Feeding the manage screen's result code back makes AccountActivity reload its list: two
        // names, with the tick on uid 1.
        shadowOf(accounts).receiveResult(manageIntent, shadowOf(manage).getResultCode(), null);
        assertEquals("alice carol", names(list, R.id.account_username, 2));
        assertEquals("1 0", ticks(list, 2));

        manage = Robolectric.setupActivity(ManageAccountActivity.class);
        rows = (ListView) manage.findViewById(R.id.manage_listview);
        // Selecting both remaining rows and deleting them empties the list, clears the current uid
        // to 0 and broadcasts back-to-main first.
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 0);
        manage.findViewById(R.id.button2).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, Accounts.currentUid());
        assertEquals("M6PARK_BROADCAST_BACKTOMAIN", shadowOf(MyApp.getContext()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void feedbackAndTheInfoScreensDoWhatTheirCodeDoes() {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        // With empty text, the submit only shows the feedback_empty toast. With text entered, the
        // second click shows DialogAPI's progress dialog while it sends.
        feedback.findViewById(R.id.button1).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.editText1)).setText("the font is small");
        feedback.findViewById(R.id.button1).performClick();
        assertTrue(DialogAPI.mProgressDialog.isShowing());

        UserInfoSettingActivity info = Robolectric.setupActivity(UserInfoSettingActivity.class);
        info.findViewById(R.id.layoutArrowback).performClick();
        assertTrue(info.isFinishing());

        TaInfoActivity ta = Robolectric.setupActivity(TaInfoActivity.class);
        ta.findViewById(R.id.tainfo_more).performClick();
        // The menu is held in a static field of PopupWindowAPI, which is read here by reflection.
        android.widget.PopupWindow menu = ReflectionHelpers.getStaticField(PopupWindowAPI.class, "mPopupWindow");
        assertTrue(menu.isShowing());
        // The block entry closes the menu and, with no login, toasts MySetting_noLogin.
        menu.getContentView().findViewById(R.id.tainfo_black).performClick();
        assertFalse(menu.isShowing());
        assertEquals(ta.getString(R.string.MySetting_noLogin), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Passing null as convertView builds a fresh row for each index. The texts are joined with
     * single spaces, and n must not exceed the adapter's count.
     */
    static String names(ListView list, int id, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            View row = list.getAdapter().getView(i, null, list);
            b.append(i == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
        }
        return b.toString();
    }

    /**
     * Each row gives 1 when its account_selected mark is visible and 0 otherwise, so "0 1 0" means
     * only the second row is ticked.
     */
    static String ticks(ListView list, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            View row = list.getAdapter().getView(i, null, list);
            b.append(i == 0 ? "" : " ").append(row.findViewById(R.id.account_selected).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return b.toString();
    }
}
