package com.welvotra.dairyqueen.mydq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.standin.GatewayStandIn;
import com.dradelio.libdroid.network.Response;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The device's part for tests and the start: starts the backend stand-in, launches activities the
 * way the system does (a back stack, started intents, finish and results), lets the app's own time
 * pass, and reads and touches the screen by the views' tags.
 */
public final class Device {

	/** The password of the accounts that {@link #signIn} creates. */
	public static final String PASSWORD = "Sundae#42";

	private static final long STEP_MS = 50;

	private final List<Entry> stack = new ArrayList<>();
	private final List<Intent> outside = new ArrayList<>();
	/** The last activity opened: its shadow reads the started activities even once the stack is empty. */
	private Activity lastOpened;

	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		boolean resumed;
		boolean stopped;

		Entry(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	public Device() {
		try {
			GatewayStandIn.start();
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in", e);
		}
	}

	/**
	 * Sends one of the stand-in's admin requests (the till's side, the back office) with form
	 * fields given as name, value pairs (or one JSON body, as the store request takes), and returns
	 * its JSON reply.
	 */
	public static String admin(String request, String... fields) {
		return post("/admin/" + request, fields);
	}

	/** Sends form fields (or one JSON body) to this path of the stand-in at once, e.g. a gateway request that the app does not send, and returns its JSON reply. */
	public static String post(String path, String... fields) {
		try {
			StringBuilder form = new StringBuilder(fields.length == 1 ? fields[0] : "");
			for (int i = 0; i + 1 < fields.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
			}
			HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:"
					+ System.getProperty("gateway.port", "8443") + path).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException("request " + path, e);
		}
	}

	/**
	 * Creates an account on the stand-in with {@link #PASSWORD} (more admin fields, e.g. "pin",
	 * "balance", "spoons", as name, value pairs) and signs in through the login screen; returns on
	 * the signed-in home.
	 */
	public Activity signIn(String email, String... accountFields) {
		String[] fields = Arrays.copyOf(new String[] {"email", email, "password", PASSWORD, "firstName", "Ann", "lastName", "Lee"}, 8 + accountFields.length);
		System.arraycopy(accountFields, 0, fields, 8, accountFields.length);
		admin("account", fields);
		launch(LoginActivity.class);
		type("edtEmail", email);
		type("edtPassword", PASSWORD);
		click("btnSignIn");
		return waitFor(DashboardActivity.class);
	}

	/** Sends a request through the app's own facade and waits for its answer, e.g. answer(cb -> SubscriberFacade.hasPin(token, cb)). */
	public <T extends Response> T answer(Consumer<DqOperationCallback<T>> request) {
		AtomicReference<T> answer = new AtomicReference<>();
		request.accept(new DqOperationCallback<T>() {
			@Override
			protected void onResponse(T result) {
				answer.set(result);
			}
		});
		waitFor("the server's answer", () -> answer.get() != null);
		return answer.get();
	}

