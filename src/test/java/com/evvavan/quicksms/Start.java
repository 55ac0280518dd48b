/*
 * Command-line driver plus helpers shared with QuickSmsTest. deliver turns plain text into 3GPP
 * PDUs and broadcasts them the way the telephony stack does, and popup returns the overlay window.
 * deliver always idles the main looper afterwards, so callers can assert straight away.
 */
package com.evvavan.quicksms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts QuickSMS in its host, Robolectric: launches MainActivity, creates the service that it asks to start, hands
 * it one incoming SMS when -Dfrom and -Dbody are given, and prints what is on screen. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// After create, one start command with flags 0 and start id 1 mimics the real start the
		// activity requested.
		Robolectric.buildService(SmsService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		if (System.getProperty("from") != null) {
			// Without -Dbody, the message text is empty.
			deliver(activity, System.getProperty("from"), System.getProperty("body", ""));
		}
		System.out.println("Settings: " + activity.getTitle() + ", duration " + activity.getPreferenceManager()
				.getSharedPreferences().getString("duration", "5") + " s");
		ViewGroup popup = popup(activity);
		boolean showing = popup.getChildAt(0).getVisibility() == View.VISIBLE;
		System.out.println("Popup window: " + (showing ? "showing" : "hidden"));
		if (showing) {
			System.out.println(((TextView) popup.findViewById(2)).getText() + ": " + ((TextView) popup.findViewById(3)).getText());
		}
	}

	/** Hands in one SMS as the phone does, a part of it for each body. */
	static void deliver(Context context, String from, String... bodies) {
		// One PDU per body, so several bodies arrive as a multipart message.
		byte[][] pdus = new byte[bodies.length][];
		for (int i = 0; i < bodies.length; i++) {
			byte[] tpdu = SmsMessage.getSmsPdu(SubscriptionManager.getDefaultSmsSubscriptionId(), SmsManager.STATUS_ON_ICC_UNREAD,
					null, from, bodies[i], System.currentTimeMillis()).encodedMessage;
			// no service centre address: its length octet is 0
			pdus[i] = new byte[tpdu.length + 1];
			System.arraycopy(tpdu, 0, pdus[i], 1, tpdu.length);
		}
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", pdus);
		// getMessagesFromIntent parses the PDUs according to this format.
		sms.putExtra("format", SmsMessage.FORMAT_3GPP);
		context.sendBroadcast(sms);
		// Idling runs the receivers so the popup is updated on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The overlay that SmsService laid over the screen. */
	static ViewGroup popup(Context context) {
		ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		// The most recently added window is taken as the overlay, so no other window may be added
		// after SmsService's.
		return (ViewGroup) windows.getViews().get(windows.getViews().size() - 1);
	}
}
