/*
 * Tests push handling end to end. After sign-in, the app registers with Koupon and the server
 * stores the device token. Pushes from two sender ids are delivered by broadcasting the receive
 * intent and then running GcmMessageHandler on the service intent the receiver started.
 * Notifications are found by their text and opened by launching their content intent. Each kind
 * should open its own screen: the message center, KMPushActivity with its dialog, or
 * PaymentActivity for the store transaction service's notification.
 */
package com.welvotra.dairyqueen.mydq.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.kouponmedia.kouponsdk.Koupon;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.KMPushActivity;
import com.welvotra.dairyqueen.mydq.activities.MessageCenterActivity;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.dialog.KMPushDialog;
import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor;
import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor.Mode;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.PreferencesFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.PushNotificationFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageHandlerTest {

	private final Device device = new Device();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of this manager lists every posted notification; tap() searches that list.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void registersAfterSignInAndEachNotificationOpensItsScreen() {
		device.signIn("push@mail.example");
		// Koupon.consumerId gets set once the registration with Koupon has gone through.
		device.waitFor("the push registration sent to Koupon", () -> Koupon.consumerId != null);
		String registrationId = PushNotificationFacade.getRegistrationId(app);
		// The token reaches the server asynchronously, so the test polls; each poll makes its own
		// preferences request.
		device.waitFor("the device token at the server", () -> registrationId.equals(serverDeviceToken()));

		// The "from" extra selects the handling. The messaging project id means an inbox message
		// in "message". The km project id means a Koupon offer with "text" and a link in "sl".
		String inboxSender = app.getString(R.string.messaging_v2_gcm_project_id);
		deliver("from", inboxSender, "message", "A sundae is waiting");
		// Checked straight after delivery, while a screen is still in front.
		assertTrue("no inbox notification while the app is in front", shadowOf(notifications).getAllNotifications().isEmpty());
		device.home();
		// Gives the monitor time to register the background mode before the second delivery.
		device.advance(500);
		assertEquals(Mode.BACKGROUND, ActiveActivityMonitor.getApplicationMode());
		deliver("from", inboxSender, "message", "A sundae is waiting");
		tap("A sundae is waiting");
		assertTrue(device.top() instanceof MessageCenterActivity);

		deliver("from", app.getString(R.string.km_gcm_project_id), "text", "Half price cones", "sl", "https://offers.example/cones");
		tap("Half price cones");
		assertTrue(device.top() instanceof KMPushActivity);
		// The push's "sl" extra is passed through to the opened activity's intent.
		assertEquals("https://offers.example/cones", device.top().getIntent().getStringExtra("sl"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof KMPushDialog && dialog.isShowing());
		// Both a received and a viewed event are recorded for the Koupon push. The names are
		// matched as quoted JSON strings so that longer names don't match.
		device.waitFor("the Koupon push's analytics", () -> Device.admin("analytics").contains("\"Message received\"")
				&& Device.admin("analytics").contains("\"Message viewed\""));

		// What the store transaction service posts for a payment that turns pending while no screen takes it.
		ServicesHolder.getStoreTransactionService().createNotification();
		// The payment notification's text is the payment drawer message string.
		tap(app.getString(R.string.payment_transactionDrawerMessage));
		assertTrue(device.top() instanceof PaymentActivity);
	}

	/** A push as the device gets it: the broadcast, then the service the receiver started. */
	private void deliver(String... extras) {
		// The category is the app's package, as for a push addressed to this app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come as alternating key and value, so the argument count must be even or extras[i
		// + 1] is out of bounds.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(push);
		// Lets the receiver run and start its service before the started intent is read.
		device.settle();
		// Robolectric records started services without running them. The test takes the receiver's
		// intent from the shadow's queue and runs the handler itself.
		Robolectric.buildIntentService(GcmMessageHandler.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// Lets the notification or screen posted by the handler come through.
		device.settle();
	}

	/** Opens the notification that shows this text. */
	private void tap(String text) {
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (text.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
				// The first notification with matching text wins. Its pending intent's saved
				// intent is launched directly.
				device.launch(shadowOf(notification.contentIntent).getSavedIntent());
				return;
			}
		}
		throw new AssertionError("no notification: " + text);
	}

	private String serverDeviceToken() {
		// The answer arrives through the callback, so an AtomicReference carries it to the polling
		// predicate.
		AtomicReference<PreferencesResponse> answer = new AtomicReference<>();
		PreferencesFacade.get(UserSettings.getToken(), new DqOperationCallback<PreferencesResponse>() {
			@Override
			protected void onResponse(PreferencesResponse response) {
				answer.set(response);
			}
		});
		device.waitFor("the preferences", () -> answer.get() != null);
		return answer.get().getData().getDeviceNotificationToken();
	}
}
