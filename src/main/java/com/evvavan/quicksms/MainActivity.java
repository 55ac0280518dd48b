/*
 * A settings screen built from the preferences XML. On each create it saves the default messaging
 * app's launcher activity, as package and class, in the "Default" preferences and then starts
 * SmsService.
 */
package com.evvavan.quicksms;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.Telephony;

public class MainActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// records the default messaging app that the popup opens
		String smsPackage = Telephony.Sms.getDefaultSmsPackage(this);
		// Either lookup can yield null: there may be no default SMS app, or that package may have
		// no launcher activity. In both cases the earlier saved component is left unchanged.
		Intent launch = smsPackage == null ? null : getPackageManager().getLaunchIntentForPackage(smsPackage);
		if (launch != null) {
			ComponentName name = launch.getComponent();
			getSharedPreferences("Default", MODE_PRIVATE).edit().putString("package", name.getPackageName())
					.putString("class", name.getClassName()).commit();
		}

		// Calling startService on a running service only delivers another start command, so
		// re-creating this screen never makes a second service.
		startService(new Intent(this, SmsService.class));
	}
}
