/*
 * Turns the system's incoming-SMS broadcast into an "SMS_RECEIVED_ACTION" broadcast inside the
 * app. That broadcast carries the whole text, the sender's number and a display name. Parts are
 * joined in arrival order, the name comes from a contacts lookup, and only receivers holding the
 * POPUP permission get the result.
 */
package com.evvavan.quicksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		String body = "";
		// A long SMS arrives as several parts, and appending them in order rebuilds the text:
		// parts "Hello " and "there" give "Hello there".
		for (SmsMessage message : messages) {
			body += message.getMessageBody();
		}
		String number = messages[0].getOriginatingAddress();
		String contact = number;

		// The number is URL-encoded into the path, so "+15550002" becomes "%2B15550002". A null
		// cursor or an empty result leaves contact as the raw number.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri, new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contact = cursor.getString(0);
			}
			cursor.close();
		}

		Intent popup = new Intent("SMS_RECEIVED_ACTION");
		popup.putExtra("body", body);
		popup.putExtra("contact", contact);
		popup.putExtra("number", number);
		// Receivers without this permission get nothing, so other apps cannot read the relayed
		// message.
		context.sendBroadcast(popup, Manifest.permission.POPUP);
	}
}
