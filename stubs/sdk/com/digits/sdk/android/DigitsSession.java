// Stand-in for the Digits sign-in library: a signed-in user's session, the type Digits' session
// manager holds. Nothing signs in here, so it has no members.
package com.digits.sdk.android;

public class DigitsSession {
}
