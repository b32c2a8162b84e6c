package com.oblevo.nxplayer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ObleVoFirebaseMessagingServiceTest
{
	private static final String PACKAGE = "com.oblevo.nxplayer";

	private Application app;
	private ObleVoFirebaseMessagingService service;
	private ShadowNotificationManager tray;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		ObleVoFirebaseMessagingService.firebaseMessagingServiceToken = "";
		ShadowLog.clear();
		// The service that the manifest registers for Firebase's messaging event.
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(PACKAGE);
		ResolveInfo info = app.getPackageManager().resolveService(event, 0);
		service = (ObleVoFirebaseMessagingService)Robolectric.buildService(
			Class.forName(info.serviceInfo.name).asSubclass(ObleVoFirebaseMessagingService.class), event)
			.create().get();
		tray = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
		appInFront(false);
	}

	private void appInFront(boolean inFront)
	{
		ActivityController<QtActivity> activity = Robolectric.buildActivity(QtActivity.class).setup();
		if (!inFront)
		{
			activity.pause();
		}
	}

	private static RemoteMessage message(String... keysAndValues)
	{
		RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			builder.addData(keysAndValues[i], keysAndValues[i + 1]);
		}
		return builder.build();
	}

	private List<Intent> broadcasts(String action)
	{
		return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction()))
			.collect(Collectors.toList());
	}

	private String string(String name, Object... args)
	{
		return app.getString(app.getResources().getIdentifier(name, "string", PACKAGE), args);
	}

	private String postedText(String body, String... data)
	{
		service.onMessageReceived(message(Stream.concat(Stream.of("auth", "auth1", "body", body), Arrays.stream(data))
			.toArray(String[]::new)));
		return tray.getNotification("auth1", 0).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void newTokenIsCachedAndBroadcastUnlessEmpty()
	{
		service.onNewToken("token-1");
		assertEquals("token-1", ObleVoFirebaseMessagingService.firebaseMessagingServiceToken);
		List<Intent> sent = broadcasts(ObleVoFirebaseMessagingService.INTENT_NOTIFICATIONS_TOKEN);
		assertEquals(1, sent.size());
		assertEquals(PACKAGE, sent.get(0).getPackage());
		assertEquals("token-1", sent.get(0).getStringExtra("token"));

		service.onNewToken("");
		assertEquals("", ObleVoFirebaseMessagingService.firebaseMessagingServiceToken);
		assertEquals(1, broadcasts(ObleVoFirebaseMessagingService.INTENT_NOTIFICATIONS_TOKEN).size());
	}

	@Test
	public void instanceTokenIsTheCachedOneElseAFetchThatFailsHereIsLogged() throws Exception
	{
		ObleVoFirebaseMessagingService.firebaseMessagingServiceToken = "cached";
		assertEquals("cached", ObleVoFirebaseMessagingService.notificationsInstanceToken(app));

		ObleVoFirebaseMessagingService.firebaseMessagingServiceToken = "";
		// As a deployer's google-services config would; there is no Play services here, so the fetch fails.
		FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
			.setApplicationId("1:1234567890:android:0123456789abcdef")
			.setApiKey("AIzaSyA00000000000000000000000000000000")
			.setProjectId("oblevo-test")
			.build());
		assertEquals("", ObleVoFirebaseMessagingService.notificationsInstanceToken(app));

		boolean logged = false;
		for (int i = 0; i < 600 && !logged; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Qt"))
			{
				logged |= item.msg.contains("Fetching token failed") && item.throwable != null;
			}
			Thread.sleep(50);
		}
		assertTrue(logged);
		assertTrue(broadcasts(ObleVoFirebaseMessagingService.INTENT_NOTIFICATIONS_TOKEN).isEmpty());
	}

	@Test
	public void dataMessageInFrontIsBroadcastAndNotPosted()
	{
		appInFront(true);
		RemoteMessage message = message("auth", "auth1", "body", "message_login", "email", "a@b.c");
		service.onMessageReceived(message);

		List<Intent> sent = broadcasts(ObleVoFirebaseMessagingService.INTENT_NOTIFICATIONS);
		assertEquals(1, sent.size());
		assertEquals(PACKAGE, sent.get(0).getPackage());
		assertEquals(message.getData(), sent.get(0).getSerializableExtra("notification"));
		assertEquals(0, tray.size());
	}

	@Test
	public void dataMessageBehindIsPostedAsNotification()
	{
		service.onMessageReceived(message("auth", "auth1", "title", "Sign-in", "body", "message_connection_user",
			"user", "alice", "ip", "10.1.2.3"));

		Notification notification = tray.getNotification("auth1", 0);
		assertNotNull(notification);
		assertEquals("Sign-in", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(string("message_connection_user", "alice", "10.1.2.3"),
			notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", PACKAGE),
			notification.getSmallIcon().getResId());
		assertEquals("com.oblevo.nxplayer.channel01", notification.getChannelId());
		HashMap<?, ?> hashMap = (HashMap<?, ?>)notification.extras.getSerializable("hashMap");
		assertEquals("alice", hashMap.get("user"));

		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(QtActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(hashMap, opens.getSerializableExtra("notification"));
		assertTrue(broadcasts(ObleVoFirebaseMessagingService.INTENT_NOTIFICATIONS).isEmpty());
	}

	@Test
	public void cancelMessageRemovesThatNotificationAndPostsNothing()
	{
		service.onMessageReceived(message("auth", "auth1", "body", "message_login", "email", "a@b.c"));
		service.onMessageReceived(message("auth", "auth2", "body", "message_login", "email", "a@b.c"));
		service.onMessageReceived(message("auth", "auth1", "type", "cancel"));

		assertNull(tray.getNotification("auth1", 0));
		assertNotNull(tray.getNotification("auth2", 0));
		assertEquals(1, tray.size());
	}

	@Test
	public void messageWithoutDataIsLoggedAndDropped()
	{
		service.onMessageReceived(message());

		assertTrue(ShadowLog.getLogsForTag("Qt").stream()
			.anyMatch(item -> item.msg.contains("payload data empty")));
		assertEquals(0, tray.size());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void pendingNotificationsAreReadBackMarkedAsBannerAndCleared()
	{
		service.onMessageReceived(message("auth", "auth1", "body", "message_login", "email", "a@b.c"));

		ArrayList<HashMap<String, String>> pending = ObleVoFirebaseMessagingService.getPendingNotifications(app);
		assertEquals(1, pending.size());
		assertEquals("auth1", pending.get(0).get("auth"));
		assertEquals("a@b.c", pending.get(0).get("email"));
		assertEquals("1", pending.get(0).get("banner"));
		assertEquals(0, tray.size());
	}

	@Test
	public void pendingWhileAnyNotificationIsInTheTray()
	{
		assertFalse(ObleVoFirebaseMessagingService.pendingNotifications(app));
		service.onMessageReceived(message("auth", "auth1", "body", "message_login", "email", "a@b.c"));
		assertTrue(ObleVoFirebaseMessagingService.pendingNotifications(app));
	}

	@Test
	public void removeNotificationsClearsTheTray()
	{
		service.onMessageReceived(message("auth", "auth1", "body", "message_login", "email", "a@b.c"));
		service.onMessageReceived(message("auth", "auth2", "body", "message_login", "email", "a@b.c"));
		ObleVoFirebaseMessagingService.removeNotifications(app);
		assertEquals(0, tray.size());
	}

	@Test
	public void eachMessageNameIsFormattedWithTheArgumentsItsBranchPasses()
	{
		String[] data = {"email", "a@b.c", "machineid", "machine-7", "user", "alice", "ip", "10.1.2.3"};
		// Each name, then the data keys whose values its string formats, in order.
		String[] names = {"message_login email", "message_recovery email", "message_connection email machineid",
			"message_connection_email email machineid", "message_connection_user user ip",
			"message_connection_failed user ip", "message_connection_guest_email email machineid",
			"message_connection_failed_network email machineid", "message_connection_guest ip",
			"message_machine_pair_request machineid", "message_machine_unpair machineid",
			"message_change_password email", "message_change_email email", "message_delete_account email",
			"message_reset_password email"};
		for (String line : names)
		{
			String[] words = line.split(" ");
			Object[] args = new Object[words.length - 1];
			for (int i = 1; i < words.length; i++)
			{
				args[i - 1] = data[Arrays.asList(data).indexOf(words[i]) + 1];
			}
			String text = postedText(words[0], data);
			assertEquals(words[0], string(words[0], args), text);
			for (Object arg : args)
			{
				assertTrue(words[0], text.contains((String)arg));
			}
		}

		// Pair request and unpair fall back on the IP when no "machineid" came.
		for (String name : new String[] {"message_machine_pair_request", "message_machine_unpair"})
		{
			assertEquals(string(name, "10.1.2.3"), postedText(name, "ip", "10.1.2.3"));
		}
	}

	@Test
	public void bodyWithNoSuchStringIsShownRaw()
	{
		assertEquals("Plain text from the server", postedText("Plain text from the server"));
	}
}
