// Stand-in for the Digits sign-in library: checks the extras a Digits screen was started with.
package com.digits.sdk.android;

import android.os.Bundle;

class BundleManager {

    static boolean assertContains(Bundle bundle, String... keys) {
        if (bundle == null) {
            return false;
        }
        for (String key : keys) {
            if (!bundle.containsKey(key)) {
                return false;
            }
        }
        return true;
    }
}
