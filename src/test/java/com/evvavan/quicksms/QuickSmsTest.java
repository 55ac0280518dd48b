/*
 * Robolectric tests of the whole flow. MainActivity starts SmsService, whose overlay is found with
 * Start.popup, and Start.deliver feeds in real SMS PDUs. Each test must call launch first, because
 * activity and popup are only set there. The overlay's views are reached by id: 1 opens the
 * messaging app, 2 is the sender, 3 the text, 4 the reply field and 10 the send button.
 */
package com.evvavan.quicksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickSmsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private ViewGroup popup;

	/**
	 * Checks that the service the activity asked for is SmsService, then creates it from that same
	 * intent so its overlay exists before popup reads the last window.
	 */
	private void launch() {
		activity = Robolectric.setupActivity(MainActivity.class);
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(SmsService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(SmsService.class, started).create();
		popup = Start.popup(app);
	}

	private View view(int id) {
		return popup.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * The overlay window stays attached while hidden, so the visibility of its first child tells
	 * shown from hidden.
	 */
	private boolean shown() {
		return popup.getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/**
	 * x is fixed at 10 and y picks the spot: 5 lands on the popup, while 400 lands below it once
	 * it is opened. Idling runs whatever the touch posted.
	 */
	private void touch(int action, float y) {
		popup.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(float y) {
		touch(MotionEvent.ACTION_DOWN, y);
		touch(MotionEvent.ACTION_UP, y);
	}

	/**
	 * Whatever the argument, the looper clock advances exactly one second, and only the sleep uses
	 * real time. So waitSeconds(0) runs the tasks due within the next second.
	 */
	private void waitSeconds(double seconds) throws InterruptedException {
		Thread.sleep((long) (seconds * 1000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Null until the app sends a text; afterwards it holds only the most recent one.
	 */
	private ShadowSmsManager.TextSmsParams sent() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void launchingStartsServiceWithHiddenOverlay() {
		launch();
		assertTrue(popup.isAttachedToWindow());
		assertEquals(View.GONE, popup.getChildAt(0).getVisibility());
	}

	@Test
	public void popupShowsSenderAndTextOnOneLine() throws Exception {
		launch();
		Start.deliver(app, "+15550001", "Hello ", "there");
		assertTrue(shown());
		// With no contact cursor registered for this number, the sender line shows the number
		// itself.
		assertEquals("+15550001", text(2));
		assertEquals("Hello there", text(3));
		// A collapsed popup keeps the text to one line.
		assertEquals(1, ((TextView) view(3)).getMaxLines());

		RoboCursor ann = new RoboCursor();
		ann.setColumnNames(List.of(PhoneLookup.DISPLAY_NAME));
		ann.setResults(new Object[][] {{"Ann"}});
		// The cursor is keyed by the encoded URI the receiver builds, with '+' as %2B.
		shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "%2B15550002"), ann);
		// An empty cursor fails moveToFirst, so the number is shown instead of a name.
		shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "%2B15550003"), new RoboCursor());
		Start.deliver(app, "+15550002", "Hi");
		assertEquals("Ann", text(2));
		Start.deliver(app, "+15550003", "Hi");
		assertEquals("+15550003", text(2));

		// another app can neither show a popup of its own nor read the messages
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "org.example.other";
		shadowOf(app.getPackageManager()).installPackage(otherApp);
		Context other = app.createPackageContext(otherApp.packageName, 0);
		// This broadcast comes from another package. The popup must keep showing the last real
		// message.
		other.sendBroadcast(new Intent("SMS_RECEIVED_ACTION").putExtra("body", "Spoof").putExtra("number", "+1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hi", text(3));
		List<Intent> overheard = new ArrayList<>();
		other.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				overheard.add(intent);
			}
		}, new IntentFilter("SMS_RECEIVED_ACTION"));
		// A real delivery while the other package listens; it must hear nothing.
		Start.deliver(app, "+15550003", "Hi");
		assertEquals(0, overheard.size());
	}

	@Test
	public void popupHidesAfterDurationUnlessTouched() throws Exception {
		// Duration is stored as a string of seconds. It is set before launch so the service starts
		// with it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("duration", "1").commit();
		launch();
		Start.deliver(app, "+15550001", "Hi");
		waitSeconds(1.5);
		assertTrue(!shown());
		Start.deliver(app, "+15550001", "Hi");
		// A press held on the popup, with no release, keeps it showing past the one-second
		// duration.
		touch(MotionEvent.ACTION_DOWN, 5);
		waitSeconds(1.5);
		assertTrue(shown());
	}

	@Test
	public void tapOpensReplyAndSendWorks() throws Exception {
		launch();
		Start.deliver(app, "+15550001", "Hello there, this is long");
		tap(5);
		// An opened popup fills the screen height and lets the text run to 10 lines.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, popup.getLayoutParams().height);
		assertEquals(10, ((TextView) view(3)).getMaxLines());
		assertTrue(view(4).isShown() && view(10).isShown());

		// An empty reply only shows a toast and sends nothing.
		view(10).performClick();
		assertEquals(app.getString(R.string.empty), ShadowToast.getTextOfLatestToast());
		assertNull(sent());

		// This is 164 characters, and the last text sent is exactly "tail", so the reply goes out
		// split after 160 characters.
		String reply = "x".repeat(160) + "tail";
		((TextView) view(4)).setText(reply);
		view(10).performClick();
		waitSeconds(0);
		assertEquals("+15550001", sent().getDestinationAddress());
		assertEquals("tail", sent().getText());
		assertTrue(!shown());
		// Sending marks the incoming message read with one inbox update. Its selection arguments
		// are the number, the full body and 0.
		ShadowContentResolver.UpdateStatement read = shadowOf(app.getContentResolver()).getUpdateStatements().get(0);
		assertEquals("content://sms/inbox", read.getUri().toString());
		assertEquals("[+15550001, Hello there, this is long, 0]", Arrays.toString(read.getSelectionArgs()));

		// Fires the sent PendingIntent with an error code, as the radio would. Each failure code
		// maps to its own toast text.
		sent().getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No Service", ShadowToast.getTextOfLatestToast());
		Start.deliver(app, "+15550001", "Hi");
		tap(5);
		((TextView) view(4)).setText("ok");
		view(10).performClick();
		int toasts = ShadowToast.shownToastCount();
		sent().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Message Failed", ShadowToast.getTextOfLatestToast());
		// Exactly one new toast appears for this failure, even though an earlier send also had a
		// sent intent.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void tapBelowOpenedPopupHidesItAndMarksRead() throws Exception {
		launch();
		Start.deliver(app, "+15550001", "Hi");
		tap(5);
		// Tapping below the opened popup closes it. That must also mark the message read, with one
		// update.
		tap(400);
		waitSeconds(0);
		assertTrue(!shown());
		assertEquals(1, shadowOf(app.getContentResolver()).getUpdateStatements().size());
	}

	@Test
	public void durationChosenInSettingsIsHowLongPopupStays() throws Exception {
		launch();
		// Item 0 of the settings list opens the duration chooser. Picking its first entry must
		// hide the popup within the 1.5 s wait.
		activity.getListView().performItemClick(null, 0, 0);
		waitSeconds(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		waitSeconds(0);
		Start.deliver(app, "+15550001", "Hi");
		waitSeconds(1.5);
		assertTrue(!shown());
	}

	@Test
	public void longPressAndIconOpenMessagingApp() throws Exception {
		// A launcher activity is registered and made the default SMS app before launch, because
		// MainActivity saves that component in onCreate.
		ComponentName messaging = new ComponentName("org.example.messaging", "org.example.messaging.Inbox");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(messaging);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(messaging, launcher);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(messaging.getPackageName());
		launch();

		Start.deliver(app, "+15550001", "Hi");
		// Only ACTION_DOWN is sent. The one-second clock advance in waitSeconds passes the
		// long-press timeout.
		touch(MotionEvent.ACTION_DOWN, 5);
		waitSeconds(0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(messaging, opened.getComponent());
		// NEW_TASK is required when an activity is started from a context that is not an activity.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(!shown());

		// Releases the press before the next delivery so the new popup starts untouched.
		touch(MotionEvent.ACTION_UP, 5);
		Start.deliver(app, "+15550001", "Hi");
		view(1).performClick();
		waitSeconds(0);
		assertEquals(messaging, shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(!shown());
	}
}