	public Activity launch(Class<? extends Activity> activity) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	/** Opens the app from its launcher icon. */
	public Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return launch(launcher);
	}

	/** Starts an activity as the system would for this intent, then lets the app settle. */
	public Activity launch(Intent intent) {
		open(intent, -1);
		settle();
		return top();
	}

	/** The activity the user sees. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The intents the app sent to other apps, oldest first. */
	public List<Intent> outsideIntents() {
		return outside;
	}

	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (Entry entry : stack) {
			list.add(entry.controller.get());
		}
		return list;
	}

	/** The device is now at this place: its gps reports a fix there (a second one once the app's fastest interval has passed). */
	public void moveTo(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		settle();
	}

	/** Lets the app run for a while of its own time: its timers fire, its background work lands. */
	public void advance(long millis) {
		for (long t = 0; t < millis; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			sync();
			pause(2);
		}
		settle();
	}

	/**
	 * Finishes every open activity, as when the app's task is removed; at a test's end, so that
	 * none stays registered for the app's events in the next test of the class.
	 */
	public void finishAll() {
		for (Activity activity : activities()) {
			activity.finish();
		}
		settle();
	}

	/** Runs what is due now until nothing changes. */
	public void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!sync()) {
				break;
			}
		}
	}

	/** Waits (the app's time and the wall clock) until the condition holds, up to 20 s. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; screen: " + top() + "\n" + screenText());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			pause(10);
		}
	}

	/** Waits until the activity on top is of this class. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> activity) {
		waitFor(activity.getSimpleName(), () -> activity.isInstance(top()));
		return (T) top();
	}

	public <T extends View> T view(String tag) {
		View view = top().getWindow().getDecorView().findViewWithTag(tag);
		if (view == null) {
			throw new AssertionError("no view tagged " + tag + " on " + top());
		}
		@SuppressWarnings("unchecked")
		T typed = (T) view;
		return typed;
	}

	public void click(String tag) {
		View view = view(tag);
		if (!view.performClick()) {
			throw new AssertionError(tag + " did not take the click");
		}
		settle();
	}

	/**
	 * Taps the visible text (lines joined by spaces, as screenText shows it) as a finger would: its
	 * nearest clickable view, else the list row it sits in (a drawer item, an open popup's option).
	 */
	public void clickText(String text) {
		waitFor("the text " + text, () -> shows(text));
		View view = findText(text);
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.isClickable()) {
				child.performClick();
				break;
			} else if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				break;
			}
		}
		settle();
	}

	/** Whether the screen (or an open popup) shows this text. */
	public boolean shows(String text) {
		return findText(text) != null;
	}

	private View findText(String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return findText(popup != null && popup.isShowing() ? popup.getContentView() : top().getWindow().getDecorView(), text);
	}

	private static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().replace('\n', ' '))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void type(String tag, String text) {
		EditText field = view(tag);
		field.requestFocus();
		field.setText(text);
		settle();
	}

	/** The texts and tagged controls of the dialog on top, as screenText gives them; "" when none shows. */
	public String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		if (dialog != null && dialog.isShowing()) {
			describe(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	public void pressBack() {
		top().onBackPressed();
		settle();
	}

	/** Presses the Home button: the screen on top goes to the background (paused, then stopped). */
	public void home() {
		Entry entry = stack.get(stack.size() - 1);
		if (entry.resumed) {
			entry.controller.pause();
			entry.resumed = false;
		}
		if (!entry.stopped) {
			entry.controller.stop();
			entry.stopped = true;
		}
		settle();
	}

	/** The texts and the tagged controls that the screen shows, one line each. */
	public String screenText() {
		StringBuilder out = new StringBuilder();
		if (top() != null) {
			describe(top().getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/**
	 * Waits for a dialog on top with a control tagged button (e.g. btnOk), presses it and returns
	 * the dialog's message (the text tagged txtMessage).
	 */
	public String closeDialog(String button) {
		waitFor("a dialog with " + button, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(button) != null);
		View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String message = ((TextView) decor.findViewWithTag("txtMessage")).getText().toString();
		decor.findViewWithTag(button).performClick();
		settle();
		return message;
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
			if (!text.isEmpty() || view.getTag() != null) {
				out.append("  ").append(view.getClass().getSimpleName())
						.append(view.getTag() != null ? " " + view.getTag() : "").append(state)
						.append(text.isEmpty() ? "" : ": " + text.replace('\n', ' ')).append('\n');
			}
		} else if (view.isClickable() && view.getTag() instanceof String) {
			out.append("  ").append(view.getClass().getSimpleName()).append(' ').append(view.getTag()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}

	/** Applies started activities and finished ones to the back stack; true when something changed. */
	private boolean sync() {
		boolean changed = false;
		ShadowActivity.IntentForResult started;
		// Robolectric records every started activity in one list; any activity's shadow reads it.
		while (lastOpened != null && (started = shadowOf(lastOpened).getNextStartedActivityForResult()) != null) {
			open(started.intent, started.requestCode);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
				close(i);
				changed = true;
			}
		}
		return changed;
	}

	private void open(Intent intent, int requestCode) {
		Class<? extends Activity> type = activityClass(intent);
		if (type == null) {
			outside.add(intent); // for an outside app (browser, mail, store): this device has none
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (type.isInstance(stack.get(i).controller.get())) {
					for (int j = stack.size() - 1; j >= i; j--) {
						stack.get(j).controller.get().finish();
					}
					break;
				}
			}
		}
		Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (previous != null && previous.resumed) {
			previous.controller.pause();
			previous.resumed = false;
		}
		Entry entry = new Entry(Robolectric.buildActivity(type, intent), requestCode);
		stack.add(entry);
		lastOpened = entry.controller.get();
		entry.controller.setup();
		entry.resumed = true;
		if (previous != null && !previous.stopped && !previous.controller.get().isFinishing()) {
			previous.controller.stop();
			previous.stopped = true;
		}
	}

	private static Class<? extends Activity> activityClass(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void close(int index) {
		Entry entry = stack.remove(index);
		Activity finished = entry.controller.get();
		if (entry.resumed) {
			entry.controller.pause();
		}
		if (index == stack.size() && !stack.isEmpty()) {
			Entry below = stack.get(stack.size() - 1);
			if (below.stopped) {
				below.controller.restart();
				below.stopped = false;
			}
			if (entry.requestCode >= 0) {
				shadowOf(below.controller.get()).callOnActivityResult(entry.requestCode,
						shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			}
			if (!below.controller.get().isFinishing()) {
				below.controller.resume();
				below.resumed = true;
			}
		}
		if (!entry.stopped) {
			entry.controller.stop();
		}
		entry.controller.destroy();
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
