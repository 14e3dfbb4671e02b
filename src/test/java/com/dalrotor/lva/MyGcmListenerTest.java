/*
 * Starts MyGcmListener as a Robolectric service with a message carrying a body and an optional
 * title, then checks the notification it leaves under id 1: its title, text, big text, and that
 * its content intent opens TiredBirds. A missing or empty title falls back to the app name.
 */
package com.dalrotor.lva;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerTest {
	/**
	 * Read through the shadow of the application's notification manager, which both tests share.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment
			.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

	/** The GCM listener started with a message; the notification it leaves posted. */
	private Notification push(final Intent message) {
		// The body extra is added to every message, so the tests only vary the title.
		Robolectric.buildService(MyGcmListener.class, message.putExtra("body", "Fly again")).create().startCommand(0, 1);
		// Exactly one notification must be posted, and it is then read back by id 1.
		assertEquals(1, notifications.size());
		return notifications.getNotification(1);
	}

	@Test
	public void pushPostsNotificationOne() {
		final Notification notification = push(new Intent().putExtra("title", "Birds"));
		assertEquals("Birds", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fly again", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Fly again", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The saved intent behind the content intent must target the TiredBirds activity.
		assertEquals(TiredBirds.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void missingOrEmptyTitleShowsAppName() {
		assertEquals("Tired Birds", push(new Intent()).extras.getString(Notification.EXTRA_TITLE));
		// Both a missing and an empty title give the app name; the second push replaces the first
		// under id 1, which is why the count is still 1.
		assertEquals("Tired Birds", push(new Intent().putExtra("title", "")).extras.getString(Notification.EXTRA_TITLE));
	}
}
