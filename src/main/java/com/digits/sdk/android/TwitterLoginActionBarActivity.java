/*
 * Shows a Twitter login screen that Digits launches as a fallback, styled with the Digits theme
 * and tinted with its accent color. onCreate reads a ResultReceiver and a DigitsException from the
 * intent extras. It builds a TwitterLoginCallback that reports through that receiver and attaches
 * it to the login button. onActivityResult passes results on to the button so it can finish the
 * login flow.
 */
package com.digits.sdk.android;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class TwitterLoginActionBarActivity extends ActionBarActivity {

    TwitterLoginButton button;
    TwitterLoginCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it; the accent color read later also comes from this theme.
        this.setTheme(Digits.getInstance().getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dgts__activity_twitter_login);

        final Bundle bundle = getIntent().getExtras();
        // Without a "receiver" extra the callback would have nowhere to send its result, so the
        // activity closes and then throws.
        if (!isValid(bundle)) {
            finish();
            throw new IllegalAccessError("This activity can only be started from Digits");
        }

        final ResultReceiver receiver = bundle.getParcelable("receiver");
        callback = new TwitterLoginCallback(receiver, this, Digits.getSessionManager());

        final DigitsException fallbackReason =
                (DigitsException)bundle.getSerializable("fallback_reason");

        // Error code 269: the number is already associated with a Twitter account
        if (fallbackReason.getErrorCode() == 269) {
            setErrorText(R.string.dgts__associated_with_twitter_error,
                    R.string.dgts__associated_with_twitter_error_alternative);
        }
        button = (TwitterLoginButton) findViewById(R.id.tw__login_button);
        button.setCallback(callback);
        // The accent color is resolved from the theme set at the start of onCreate.
        final int color = ThemeUtils.getAccentColor(getResources(), getTheme());
        //Programmatically change the accent color of the header image
        final ImageView headerImage = (ImageView) findViewById(R.id.dgts__header_image);
        // SRC_IN keeps the image's alpha shape and replaces its colors with the accent.
        headerImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Swaps the default permission title and text for the given string resources.
     */
    private void setErrorText(int titleId, int descriptionId) {
        final TextView title = (TextView) findViewById(R.id.dgts__permission_title);
        final TextView content = (TextView) findViewById(R.id.dgts__permission_text);
        title.setText(titleId);
        content.setText(descriptionId);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on button having been assigned in onCreate.
        button.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the receiver key is checked; fallback_reason is read without a check.
     */
    private boolean isValid(Bundle bundle) {
        return BundleManager.assertContains(bundle, "receiver");
    }
}
