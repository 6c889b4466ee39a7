/*
 * Drives FCMService directly, against an ActivityMain that AppRun has opened to the map. One test
 * checks the push token that the app keeps under "fcm_token" in the "setting" prefs. The same test
 * checks that a message arriving while the app is in front gives both a notification and a dialog.
 * The other test stops the activity first, then sends messages in the background and follows the
 * notification's content intent back into the activity. Notifications are read from Robolectric's
 * shadow NotificationManager, and awaitNotification polls for them.
 */
package jp.co.quabelix.pina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The push token is kept; a push message becomes a notification (and a dialog while the app is open); opening it opens the app and clears it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private ActivityController<ActivityMain> controller;
	/**
	 * JUnit makes a new instance for each test, so each test gets its own service, already through
	 * onCreate.
	 */
	private final FCMService service = Robolectric.buildService(FCMService.class).create().get();

	@After
	public void close() {
		// controller is still null if openMap failed before assigning it.
		if (controller != null) AppRun.close(controller, 0);
	}

	@Test
	public void tokenIsKeptAndAMessageWhileOpenNotifiesWithADialog() throws Exception {
		ActivityMain activity = openMap();
		String token = AppRun.prefs("firebase_stand_in").getString("token", null);
		assertNotNull(token);
		// During launch the app must copy the token from "firebase_stand_in" into the "setting"
		// prefs.
		assertEquals(token, AppRun.prefs("setting").getString("fcm_token", null));
		service.onNewToken("renewed-token");
		assertEquals("renewed-token", AppRun.prefs("setting").getString("fcm_token", null));

		// A notification payload that has both a title and a body.
		service.onMessageReceived(new RemoteMessage.Builder("to").setNotification("バス接近", "まもなく図書館前に到着します").build());
		Notification notification = awaitNotification();
		assertEquals("バス接近", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("まもなく図書館前に到着します", notification.extras.getString(Notification.EXTRA_TEXT));
		// Lets the main looper run, so the dialog the service asks for is shown before it is read.
		AppRun.idleFor(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.dialog_msg_notify_soon_arrive), ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
	}

	@Test
	public void messageInTheBackgroundNotifiesAndOpeningItOpensTheAppAndClearsIt() throws Exception {
		ActivityMain activity = openMap();
		// Puts the activity in the background, where a message must not open a dialog.
		controller.pause().stop();
		// Kept so the identity check below can prove that no newer dialog appeared.
		Dialog before = ShadowDialog.getLatestDialog();

		// A message without both title and body posts nothing.
		service.onMessageReceived(new RemoteMessage.Builder("to").addData("title", "お知らせ").build());
		service.onMessageReceived(new RemoteMessage.Builder("to").setNotification("お知らせ", null).build());
		// The posting thread runs on its own, so the test waits before checking that neither
		// message posted anything.
		Thread.sleep(300);
		assertEquals(0, notifications().size());

		// A data-only payload with both keys also notifies, just as the notification payload above
		// does.
		service.onMessageReceived(new RemoteMessage.Builder("to").addData("title", "運行情報").addData("body", "Line 1 は平常どおり運行しています").build());
		Notification notification = awaitNotification();
		assertEquals("運行情報", notification.extras.getString(Notification.EXTRA_TITLE));
		AppRun.idleFor(300);
		assertTrue(ShadowDialog.getLatestDialog() == before);   // no dialog while the app is not shown

		// Reads the Intent wrapped inside the notification's PendingIntent.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityMain.class.getName(), opened.getComponent().getClassName());
		// Delivers the intent to the running activity and brings it back to the front; that path
		// must cancel the posted notification.
		controller.newIntent(opened).restart().resume();
		AppRun.idleFor(300);
		assertTrue(ActivityMain.isActiveApp());
		assertFalse(activity.isFinishing());
		assertEquals(0, notifications().size());
	}

	/** Past the first run to the map. */
	private ActivityMain openMap() throws Exception {
		controller = AppRun.openMap(AppRun.launcherIntent(), 800);
		return controller.get();
	}

	private static java.util.List<Notification> notifications() {
		ShadowNotificationManager manager = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		return manager.getAllNotifications();
	}

	/** The notification thread posts on its own: wait for it. */
	private static Notification awaitNotification() throws InterruptedException {
		// Polls at most 40 × 50 ms = 2 s and stops as soon as any notification exists; the assert
		// then requires exactly one.
		for (int i = 0; i < 40 && notifications().isEmpty(); i++) Thread.sleep(50);
		assertEquals(1, notifications().size());
		return notifications().get(0);
	}
}
