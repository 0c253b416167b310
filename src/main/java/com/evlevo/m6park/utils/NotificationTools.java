/*
 * Posts one status-bar notification, with id 0, for incoming chat and inform messages after
 * filtering them and waiting a short time. showNotificationChatMessage and the InformMsgContacts
 * overload of showNotification decide whether a message may notify. They interrupt any pending
 * worker thread, then start a new thread that runs ChatMsgRunnable or InformMsgRunnable. The
 * runnable sleeps, builds a title and body, and calls a showNotification overload that cancels id
 * 0 and posts a fresh notification that opens ChatListActivity. Messages that arrive during the
 * wait interrupt the sleeping worker, so a burst usually surfaces only the latest one. The worker
 * threads update the counters mNotificationCounts and mNotifyBackgroundCount.
 */
package com.evlevo.m6park.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.chat.ChatListActivity;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.InformMsgContacts;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.xhtmlparser.HtmlParser;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.util.Iterator;
import java.util.Set;

public class NotificationTools {
    public static final String TAG = "NotificationTools";
    /**
     * Cached by getInstance; only the Context passed on the first call is kept, and later contexts
     * are ignored.
     */
    public static NotificationTools mInstance = null;
    /**
     * Once mNotifyBackgroundCount reaches 3, both entry methods drop messages while the app is in
     * the background or on another page.
     */
    public final static int MAX_BACKGROUND_COUNT = 3;

    /**
     * Built on the first non-empty formatText call and reused afterwards.
     */
    HtmlParser parser = null;
    Context mContext;

    /**
     * A runnable sleeps MAX_WAIT_TIME ms before posting while mNotificationCounts, after its
     * increment, is at most 8. The run that lifts the counter to 9 posts at once. This bounds the
     * delay when messages keep interrupting each other.
     */
    public final static int MAX_NOTIFICATION_COUNT = 8;
    public final static int MAX_WAIT_TIME = 5000;
    int mNotificationCounts = 0;

    /**
     * Passed as the type argument of showNotification; the overloads here do not branch on it.
     */
    public final static int TYPE_CHAT_MSG = 0;
    public final static int TYPE_INFORM_MSG = 1;
    public final static int TYPE_GOLD_BEAN_MSG = 2;
    public final static int TYPE_GIFT_MSG = 3;

    /**
     * Localized labels for non-text chat messages, loaded on first use by ChatMsgRunnable and then
     * reused.
     */
    String strPic;
    String strAudio;
    String strLocation;
    String strCardUnknow;
    String strGift;
    String strCardGroup;
    String strCardPerson;

    /**
     * Latest worker thread. Interrupting it makes a runnable that is still sleeping return without
     * posting.
     */
    Thread mNotificationThread;

    /**
     * Incremented each time ChatMsgRunnable gets past its wait; compared against
     * MAX_BACKGROUND_COUNT by the entry methods.
     */
    public int mNotifyBackgroundCount = 0;

    public NotificationTools(Context context) {
        mContext = context;
    }

    public static NotificationTools getInstance(Context c) {
        if (mInstance == null) mInstance = new NotificationTools(c);
        return mInstance;
    }

