// Stand-in for appcompat-v7's ActionBarActivity (served only as an AAR whose resources this build
// cannot merge): a plain Activity, which is all that com.digits.sdk.android.TwitterLoginActionBarActivity
// uses of it.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
