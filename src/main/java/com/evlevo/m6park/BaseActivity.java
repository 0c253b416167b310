/*
 * Provides a common base for activities. onCreate stores the context and fetches the shared
 * Settings instance, then calls the subclass hooks initContentView and initParams in that order,
 * and then registers a receiver. The receiver finishes the activity when the back-to-main
 * broadcast arrives, so every open subclass closes together. onDestroy hides the shared progress
 * dialog unless mHideProgressDialog was cleared, then unregisters the receiver that onCreate
 * registered.
 */
package com.evlevo.m6park;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import com.evlevo.m6park.utils.DialogAPI;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseActivity extends Activity implements DialogInterface.OnDismissListener, Observer{
    public static final String TAG = "BaseActivity";
    
    Context baseContext;
    public Settings mSettings;
    public boolean mHideProgressDialog = true;

    @Override
    public void update(Observable arg0, Object arg1) {
        
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        baseContext = this;
        super.onCreate(savedInstanceState);
        // mSettings is assigned before the two hooks run, so initContentView and initParams may
        // already read it.
        mSettings = Settings.getInstance();
        initContentView();
        initParams();
        //实时监听 home键 、 长按HOME键（显示最近打开的程序）事件
        IntentFilter bdFilter = new IntentFilter();
        bdFilter.addAction("M6PARK_BROADCAST_BACKTOMAIN");
        bdFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // This registration must stay paired with the unregisterReceiver in onDestroy, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(mBdReceiver, bdFilter);
    }
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        // Respond to the action bar's Up/Home button  
        boolean res = false;
        switch (item.getItemId()) {  
        case android.R.id.home: {  
            // The Up/Home button closes this activity instead of navigating to a parent, and
            // returns true to mark the item handled.
            finish();
            res = true;
            break;
        }  
      
        default:  
            res = super.onOptionsItemSelected(item);  
        }
        return res;
    }
    
    public abstract int initContentView();
    
    public abstract void initParams();
    
    @Override
    protected void onStop(){
        super.onStop();
    }
    
    @Override
     protected void onDestroy() {
         // A subclass sets this flag to false to leave the DialogAPI progress dialog showing after
         // it is destroyed; with the default of true, the dialog is hidden.
         if(mHideProgressDialog){
             DialogAPI.hideProgressDialog();
         }
         unregisterReceiver(mBdReceiver);
        super.onDestroy();
    }
    
    BroadcastReceiver mBdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // MainActivity sends this action after a forced logout clears the stored login, so
                // every activity built on this base finishes at once.
                if ("M6PARK_BROADCAST_BACKTOMAIN".equals(action)) {
                    finish();
                }
                else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    String reason = intent.getStringExtra("reason");
                    if (reason == null) {
                    } else if (reason.equals("homekey")) {

                    } else if (reason.equals("recentapps")) {

                    }
                }
            }
        }
    };
}
