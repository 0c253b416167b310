// Stand-in for Twitter Kit's login button: a Button that holds its callback. No Twitter sign-in
// screen is started here, so no activity result belongs to it.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public Callback<TwitterSession> getCallback() {
        return callback;
    }

    /**
     * This does nothing, while in Twitter Kit it finishes the sign-in and calls the callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
