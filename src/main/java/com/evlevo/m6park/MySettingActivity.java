/*
 * Shows the user's personal menu screen and switches it between a logged-out and a logged-in
 * layout according to the uid held by the SQLiteHelper singleton. onCreate first finds the views
 * and wires their clicks in initView, then fills them in initData, and only after that registers a
 * broadcast receiver. initData runs again when that receiver gets the back-to-main broadcast, and
 * when a login or settings screen returns RESULT_OK. The unread chat count is read from the
 * database and shown through setMSGcount. The avatar is drawn again by a download listener once
 * its image arrives.
 */
package com.evlevo.m6park;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevo.m6park.UserinfoSettings.PersonalSettingActivity;
import com.evlevo.m6park.UserinfoSettings.UserInfoSettingActivity;
import com.evlevo.m6park.chat.ChatListActivity;
import com.evlevo.m6park.historyandcollect.HistoryCollectAcitivty;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DownloadTask;
import com.evlevo.m6park.utils.SQLiteHelper;

public class MySettingActivity extends Activity implements View.OnClickListener {

    /**
     * Menu rows; each one that initView gives a click listener is routed through onClick by its
     * view id.
     */
    LinearLayout my_post,my_history,my_respond,my_collect,my_MSG,editMyinfo,my_respondMe,my_black,my_gift,isLogin,noLogin;
    LinearLayout firstLine,secondLine,thirdLine;
    ImageView head;
    TextView username,rank;
    TextView setting;
    /**
     * 回复我的和消息内未读消息
     */
    TextView msgCount,resopndMe;
    Button btn_login;
    /**
     * Holds this activity so the anonymous receiver and listener can reach it; inside onReceive
     * the receiver's own context parameter hides this field.
     */
    Activity context;
    SQLiteHelper mSQLiteHelper;
    /**
     * Copy of SQLiteHelper.mMyUid taken in initData; 0 means nobody is logged in, and onClick
     * tests it to choose between login and profile editing.
     */
    int uid;
    UserSetting mUser;
    /**
     * GO_TO_LOGIN and REQUESTCODE are request codes for startActivityForResult, matched again in
     * onActivityResult; TYPE_EMAIL and TYPE_RESPOND instead pick which badge setMSGcount updates.
     */
    public static final int GO_TO_LOGIN = 0x01;