    /**
     * Replaces every key of EmotionUtils' EMOTION_XHTML_MAP in the message with its mapped markup,
     * in key-set iteration order. It then parses the result into a Spannable with an HtmlParser
     * whose images come from ResourceImageGetter. Returns null for a null or empty message.
     */
    Spannable formatText(Context context, String message) {
        String regex;
        Spannable spannable = null;
        if (message != null && !message.equals("")) {
            Set<String> set = EmotionUtils.getInstance(context).EMOTION_XHTML_MAP.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                regex = (String) it.next();
                String replace = EmotionUtils.getInstance(context).EMOTION_XHTML_MAP
                        .get(regex);
                message = message.replace(regex, replace);
            }
            if (parser == null) {
                parser = new HtmlParser(new ResourceImageGetter(context));
            }
            spannable = parser.parseText(message);
        }
        return spannable;
    }

    /**
     * The context argument is only null-checked; the runnable posts through mContext. Once the
     * background cap is reached, messages in the background or other-page states are dropped
     * before any thread starts.
     */
    public void showNotification(Context context, InformMsgContacts m, int userId, int appStatus, UserSetting setting) {
        if (context == null || m == null) {
            return;
        }

        if (appStatus == GlobalSetting.APP_BACKGROUND || appStatus == GlobalSetting.APP_OTHER_PAGE) {
            // cap the number of notifications in these app states
            if (mNotifyBackgroundCount >= MAX_BACKGROUND_COUNT) {
                return;
            }
        }

        // Stops a previous runnable that is still sleeping, so only the newest message gets
        // posted.
        if (mNotificationThread != null && mNotificationThread.isAlive()) {
            mNotificationThread.interrupt();
        }

        final InformMsgRunnable informMsgRunnable = new InformMsgRunnable();
        informMsgRunnable.setParams(m, userId, appStatus, setting);
        mNotificationThread = new Thread(informMsgRunnable);
        mNotificationThread.start();
    }

    /**
     * The filters run in this order: background cap, the per-conversation quiet flag from
     * SQLiteHelper.isQueit, the group-chat switch, then the open conversation. uid and gid name
     * the conversation on screen when appStatus is APP_CHAT_PAGE. For example, with gid 12 open, a
     * message with gid 12 is dropped. A uid of 0 disables both per-user checks.
     */
    public void showNotificationChatMessage(Context context, ChatMessage m, int userId, int appStatus, UserSetting setting, int uid, int gid) {
        if (appStatus == GlobalSetting.APP_BACKGROUND || appStatus == GlobalSetting.APP_OTHER_PAGE) {
            // cap the number of notifications in these app states
            if (mNotifyBackgroundCount >= MAX_BACKGROUND_COUNT) {
                return;
            }
        }
        COM.LOGE(TAG, "showNotificationChatMessage "
                + "myUid:" + userId
                + " appStatus:" + appStatus
                + " setting:" + setting);
        if(null != setting){
            setting.dump();
        }

        if (context != null && m != null) {
            SQLiteHelper sqLiteHelper = SQLiteHelper.getInstance(mContext);
            if(sqLiteHelper.isQueit(m.from_uid, m.gid, m.gtype)){
                return;
            }

            // Group messages of private or public group type are dropped unless
            // KEY_GROUP_CHAT_ENABLE equals GROUP_CHAT_ENABLE. Other gtype values pass whatever the
            // switch says.
            boolean bEnbale = Settings.getInstance().getInt(Settings.KEY_GROUP_CHAT_ENABLE) == Settings.GROUP_CHAT_ENABLE;
            if (m.gid != 0) {
                if(m.gtype == ChatMessage.GTYPE_PRIVATE_GROUP && !bEnbale){
                    return;
                }
                if(m.gtype == ChatMessage.GTYPE_PUBLIC_GROUP && !bEnbale){
                    return;
                }
            }

            // skip messages of the conversation that is currently open
            if(appStatus == GlobalSetting.APP_CHAT_PAGE){
                if(m.gid != 0 && m.gid == gid){
                    return;
                }
                if(uid != 0 && m.from_uid == uid){
                    return;
                }
                // Matches messages addressed to the open peer as well as those sent by it.
                if(uid != 0 && m.to_uid == uid){
                    return;
                }
            }
            // No isAlive check here; interrupting a thread that has already finished has no
            // effect.
            if (mNotificationThread != null) {
                mNotificationThread.interrupt();
            }
            final ChatMsgRunnable chatMsgRunnable = new ChatMsgRunnable();
            chatMsgRunnable.setParams(m, userId, appStatus, setting);
            mNotificationThread = new Thread(chatMsgRunnable);
            mNotificationThread.start();
        }
    }

    /**
     * Fields are filled by setParams before the thread starts and are read only in run.
     */
    public class InformMsgRunnable implements Runnable {
        InformMsgContacts mMsg;
        int mMyUid;
        int mAppStatus;
        UserSetting mSetting;

        public void setParams(InformMsgContacts m, int userId, int appStatus, UserSetting setting) {
            mMsg = m;
            mMyUid = userId;
            mAppStatus = appStatus;
            mSetting = setting;
        }

        @Override
        public void run() {
            // Example: runs 1 to 8 sleep 5000 ms, and an interrupt during the sleep returns
            // without posting. Run 9 resets the counter to 0 and posts immediately. This counter
            // is shared with ChatMsgRunnable.
            mNotificationCounts++;

            if (mNotificationCounts <= MAX_NOTIFICATION_COUNT) {
                try {
                    Thread.sleep(MAX_WAIT_TIME);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                mNotificationCounts = 0;
            }

            COM.LOGE(TAG, "InformMsgRunnable mMsg.type" + mMsg.type);

            // Only TYPE_GROUP_REMOVED posts, and only when the app is not in the background. The
            // title is the localized label plus the group name, and the body is the message
            // content.
            switch (mMsg.type) {
                case InformMsgContacts.TYPE_GROUP_REMOVED:
                    if (mAppStatus != GlobalSetting.APP_BACKGROUND) {
                        String strGroupRemoved = mContext.getResources().getString(R.string.inform_group_removed);
                        String notificationTitle = strGroupRemoved + " " + mMsg.gname;
                        showNotification(mContext, TYPE_INFORM_MSG, notificationTitle, mMsg.content, mMyUid, mAppStatus, mSetting);
                    }
                    break;
                default:
                    COM.LOGE(TAG, "ERR type:" + mMsg.type + " not operate!");
                    break;
            }

        }
    }

    /**
     * Builds the chat notification text after the shared wait. Fields are filled by setParams
     * before the thread starts.
     */
    public class ChatMsgRunnable implements Runnable {
        ChatMessage mMsg;
        int mMyUid;
        int mAppStatus;
        UserSetting mSetting;

        public void setParams(ChatMessage m, int userId, int appStatus, UserSetting setting) {
            mAppStatus = appStatus;
            mMsg = m;
            mMyUid = userId;
            mSetting = setting;
        }

        @Override
        public void run() {
            mNotificationCounts++;
            // Only interrupted runs leave the counter raised, because every run that posts resets
            // it to 0 below. The counter therefore counts consecutive interrupted runs, and after
            // eight of them the ninth posts without waiting.
            if (mNotificationCounts <= MAX_NOTIFICATION_COUNT) {
                try {
                    COM.LOGE(TAG, "wait " + MAX_WAIT_TIME + "ms for next notification.");
                    Thread.sleep(MAX_WAIT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            mNotificationCounts = 0;
            // Counted for every posted chat message, whatever the app status; after three,
            // background and other-page messages stop at the entry checks.
            mNotifyBackgroundCount++;

            String flag = mContext.getResources().getString(R.string.inform_new_chat_msg);
            String title;
            // The title is the group name for group messages, otherwise the sender name, followed
            // by the localized new-message label.
            if (mMsg.gid != 0) {
                title = mMsg.gname + " " + flag;
            } else {
                title = mMsg.name + " " + flag;
            }
            COM.LOGE(TAG, "ChatMsgRunnable mMsg.type" + mMsg.type + " title:" + title);

            String msg = "";
            switch (mMsg.type) {
                // Emoticon codes are converted by replaceForChinese. The case returns directly, so
                // the shared "name: " prefix below is not added a second time. If the conversion
                // yields null, the raw "name: message" is used even for one-to-one chats.
                case ChatMessage.TYPE_TEXT: {
                    CharSequence sp = EmotionUtils.getInstance(mContext).replaceForChinese(mMsg.message);
                    if (mMsg.gid != 0) {
                        msg = mMsg.name + ": " + sp;
                    } else {
                        msg = (String) sp;
                    }

                    // Both branches of the conditional are Strings, so the String overload of
                    // showNotification is called.
                    showNotification(mContext, TYPE_CHAT_MSG, title, sp == null ? mMsg.name
                            + ": " + mMsg.message
                            : msg, mMyUid, mAppStatus, mSetting);
                    return;
                }
                // Media types show a fixed localized label instead of content; the label is
                // fetched once and cached in the field.
                case ChatMessage.TYPE_PIC:
                case ChatMessage.TYPE_HOT_PIC:
                    if (strPic == null) {
                        strPic = mContext.getResources().getString(R.string.chat_home_list_pic);
                    }
                    msg = strPic;
                    break;
                case ChatMessage.TYPE_AUDIO:
                    if (strAudio == null) {
                        strAudio = mContext.getResources().getString(R.string.chat_home_list_audio);
                    }
                    msg = strAudio;
                    break;
                case ChatMessage.TYPE_GIFT:
                    if (strGift == null) {
                        strGift = mContext.getResources().getString(R.string.chat_home_list_gift);
                    }
                    msg = strGift;
                    break;
                case ChatMessage.TYPE_LOCATION:
                    if (strLocation == null) {
                        strLocation = mContext.getResources().getString(R.string.chat_home_list_location);
                    }
                    msg = strLocation;
                    break;
                // A card with a non-null message shows its title; otherwise it shows the
                // unknown-card label.
                case ChatMessage.TYPE_CARD: {
                    if (mMsg.message != null) {
                        msg = mMsg.title;
                    } else {
                        if (strCardUnknow == null) {
                            strCardUnknow = mContext.getResources().getString(R.string.chat_home_list_card_unknow);
                        }
                        msg = strCardUnknow;
                    }
                    break;
                }
                // Inform and share messages show their message or title as is. Types not listed
                // leave msg as "", so the body is just the group prefix or empty.
                case ChatMessage.TYPE_INFORM: {
                    msg = mMsg.message;
                }
                break;
                case ChatMessage.TYPE_SHARE:
                    msg = mMsg.title;
                    break;
            }

            // In group chats the body is prefixed with the sender, e.g. "name: " plus the label.
            if (mMsg.gid != 0) {
                msg = mMsg.name + ": " + msg;
            }
            showNotification(mContext, TYPE_CHAT_MSG, title, msg, mMyUid, mAppStatus, mSetting);
        }
    }

    /**
     * Cancels id 0, then posts a legacy Notification whose ticker and title are both title. It
     * flashes the LED blue for 5000 ms, adds sound and vibration per setting, is auto-cancelled,
     * and opens ChatListActivity with NEW_TASK and CLEAR_TOP when tapped.
     */
    public void showNotification(Context context, int type, String title,
                                 CharSequence msg, int tag, int appStatus, UserSetting setting) {
        clearNotification(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean bHideMessageDetail = false;
        Notification notification;
        CharSequence contentTitle;
        CharSequence contentText;
        if (bHideMessageDetail) {
            String info = context.getResources().getString(R.string.inform_new_msg);
            contentTitle = info;
            contentText = "";
            notification = new Notification(R.drawable.ic_launcher, info, System.currentTimeMillis());
        } else {
            notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
            contentTitle = title;
            contentText = msg;
        }
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // defaults is assigned rather than OR-ed, so it starts from lights only; sound and
        // vibration are OR-ed in next.
        notification.defaults = Notification.DEFAULT_LIGHTS;

        if(null != setting){
            if(setting.enable_voice){
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if(setting.enable_vibrate){
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 5000;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(context, ChatListActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse the same PendingIntent
        // instead of adding a new one.
        PendingIntent contentItent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentItent);
        // Id 0 is shared by every notification here, so each post replaces the previous one and
        // clearNotification removes it.
        notificationManager.notify(0, notification);
    }

    /**
     * Builds the same notification as the CharSequence overload, with a plain String body; calls
     * passing String arguments resolve here.
     */
    public void showNotification(Context context, int type, String title, String message, int tag, int appStatus, UserSetting setting) {
        boolean bHideMessageDetail = false;

        clearNotification(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        if (bHideMessageDetail) {
            String info = context.getResources().getString(R.string.inform_new_msg);
            notification = new Notification(R.drawable.ic_launcher, info, System.currentTimeMillis());
        } else {
            notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
        }
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if(null != setting) {
            if (setting.enable_voice) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (setting.enable_vibrate) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 5000;

        CharSequence contentTitle = title;
        CharSequence contentText = message;

        Intent notificationIntent = new Intent(context, ChatListActivity.class);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentItent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentItent);
        notificationManager.notify(0, notification);
    }

    /**
     * Static so callers can remove the single id-0 notification without an instance.
     */
    public static void clearNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }
}
