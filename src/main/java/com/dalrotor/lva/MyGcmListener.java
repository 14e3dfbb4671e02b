/*
 * Turns each incoming push payload into one notification that opens TiredBirds when tapped. A
 * missing or empty title becomes the app name, and notifying under the fixed id 1 replaces any
 * earlier message.
 */
package com.dalrotor.lva;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.u;

import com.pridalio.android.pushsdk.PushListeners;

public class MyGcmListener extends PushListeners.PushMessageListener {
	@Override
	public final void a(final Bundle pushData) {
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Lollipop and later get the separate icon_push resource; older versions use
		// R.drawable.icon.
		int notificationLargeIconID = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.icon_push : R.drawable.icon;
		
		String title = pushData.getString("title");
		
		if(title==null || title.isEmpty()) {
			title = getString(R.string.app_name);
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TiredBirds.class), 0);
		
		String body = pushData.getString("body");
		
		u.d mBuilder =
				new u.d(this).
						a(notificationLargeIconID).
						a(title).
						b(-1);
		
		mBuilder.d = contentIntent;
		
		mBuilder = mBuilder.a().a(new u.c().a(body)).
				b(body);
		
		mBuilder.d = contentIntent;
		
		mNotifyManager.notify(1,                // Only allow 1 message
				mBuilder.b());
	}
}