    public static final int TYPE_EMAIL = 0x02;
    public static final int TYPE_RESPOND = 0x03;
    static  final  int REQUESTCODE = 0x04;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_mysettingactivity);
        context = this;
        // Views must be looked up before initData sets their text and visibility, and the receiver
        // is registered last so no broadcast can reach initData before the views exist.
        initView();
        initData();
        IntentFilter filter = new IntentFilter();
        filter.addAction("M6PARK_BROADCAST_BACKTOMAIN");
        filter.addAction("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK");
        registerReceiver(mBdReceiver,filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; a receiver left registered would keep
        // this finished activity reachable.
        unregisterReceiver(mBdReceiver);
        super.onDestroy();
    }

    BroadcastReceiver mBdReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if(intent!=null){
                String action =intent.getAction();
                // StatusCode sends this action on status 5010 and 5001, MainActivity again once it
                // has cleared the login. initData then reads the uid again, so a cleared uid
                // switches the screen to the logged-out layout.
                if("M6PARK_BROADCAST_BACKTOMAIN".equals(action)){
                    initData();
                }else if("M6PARK_BROADCAST_CHAT_MSG_RECENT_UPDATE_OK".equals(action)){
                    // initData normally sets the helper first; this check covers a broadcast
                    // arriving without it and uses the receiver's context.
                    if(mSQLiteHelper==null)
                        mSQLiteHelper =SQLiteHelper.getInstance(context);
                    int newMsg=mSQLiteHelper.getChatMessageRecentNewMsgCount();
                    setMSGcount(TYPE_EMAIL,newMsg);
                }

            }
        }
    };
    /**
     * Updates the chat badge (TYPE_EMAIL) or the reply badge (TYPE_RESPOND); any other type does
     * nothing. Counts below 100 show as digits and larger ones as "...": 7 gives "7" and 150 gives
     * "...". A count of 0 still sets the text "0" but hides the badge with INVISIBLE, so the badge
     * keeps its space in the layout.
     */
    public void setMSGcount(int type, int msgcount){
        switch (type){
            case TYPE_EMAIL:

                if(msgcount<100){
                    msgCount.setText(""+msgcount);
                }else{
                    msgCount.setText("...");
                }
                if(msgcount!=0)
                    msgCount.setVisibility(View.VISIBLE);
                else
                    msgCount.setVisibility(View.INVISIBLE);
                break;
            case TYPE_RESPOND:
                if(msgcount<100){
                    resopndMe.setText(""+msgcount);
                }else{
                    resopndMe.setText("...");
                }
                if(msgcount!=0)
                    resopndMe.setVisibility(View.VISIBLE);
                else
                    resopndMe.setVisibility(View.INVISIBLE);
                break;
        }
    }
    public void initData(){

        // The helper and its uid are read again on every call, so a uid changed by a login or
        // logout is picked up; that uid alone decides which layout is shown.
        mSQLiteHelper = SQLiteHelper.getInstance(context);
        uid =mSQLiteHelper.mMyUid;
        if(uid ==0){
            noLogin.setVisibility(View.VISIBLE);
            isLogin.setVisibility(View.GONE);
            firstLine.setVisibility(View.GONE);
            secondLine.setVisibility(View.GONE);
            // The message row is made INVISIBLE rather than GONE, so it keeps its space in the
            // layout while the other rows are removed.
            my_MSG.setVisibility(View.INVISIBLE);

        }else{
            noLogin.setVisibility(View.GONE);
            isLogin.setVisibility(View.VISIBLE);
            firstLine.setVisibility(View.VISIBLE);
            secondLine.setVisibility(View.VISIBLE);
            my_MSG.setVisibility(View.VISIBLE);
            // A logged-in uid may have no stored user setting; then the name, rank and avatar keep
            // whatever they showed before.
            mUser = mSQLiteHelper.getUserSetting(uid);
            if(mUser!=null){
                username.setText(mUser.mUserInfo.username);
                rank.setText(mUser.mUserInfo.rank);
                // The avatar key is the face value plus "_s", and mImageBackDownload is passed
                // along so the view can be set again once a download finishes.
                BitmapCache.SetImageView(head, R.drawable.default_avatar_s,mUser.mUserInfo.face+"_s", mImageBackDownload);
            }
            // The unread count is only refreshed in the logged-in branch.
            int newMsg=mSQLiteHelper.getChatMessageRecentNewMsgCount();
            setMSGcount(TYPE_EMAIL, newMsg);
        }

    }
    /*************************
     * 头像下载完成后重新设置图片
     *
     */
    DownloadTask.DownloadListener mImageBackDownload=new DownloadTask.DownloadListener(){

        @Override
        public void onFinish(String strFullUrl, byte[] data) {
            // Posts the work to the UI thread, because Android views may only be changed there and
            // this code does not fix which thread calls onFinish. mUser is read when the Runnable
            // runs, so the avatar comes from the user that initData loaded most recently.
            context.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    BitmapCache.SetImageView(head, R.drawable.default_avatar_s,mUser.mUserInfo.face+"_s",mImageBackDownload);
                }});
        }

        // A failed download leaves the image view as it is.
        @Override
        public void onError(String strFullUrl, Exception e) {

        }

    };
    /**
     * Looks up every view and makes this activity the click listener; both badges start hidden
     * until setMSGcount shows a non-zero count.
     */
    public void initView(){

        my_post=(LinearLayout)findViewById(R.id.my_post);
        my_history=(LinearLayout)findViewById(R.id.my_history);
        my_respond=(LinearLayout)findViewById(R.id.my_respond);
        my_respondMe=(LinearLayout)findViewById(R.id.my_respondMe);
        my_collect=(LinearLayout)findViewById(R.id.my_collect);
        my_MSG=(LinearLayout)findViewById(R.id.my_MSG);
        editMyinfo = (LinearLayout)findViewById(R.id.editMyinfo);
        my_black =(LinearLayout)findViewById(R.id.my_black);
        my_gift =(LinearLayout)findViewById(R.id.my_gift);

        my_collect.setOnClickListener(this);
        my_history.setOnClickListener(this);
        my_respond.setOnClickListener(this);
        my_respondMe.setOnClickListener(this);
        my_post.setOnClickListener(this);
        my_MSG.setOnClickListener(this);
        editMyinfo.setOnClickListener(this);
        my_black.setOnClickListener(this);
        my_gift.setOnClickListener(this);

        msgCount =(TextView) findViewById(R.id.textMsg);
        resopndMe =(TextView) findViewById(R.id.respondMeText);
        msgCount.setVisibility(View.INVISIBLE);
        resopndMe.setVisibility(View.INVISIBLE);

        username = (TextView)findViewById(R.id.username);
        rank  = (TextView)findViewById(R.id.rank);
        head =(ImageView) findViewById(R.id.head);
        noLogin = (LinearLayout)findViewById(R.id.noLogin);
        isLogin = (LinearLayout)findViewById(R.id.login);

        firstLine = (LinearLayout)findViewById(R.id.firstLine);
        secondLine = (LinearLayout)findViewById(R.id.secondLine);
        thirdLine = (LinearLayout)findViewById(R.id.thirdLine);

        btn_login =(Button)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        setting = (TextView)findViewById(R.id.setting);
        setting.setOnClickListener(this);

    }

    /**
     * Returns false without calling the superclass, so this activity's default key handling never
     * runs for any key, Back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; collect and history open the same list screen with
        // different type constants.
        switch (v.getId()){

            case R.id.my_collect:
                // 收藏
               HistoryCollectAcitivty.startActivity(context,HistoryCollectAcitivty.TYPE_COLLECT);
                break;
            case R.id.my_history:
                // 历史
                HistoryCollectAcitivty.startActivity(context,HistoryCollectAcitivty.TYPE_HISTORY);
                break;
            case R.id.setting:
                Intent intent = new Intent(context,PersonalSettingActivity.class);
                // Opened for a result, so that a RESULT_OK return reloads this screen in
                // onActivityResult.
                this.startActivityForResult(intent, REQUESTCODE);
                break;
            case R.id.btn_login:
            {
                Intent i = new Intent(context,LoginActivity.class);
                this.startActivityForResult(i,GO_TO_LOGIN);
            }
            break;
            case R.id.my_MSG:
            {
                Intent i = new Intent(context,ChatListActivity.class);
                this.startActivity(i);
            }
                break;
            case R.id.editMyinfo:
            {
                // Editing the profile needs a login, so with uid 0 this opens the login screen
                // under GO_TO_LOGIN, and the screen reloads once that screen returns RESULT_OK.
                if(uid == 0){
                    Intent intentPost = new Intent(context,LoginActivity.class);
                    this.startActivityForResult(intentPost, GO_TO_LOGIN);
                }else {
                    UserInfoSettingActivity.startActivity(context);
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Of the rest, only RESULT_OK for GO_TO_LOGIN or
        // REQUESTCODE reloads the uid and views, and any other code is left alone.
        if(resultCode!=RESULT_CANCELED){
            switch (requestCode){
                case GO_TO_LOGIN:
                    if(resultCode==RESULT_OK)
                        initData();
                    break;
            }
            switch (requestCode){

                case REQUESTCODE:
                    if(resultCode==RESULT_OK)
                       initData();
                    break;
            }
        }
    }


}
