// Stand-in for Twitter Kit: keeps signed-in sessions. Nothing signs in here, so it has no members.
package com.twitter.sdk.android.core;

public interface SessionManager<T> {
}
