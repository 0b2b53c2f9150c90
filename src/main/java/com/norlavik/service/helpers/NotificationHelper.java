/*
 * Builds a Notification that, when tapped, reopens the given activity class as a single-top
 * launcher activity. The small icon is looked up by drawable name in the app's package, a channel
 * is created first on API 26 and up, and pre-Jelly Bean devices use the older getNotification
 * call.
 */
package com.norlavik.service.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationHelper {
	@SuppressLint("NewApi")
	public static Notification createNotification(Context context, Class callbackClass) {
		Intent backIntent = new Intent(context, callbackClass);
		backIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		backIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent for this request code and replaces
		// its extras.
		PendingIntent intent = PendingIntent.getActivity(context, 0x64, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String pack = context.getPackageName();

		int iconId;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// getIdentifier returns 0 when no drawable with that name exists in the app package.
			iconId = context.getResources().getIdentifier("icon_transparent", "drawable", pack);
		} else {
			iconId = context.getResources().getIdentifier("icon", "drawable", pack);
		}

		Notification.Builder mBuilder;
		// From API 26 a notification must name a channel, so one is created and its id is passed
		// to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = createNotificationChannel(context);
			mBuilder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			mBuilder = new Notification.Builder(context);
		}
		mBuilder.setSmallIcon(iconId).setContentIntent(intent);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return mBuilder.getNotification();
		} else {
			return mBuilder.build();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static String createNotificationChannel(Context context) {
		String CHANNEL_ID = "indoors_library_general";
		String CHANNEL_NAME = "Indoors";
		// IMPORTANCE_NONE makes the channel's notifications unobtrusive, while lockscreen
		// visibility is set to public.
		int IMPORTANCE = NotificationManager.IMPORTANCE_NONE;

		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel id is returned even when the manager is missing and no channel was created.
		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(notificationChannel);
		} else {
			Log.e("Indoors", "could not get NotificationManager!");
		}

		return CHANNEL_ID;
	}
}
