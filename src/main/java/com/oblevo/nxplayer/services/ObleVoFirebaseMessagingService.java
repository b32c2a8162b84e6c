/*
 * Receives Firebase Cloud Messaging tokens and data messages, and sends each message either
 * straight to the running Qt activity as an in-package broadcast or to a system notification when
 * that activity is not visible. onNewToken and notificationsInstanceToken keep a static copy of
 * the token and announce it with INTENT_NOTIFICATIONS_TOKEN broadcasts. onMessageReceived copies
 * the payload into a map and resolves the body text from a string resource named by the "body"
 * key. It then calls createNotification, or cancelNotification keyed by the "auth" value. Each
 * notification stores the payload map in its extras, and getPendingNotifications uses those maps
 * to collect the active notifications before clearing them all.
 */
package com.oblevo.nxplayer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.QtApplication;

public class ObleVoFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "Qt";
	private static final int logs = 0;
	private static final int translatableBody = 1;
	Context service = this;
	private PendingIntent event;
	/**
	 * Cached token. It stays empty until onNewToken runs, and notificationsInstanceToken reads it
	 * to decide whether it must fetch.
	 */
	public static String firebaseMessagingServiceToken = "";
	public static final String INTENT_NOTIFICATIONS = "INTENT_NOTIFICATIONS";
	public static final String INTENT_NOTIFICATIONS_TOKEN = "INTENT_NOTIFICATIONS_TOKEN";

	@Override
	public void onNewToken(String token)
	{
		// The token is stored even when it is empty, but only a non-empty token is broadcast.
		firebaseMessagingServiceToken = token;

		// send broadcast
		if (!token.isEmpty())
		{
			Intent intent = new Intent(INTENT_NOTIFICATIONS_TOKEN);
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("token", token);
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns the cached token at once when known. Otherwise it starts an asynchronous fetch and
	 * returns "" immediately, so callers must also listen for INTENT_NOTIFICATIONS_TOKEN and read
	 * its "token" extra. The fetched value is not written to the cache, so each call made before
	 * onNewToken starts another fetch.
	 */
	public static String notificationsInstanceToken(final Context context)
	{
		if (!firebaseMessagingServiceToken.isEmpty())
		{
			return firebaseMessagingServiceToken;
		}
		else
		{
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
			{
				@Override
				public void onComplete(Task<String> task)
				{
					if (!task.isSuccessful())
					{
						// On failure nothing is broadcast, so a listener waiting for the token
						// receives nothing.
						Log.w(TAG, "FirebaseMessagingService: Fetching token failed ", task.getException());
					}
					else
					{
						String token = task.getResult();

						// send broadcast
						Intent intent = new Intent(INTENT_NOTIFICATIONS_TOKEN);
						intent.setPackage(context.getPackageName());
						intent.putExtra("token", token);
						context.sendBroadcast(intent);
					}
				}
			});

			return "";
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		// Messages that carry no data payload are only logged.
		if (remoteMessage.getData().size() > 0)
		{
			Intent intent = null;
			boolean showNotification = false, cancel = false;
			String tag = "", title = "", message = "", hostnameTitle = "", user = "", machineID = "", ip = "",
				email = "";
			HashMap <String, String> hashMap = new HashMap <String, String>();

			// When the activity is hidden, the intent targets QtActivity and is launched later
			// from the notification. When it is visible, the intent becomes a broadcast delivered
			// right away.
			if (!QtApplication.isActivityVisible())
			{
				intent = new Intent(service, QtActivity.class);
				showNotification = true;
			}
			else
			{
				intent = new Intent(INTENT_NOTIFICATIONS);
				intent.setPackage(getPackageName());
				showNotification = false;
			}

			// Every key goes into hashMap, but the named fields are read only when a notification
			// will be shown. So a "type" of "cancel" is honoured only while the activity is
			// hidden; a visible activity receives it as an ordinary payload.
			for (String key : remoteMessage.getData().keySet())
			{
				hashMap.put(key, remoteMessage.getData().get(key));

				if (showNotification)
				{
					if (key.equals("type") && remoteMessage.getData().get(key).equals("cancel"))
					{
						cancel = true;
					}
					else if (key.equals("auth"))
					{
						tag = remoteMessage.getData().get(key);
					}
					else if (key.equals("body"))
					{
						message = remoteMessage.getData().get(key);
					}
					else if (key.equals("title"))
					{
						title = remoteMessage.getData().get(key);
					}
					else if (key.equals("email"))
					{
						email = remoteMessage.getData().get(key);
					}
					else if (key.equals("user"))
					{
						user = remoteMessage.getData().get(key);
					}
					else if (key.equals("hostname"))
					{
						hostnameTitle = remoteMessage.getData().get(key);
					}
					else if (key.equals("machineid"))
					{
						machineID = remoteMessage.getData().get(key);
					}
					else if (key.equals("ip"))
					{
						ip = remoteMessage.getData().get(key);
					}
				}
			}

			String body = "";
			// A cancel message leaves the intent without the map, because no notification will use
			// it.
			if (!cancel)
			{
				intent.putExtra("notification", hashMap);
			}

			if (!showNotification)
			{
				sendBroadcast(intent);
			}
			else
			{
				if (!cancel)
				{
					try
					{
						// The "body" value is treated as the name of a string resource. For
						// example, "message_login" with email "a@b" formats that resource with the
						// email as its only argument. An unknown name makes getIdentifier return
						// 0, getString then throws, the exception is caught, and body stays empty.
						String packageName = getPackageName(),
							resourceName = message;

						int resourceId = getResourceId(resourceName, "string", packageName);
						Resources resource = getResources();

						if (resourceName.equals("message_login") || resourceName.equals("message_recovery"))
						{
							body = resource.getString(resourceId, email);
						}
						else if (resourceName.equals("message_connection") ||
							resourceName.equals("message_connection_email"))
						{
							body = resource.getString(resourceId, email, machineID);
						}
						else if (resourceName.equals("message_connection_user") ||
							resourceName.equals("message_connection_failed"))
						{
							body = resource.getString(resourceId, user, ip);
						}
						else if (resourceName.equals("message_connection_guest_email") ||
							resourceName.equals("message_connection_failed_network"))
						{
							body = resource.getString(resourceId, email, machineID);
						}
						else if (resourceName.equals("message_connection_guest"))
						{
							body = resource.getString(resourceId, ip);
						}
						else if (resourceName.equals("message_machine_pair_request"))
						{
							// Pair and unpair messages show the machine id, or the IP address when
							// the id is empty.
							String info = (!machineID.isEmpty() ? machineID : ip);
							body = resource.getString(resourceId, info);
						}
						else if (resourceName.equals("message_machine_unpair"))
						{
							String info = (!machineID.isEmpty() ? machineID : ip);
							body = resource.getString(resourceId, info);
						}
						else if (resourceName.equals("message_change_password") ||
							resourceName.equals("message_change_email") ||
							resourceName.equals("message_delete_account") ||
							resourceName.equals("message_reset_password"))
						{
							body = resource.getString(resourceId, email);
						}
						else
						{
							body = resource.getString(resourceId);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Falls back to the raw "body" text when resource lookup or formatting
					// produced nothing.
					if (body.isEmpty())
					{
						Log.d(TAG, "FirebaseMessagingService: WARNING! Could not get body from resources strings.");
						body = message;
					}

					createNotification(intent, tag, title, body, hashMap);
				}
				else
				{
					cancelNotification(tag);
				}
			}
		}
		else
		{
			Log.w(TAG, "FirebaseMessagingService: WARNING! Notification payload data empty.");
		}
	}

	/**
	 * Uses the same tag and id 0 as createNotification's notify, so it removes exactly the
	 * notification posted for that "auth" value.
	 */
	private void cancelNotification(String tag)
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(tag, 0);
	}

	private void createNotification(Intent intent, String tag, String title, String body,
									HashMap <String, String> hashMap)
	{
		Bundle bundle = null;
		try
		{
			// Application metadata supplies the icon resource under the "com.google.firebase.icon"
			// key.
			bundle = service.getPackageManager().getApplicationInfo(service.getPackageName(),
				PackageManager.GET_META_DATA).metaData;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Stays 0 when the metadata or the key is missing.
		int notificationIcon = 0;
		if (bundle != null)
		{
			if (bundle.containsKey("com.google.firebase.icon"))
			{
				notificationIcon = bundle.getInt("com.google.firebase.icon");
			}
			else
			{
				Log.d(TAG, "FirebaseMessagingService: WARNING! Missing notification icon.");
			}
		}

		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			flags = PendingIntent.FLAG_IMMUTABLE;
		}

		// The current time, truncated to int, serves as the request code, so successive
		// notifications get separate PendingIntents rather than sharing one. From API 23 the
		// intent is made immutable.
		PendingIntent contentIntent = PendingIntent.getActivity(service, (int)System.currentTimeMillis(), intent, flags);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder notificationBuilder =
			new Notification.Builder(getApplicationContext());
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(body);
		notificationBuilder.setSmallIcon(notificationIcon);
		notificationBuilder.setColor(Color.RED);
		notificationBuilder.setContentIntent(contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From API 26 a notification needs a channel, so the channel is registered on every
			// call under a fixed id that the builder then references.
			NotificationChannel mChannel = new NotificationChannel("com.oblevo.nxplayer.channel01",
				"ObleVo", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(mChannel);
			notificationBuilder.setChannelId("com.oblevo.nxplayer.channel01");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			// Storing the payload map here is what lets getPendingNotifications recover it from
			// the active notifications.
			Bundle extras = new Bundle();
			extras.putSerializable("hashMap", hashMap);
			notificationBuilder.addExtras(extras);
		}

		notificationBuilder.setSound(notificationSound);
		notificationBuilder.setAutoCancel(true);
		// Tag plus id 0 is the identity, so a new message with the same "auth" value replaces the
		// earlier notification.
		notificationManager.notify(tag, 0, notificationBuilder.build());
	}

	/**
	 * Returns copies of the payload maps from this app's active notifications, each marked with
	 * "banner" = "1". Notifications with a missing or empty map are skipped. Reading consumes
	 * them: if any notification was active, all are cancelled afterwards, including ones without a
	 * map. Before API 23 the active list cannot be queried, so the method returns an empty list.
	 */
	public static ArrayList <HashMap <String, String> > getPendingNotifications(Context context)
	{
		ArrayList <HashMap <String, String> > notifications =
			new ArrayList <HashMap <String, String> >();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return notifications;
		}

		NotificationManager notificationManager = (NotificationManager)context.
			getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
		if (statusBarNotifications != null && statusBarNotifications.length > 0)
		{
			for (int i = 0; i < statusBarNotifications.length; i++)
			{
				HashMap <String, String> hashMap = (HashMap <String, String>)statusBarNotifications[i].
					getNotification().extras.getSerializable("hashMap");
				if (hashMap != null)
				{
					HashMap <String, String> notification = new HashMap <String, String>(hashMap);
					if (!notification.isEmpty())
					{
						notification.put("banner", "1");
						notifications.add(notification);
					}
				}
			}
			removeNotifications(context);
		}

		return notifications;
	}

	/**
	 * True for any active notification of this app, even one without a payload map. Before API 23
	 * it returns false.
	 */
	public static boolean pendingNotifications(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return false;
		}
		NotificationManager notificationManager = (NotificationManager)context.
			getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
		return statusBarNotifications.length > 0;
	}

	public static void removeNotifications(Context context)
	{
		NotificationManager notificationManager = (NotificationManager)context.
			getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not only those created by
		// createNotification.
		notificationManager.cancelAll();
	}

	/**
	 * getIdentifier returns 0 when no resource matches. The value -1 appears only if the lookup
	 * itself throws.
	 */
	private int getResourceId(String name, String defType, String defPackage)
	{
		int resourceId = -1;
		try
		{
			resourceId = getResources().getIdentifier(name, defType, defPackage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resourceId;
	}
}
