// Stand-in for Twitter Kit (not served as a usable jar; no sign-in service runs here): the type of
// a login button's callback. Nothing signs in, so it is never called.
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's Callback declares success and failure, but this one declares neither.
 */
public abstract class Callback<T> {
}
