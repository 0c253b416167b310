// Stand-in for the Digits sign-in library (not served as a usable jar; no sign-in service runs
// here): only what TwitterLoginActionBarActivity calls.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.SessionManager;

public class Digits {

    static final Digits instance = new Digits();

    static final SessionManager<DigitsSession> sessionManager = new SessionManager<DigitsSession>() {
    };

    public static Digits getInstance() {
        return instance;
    }

    /** Digits' screens take the platform's material theme, whose accent colours the header image. */
    public int getTheme() {
        return android.R.style.Theme_Material_Light;
    }

    public static SessionManager<DigitsSession> getSessionManager() {
        return sessionManager;
    }
}
