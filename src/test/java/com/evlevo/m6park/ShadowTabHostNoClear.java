/*
 * A Robolectric TabHost shadow whose clearAllTabs does nothing, so screens that clear tabs on a
 * host that was never set up do not throw. It only takes effect where it is registered as a
 * shadow.
 */
package com.evlevo.m6park;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabActivity hands out a TabHost that was never set up, so its clearAllTabs()
 * throws; the host's part here is a clearAllTabs() that clears nothing.
 */
@Implements(TabHost.class)
public class ShadowTabHostNoClear extends ShadowTabHost {

    @Implementation
    protected void clearAllTabs() {
    }
}
