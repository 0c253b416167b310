// Stand-in for Twitter Kit: a signed-in Twitter user's session, the type a login callback takes.
// Nothing signs in here, so it has no members.
package com.twitter.sdk.android.core;

public class TwitterSession {
}
