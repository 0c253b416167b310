// Stand-in for the Digits sign-in library: the callback of the Twitter login button, which would
// save the session and answer Digits through the receiver. No Twitter sign-in runs here, so
// nothing calls it back.
package com.digits.sdk.android;

import android.app.Activity;
import android.os.ResultReceiver;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

class TwitterLoginCallback extends Callback<TwitterSession> {

    final ResultReceiver receiver;
    final Activity activity;
    final SessionManager<DigitsSession> sessionManager;

    TwitterLoginCallback(ResultReceiver receiver, Activity activity, SessionManager<DigitsSession> sessionManager) {
        this.receiver = receiver;
        this.activity = activity;
        this.sessionManager = sessionManager;
    }
}
