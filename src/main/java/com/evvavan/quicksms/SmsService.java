/*
 * Shows a floating overlay at the top of the screen when a broadcast with action
 * "SMS_RECEIVED_ACTION" arrives, filled from its body, contact and number extras, and slides it
 * away after a delay read from preferences unless the user touches it. onCreate builds the whole
 * view tree in code and adds it to the WindowManager once for the life of the service. The
 * receiver fills that tree and starts a timer thread; a touch wakes the thread early so it skips
 * the hide. The first tap calls respondView, which expands the window into a reply form whose
 * button runs sendMessage and markSmsAsRead. The slideup animation's end listener puts touched,
 * semaphore, the window params and the reply views back to the compact state, so every later
 * message starts from the same layout.
 */
package com.evvavan.quicksms;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SmsService extends Service implements OnGestureListener {

	private LinearLayout realRoot, root;
	private RelativeLayout smsLayout, sendSection;
	private TextView smsText, contact;
	private ImageView icon;
	private Button send;
	private WindowManager windowManager;
	/**
	 * wait is the hide delay in milliseconds. semaphore counts taps since the popup last closed,
	 * so that only the first tap expands it. height and width are the display size in pixels, read
	 * once in onCreate and used for all sizes and margins.
	 */
	private int height, width, wait, semaphore = 0;
	private LayoutParams params;
	private EditText textField;
	private Animation slidedown, slideup;
	private GestureDetector gestureDetector;
	/**
	 * Set by onDown, read by the timer thread to skip the hide, and cleared when slideup ends.
	 */
	private boolean touched = false;
	private String number;
	private IntentFilter intentFilter;
	private Thread waitThread;
	private Handler handler;

	/**
	 * Registered in onCreate with a permission, so only senders holding that permission can reach
	 * it. It runs on the main thread, so it may touch the views directly.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			SmsService.this.smsText.setText(intent.getExtras().getString("body"));
			SmsService.this.contact.setText(intent.getExtras().getString("contact"));
			SmsService.this.number = intent.getExtras().getString("number");

			SmsService.this.root.startAnimation(SmsService.this.slidedown);
			SmsService.this.root.setVisibility(View.VISIBLE);
			// Hides the reply section so that each new message first shows in the compact form.
			SmsService.this.sendSection.setVisibility(View.GONE);

			SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The preference holds whole seconds as a string, so "5" becomes 5000 ms. A value that
			// is not a number throws NumberFormatException here.
			wait = Integer.parseInt(getPrefs.getString("duration", "5")) * 1000;

			// Interrupting the previous timer makes its wait throw InterruptedException, which is
			// swallowed, so an older timer cannot slide away a newer message early.
			if (waitThread != null) {
				waitThread.interrupt();
			}
			// hides the popup after the configured delay unless it was touched
			waitThread = new Thread() {
				public void run() {
					try {
						synchronized (this) {
							// The lock is the thread object itself, the same monitor onDown
							// notifies. The wait ends either after the delay or as soon as onDown
							// calls notifyAll.
							wait(wait);
							if (!touched) {
								// This is the class's own helper, which posts to the Handler
								// created on the main thread, because views may only be changed
								// there.
								runOnUiThread(new Runnable() {
									public void run() {
										root.startAnimation(slideup);
									}
								});
							}
						}
					} catch (InterruptedException e) {
					}
				}
			};
			waitThread.start();
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients must start the service instead.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	/**
	 * Registers a one-shot receiver for the sent-status broadcast before sending; the receiver
	 * unregisters itself on its first delivery. Only generic failure and no-service results show a
	 * toast; every other result code is ignored.
	 */
	protected void sendMessage(String address, String message) {
		String sent = "Message Sent";
		// Request code 0 and flags 0 mean repeated calls get the same PendingIntent for this
		// action.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(sent), 0);
		registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				unregisterReceiver(this);
				switch (getResultCode()) {
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getApplicationContext(), "Message Failed", Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getApplicationContext(), "No Service", Toast.LENGTH_SHORT).show();
					break;
				}

			}
		}, new IntentFilter(sent));

		SmsManager smsMan = SmsManager.getDefault();
		// Worked example with the 160 limit: for a 350-character message, i=1 sends 0..160, i=2
		// sends 160..320, and at i=3 right is 480, which is at least 350, so substring(320) goes
		// out as the last part with sentPI. A 320-character message ends at i=2, because right
		// equals the length.
		if (message.length() > SmsMessage.MAX_USER_DATA_SEPTETS) {
			// split into 160 character parts; only the last part reports its send status
			int i = 1;
			String temp = "";
			int right;
			int left;
			boolean last = false;

			do {
				right = SmsMessage.MAX_USER_DATA_SEPTETS * i;
				left = (SmsMessage.MAX_USER_DATA_SEPTETS * i) - SmsMessage.MAX_USER_DATA_SEPTETS;

				if (right >= message.length()) {
					temp = message.substring(left);
					last = true;
				} else {
					temp = message.substring(left, right);
				}

				if (last) {
					smsMan.sendTextMessage(address, null, temp, sentPI, null);
					break;
				}
				smsMan.sendTextMessage(address, null, temp, null, null);
				i++;
			} while (true);

		} else {
			// Messages of up to 160 characters go out in one part and report their status
			// directly.
			smsMan.sendTextMessage(address, null, message, sentPI, null);
		}
	}
	
	/**
	 * Sets read on every inbox row that matches the address and the exact body and is still
	 * unread, so duplicate unread copies are all marked. Callers pass the displayed message text
	 * as the body.
	 */
	public void markSmsAsRead(String phoneNumber, String message) {

		Uri uri = Uri.parse("content://sms/inbox");
		String where = "address = ? AND body = ? AND read = ?";
		String[] whereArgs = new String[] {phoneNumber, message, "0"};
		ContentValues values = new ContentValues();
		values.put("read", true);
		getApplicationContext().getContentResolver().update(uri, values, where, whereArgs);
	}
	
	private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the main thread inside onCreate, so the runnables posted through
		// runOnUiThread run there.
		handler = new Handler();
		gestureDetector = new GestureDetector(this);
		intentFilter = new IntentFilter();
		intentFilter.addAction("SMS_RECEIVED_ACTION");
		registerReceiver(intentReceiver, intentFilter, Manifest.permission.POPUP, null);

		slidedown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown);
		slidedown.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		slideup = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);
		slideup.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				SmsService.this.root.setVisibility(View.GONE);
				SmsService.this.touched = false;

				SmsService.this.smsText.setMaxLines(1);
				SmsService.this.smsText.setEllipsize(TruncateAt.END);
				SmsService.this.smsText.setMovementMethod(null);

				// The reply views are removed here so that respondView can add them again next
				// time; a view that already has a parent cannot be added a second time.
				SmsService.this.sendSection.removeView(textField);
				SmsService.this.sendSection.removeView(send);

				SmsService.this.textField.getText().clear();
				// Returns the window to its compact, non-focusable form at the top of the screen.
				SmsService.this.params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE,
						LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

				SmsService.this.params.gravity = Gravity.TOP;
				windowManager.updateViewLayout(realRoot, SmsService.this.params);

				// Lets the next tap expand the popup again.
				semaphore = 0;
			}
		});

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();
		// Display size in pixels, taken once; for example, a width of 1080 gives an icon 81 px
		// square.
		height = d.getHeight();
		width = d.getWidth();

		realRoot = new LinearLayout(this);
		smsLayout = new RelativeLayout(this);
		// Every touch on the overlay goes to the gesture detector, which calls onDown,
		// onSingleTapUp and onLongPress below.
		realRoot.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getResources().getColor(R.color.semitransparent));
		sendSection = new RelativeLayout(this);
		sendSection.setPadding(0, 0, 0, (int) (height * .015));

		icon = new ImageView(this);
		icon.setBackgroundResource(R.drawable.ic_launcher);
		// These ids are what the RelativeLayout rules refer to, so they must stay distinct within
		// each layout.
		icon.setId(1);
		icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the app stored under "package" and "class" in the "Default" preferences,
				// then hides the popup. Nothing happens if either key is missing. onLongPress
				// repeats this same logic.
				SharedPreferences prefs = getSharedPreferences("Default", MODE_PRIVATE);
				String thePackage = prefs.getString("package", null);
				String className = prefs.getString("class", null);
				ComponentName name;

				if (thePackage != null && className != null) {
					name = new ComponentName(thePackage, className);
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					i.setComponent(name);
					startActivity(i);

					root.startAnimation(slideup);
				}
			}

		});
		smsText = new TextView(this);
		smsText.setTextColor(getResources().getColor(android.R.color.white));
		smsText.setId(3);
		smsText.setMaxLines(1);
		smsText.setEllipsize(TruncateAt.END);
		smsText.setPadding(0, 0, 0, (int) (height * .01));
		contact = new TextView(this);
		contact.setTextColor(getResources().getColor(android.R.color.white));
		contact.setTypeface(null, Typeface.BOLD);
		contact.setMaxLines(1);
		contact.setIncludeFontPadding(false);
		contact.setId(2);

		send = new Button(this);
		send.setText(R.string.send);
		send.setId(10);
		send.setTextColor(getResources().getColor(android.R.color.white));
		send.setBackgroundDrawable(null);
		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty reply is refused with a toast and the popup stays open.
				if (SmsService.this.textField.getText().toString().equals("")) {
					Toast.makeText(SmsService.this.getApplicationContext(), R.string.empty, Toast.LENGTH_SHORT).show();
				} else {
					// Sends the reply, slides the popup away, then marks the shown message as
					// read, using the number saved by the receiver.
					sendMessage(number, SmsService.this.textField.getText().toString());
					root.startAnimation(slideup);
					markSmsAsRead(number, smsText.getText().toString());
				}
			}
		});

		textField = new EditText(this);
		textField.setMinLines(1);
		textField.setBackgroundResource(R.drawable.edittext5);
		textField.setMaxLines(5);
		textField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		textField.setId(4);

		// FLAG_NOT_FOCUSABLE keeps the compact popup from taking key input away from the app
		// underneath.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE,
				LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;

		// The tree is attached once here and only hidden and shown afterwards; root starts out
		// GONE.
		windowManager.addView(realRoot, params);
		LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		realRoot.addView(root, r);
		root.addView(smsLayout, r);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (width * .075), (int) (width * .075));
		p.setMargins((int) (width * .047), (int) (height * .0125), 0, 0);
		smsLayout.addView(icon, p);
		p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_TOP, icon.getId());
		p.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		// Integer division, so a height of 1920 gives a left margin of 24 px.
		p.setMargins(height / 80, 0, 0, 0);
		smsLayout.addView(contact, p);
		p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW, contact.getId());
		p.addRule(RelativeLayout.ALIGN_LEFT, contact.getId());
		smsLayout.addView(smsText, p);
		p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		root.addView(sendSection, p);
		root.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// smsLayout being non-null shows that onCreate built and attached the views, so the
		// receiver and the window can be removed.
		if (smsLayout != null) {
			unregisterReceiver(intentReceiver);
			windowManager.removeView(realRoot);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Marks the popup as touched and wakes the timer thread so that it finishes without hiding
		// the popup.
		touched = true;
		synchronized (waitThread) {
			waitThread.notifyAll();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Post-increment: the first tap sees 0, expands the view and leaves the count at 1. Later
		// taps skip the expansion until slideup resets the count to 0.
		if (semaphore++ <= 0) {
			respondView();
		}
		// A tap below the message and reply areas dismisses the popup and marks the message read.
		// Once expanded, the window fills the screen, so taps in the dimmed space land here.
		if (e.getY() > smsLayout.getHeight() + sendSection.getHeight()) {
			root.startAnimation(slideup);
			markSmsAsRead(number, smsText.getText().toString());
		}

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * Holding the popup opens the app stored under "package" and "class" in the "Default"
	 * preferences, just as a click on the icon does.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		SharedPreferences prefs = getSharedPreferences("Default", MODE_PRIVATE);
		String thePackage = prefs.getString("package", null);
		String className = prefs.getString("class", null);
		ComponentName name;

		if (thePackage != null && className != null) {
			name = new ComponentName(thePackage, className);
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.setComponent(name);
			startActivity(i);

			root.startAnimation(slideup);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	// expands the popup to full screen and shows the reply field
	private void respondView() {
		// The window grows to full screen and drops FLAG_NOT_FOCUSABLE so the EditText can take
		// keyboard input; dimAmount 0.5 darkens what lies behind it.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_PHONE,
				LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		params.dimAmount = 0.5f;
		windowManager.updateViewLayout(realRoot, params);
		smsText.setMaxLines(10);
		smsText.setEllipsize(null);
		smsText.setMovementMethod(new ScrollingMovementMethod());
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The send button is pinned to the right edge and matches the text field's height, and the
		// field fills the space to its left. Both layouts find each other only by id.
		p.addRule(RelativeLayout.ALIGN_BOTTOM, textField.getId());
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p.addRule(RelativeLayout.ALIGN_TOP, textField.getId());
		sendSection.addView(send, p);
		p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.LEFT_OF, send.getId());
		p.setMargins((int) (width * .047), 0, 0, 0);
		sendSection.addView(textField, p);
		sendSection.setVisibility(View.VISIBLE);
	}
}
