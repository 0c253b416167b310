/*
 * Runs TwitterLoginActionBarActivity under Robolectric. The intent comes from screen() and carries
 * a DigitsException whose error code selects what the screen shows, plus an optional
 * ResultReceiver. One test checks the texts, the header tint, and that the login button shares the
 * activity's callback and receiver; the other checks that a missing receiver fails during create.
 */
package com.digits.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ResultReceiver;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Digits Twitter-login screen. */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginActionBarActivityTest {

	ActivityController<TwitterLoginActionBarActivity> screen(ResultReceiver receiver, int errorCode) {
		Intent it = new Intent().putExtra("fallback_reason", new DigitsException("fallback", errorCode));
		// With a null receiver the extra is left out entirely, which is the case
		// withoutReceiverItFinishes needs.
		if (receiver != null) {
			it.putExtra("receiver", receiver);
		}
		return Robolectric.buildActivity(TwitterLoginActionBarActivity.class, it);
	}

	String text(TwitterLoginActionBarActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void alreadyAssociatedNumberShowsItsTextAndWiresTheButton() {
		ResultReceiver receiver = new ResultReceiver(null);
		TwitterLoginActionBarActivity a = screen(receiver, 269).setup().get();
		assertEquals(a.getString(R.string.dgts__associated_with_twitter_error), text(a, R.id.dgts__permission_title));
		assertEquals(a.getString(R.string.dgts__associated_with_twitter_error_alternative), text(a, R.id.dgts__permission_text));
		assertSame(a.findViewById(R.id.tw__login_button), a.button);
		assertSame(a.callback, a.button.getCallback());
		assertSame(receiver, a.callback.receiver);
		assertNotNull(((ImageView) a.findViewById(R.id.dgts__header_image)).getColorFilter());

		// A different code leaves the title empty, so the texts above come from code 269 and not
		// from layout defaults.
		TwitterLoginActionBarActivity other = screen(receiver, 32).setup().get();
		assertEquals("", text(other, R.id.dgts__permission_title));
	}

	@Test
	public void withoutReceiverItFinishes() {
		ActivityController<TwitterLoginActionBarActivity> c = screen(null, 269);
		// Both must hold: create raises the error, and the activity is still marked finishing
		// afterwards.
		assertThrows(IllegalAccessError.class, c::create);
		assertTrue(c.get().isFinishing());
	}
}
