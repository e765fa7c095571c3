/*
 * Reacts to telephony call-state callbacks, and only on API levels below 29. When a call starts
 * ringing, it formats the number as E.164 and skips numbers found in contacts. It then checks the
 * number against a local score list: a listed blocked number is hung up through reflection, and
 * any other match gets a centered overlay. A background lookup also starts, and its result reaches
 * resultHandler. When the call goes idle, the call is saved to history with statusCode, then a
 * bottom popup (blocked calls) or a notification popup (when enabled) is shown. Report buttons in
 * those popups start another lookup whose result goes to handleResult through a weak handler; a
 * good result opens the Anrufliste activity.
 */
package app.calls;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.pelralor.activities.Anrufliste;
import app.database.CallScoreStore;
import app.pelralor.loader.LocalScoreList;
import app.pelralor.loader.NumberLookupTask;
import model.CallerInfo;
import model.LookupRequest;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import app.resources.ArrayIds;
import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.PluralIds;
import app.resources.StringIds;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * All per-call state lives in instance fields that must survive between separate callbacks, so one
 * instance has to receive every state change of a call.
 */
public class CallerInfoListener extends PhoneStateListener {
	private static final String TAG = "ContentValues";

	/**
	 * Only RINGING and IDLE are ever stored here; OFFHOOK leaves it at RINGING, so an answered
	 * call still reaches the IDLE branch and is saved to history.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Both are reset to 0 on IDLE, so a lookup result arriving after hang-up computes now minus 0,
	 * which is far above ShowingTime, and is never displayed.
	 */
	private long callStartTime = 0, lastDisplayTime = 0;

	private NotificationManager notificationManager;
	private WindowManager windowManager;
	private LayoutInflater inflater;
	/**
	 * Entry for the call in progress; replaced by local and remote lookup results, while the
	 * database id from an earlier history insert is carried over.
	 */
	private CallerInfo currentEntry = null;

	private Context context;
	/**
	 * Set only after the reflective endCall returned without throwing; on IDLE it picks the bottom
	 * popup and skips the notification setting.
	 */
	private boolean callBlocked = false;
	/**
	 * Never reset, so the missing-permission toast appears at most once per listener instance.
	 */
	private boolean overlayWarningShown = false;

	/**
	 * Created lazily by saveToHistory and closed after each insert.
	 */
	private CallScoreStore database = null;

	/**
	 * Each view field keeps the last overlay added, so later code (next ring, cancel buttons,
	 * handleResult) can remove it from the window manager.
	 */
	private View callerInfoView = null;
	private View notificationView = null;

	private View bottomView = null;
	// Status stored with the history entry: 1 when answered, 5 when blocked, 3 otherwise
	private int statusCode = 3;

	/**
	 * The context is kept for the life of the listener and is used for preferences, resources,
	 * contacts queries and starting activities.
	 */
	public CallerInfoListener(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * On API 29 and above the body is skipped entirely, so the callback does nothing there.
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (Build.VERSION.SDK_INT < 29) {
			LookupRequest request = new LookupRequest();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// When false, only callState is tracked: no lookup, no history entry and no popups.
			boolean showCallerInfo = prefs.getBoolean("check_callstate_pref", true);

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// Acts only on the change into RINGING, so repeated RINGING callbacks for one call
				// are ignored, as are null numbers and numbers shorter than 5 characters.
				if (callState != TelephonyManager.CALL_STATE_RINGING && incomingNumber != null && incomingNumber.length() >= 5) {
					statusCode = 3;
					this.callBlocked = false;
					this.currentEntry = null;
					try {
						// A notification popup left from the previous call is removed; the
						// exception is swallowed because that view may already be detached.
						if (notificationView != null) {
							windowManager.removeView(notificationView);
						}
					} catch (Exception e) {
					}
					callState = TelephonyManager.CALL_STATE_RINGING;

					if (showCallerInfo) {
						// If current Number is in contacts ==> don't show callerInfo
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						String number = incomingNumber;
						try {
							// Example: "030 1234567" with region "de" becomes "+49301234567"; on a
							// parse failure the raw incoming number is used unchanged.
							number = phoneUtil.format(phoneUtil.parse(incomingNumber, prefs.getString("region", "de").toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.E164);
						} catch (NumberParseException e) {
							System.err.println("NumberParseException was thrown: " + e.toString());
						}
						boolean numberInContacts = false;
						// A SecurityException (no contacts permission) counts as not in contacts,
						// so the lookup goes ahead.
						try {
							Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
							String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
							Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
							numberInContacts = cursor.moveToFirst();
							cursor.close();
						} catch (SecurityException e) {
							Log.d(TAG, "Security Exception on Incoming Call Contacts Check");
						}
						// Returning here leaves currentEntry null, so the later IDLE branch saves
						// no history and shows no popup for contacts.
						if (numberInContacts) {
							return;
						}
						// Start of the ShowingTime window that resultHandler checks remote results
						// against.
						callStartTime = System.currentTimeMillis();
						request.number = number;
						LocalScoreList local = new LocalScoreList(context);
						CallerInfo result = local.findLocal(request);

						if (result != null) {
							currentEntry = result;
							// A locally blocked number is hung up; on API 27 and 28 through
							// TelecomManager, below that through the internal telephony object
							// from getITelephony.
							if (local.isBlocked(result)) {
								// Block Call
								try {
									if (android.os.Build.VERSION.SDK_INT > 26) {
										TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
										telecomManager.getClass().getDeclaredMethod("endCall").invoke(telecomManager);
									} else {
										TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
										Method m1 = tm.getClass().getDeclaredMethod("getITelephony");
										m1.setAccessible(true);
										Object telephonyService = m1.invoke(tm); // Get the internal ITelephony object
										m1 = telephonyService.getClass().getDeclaredMethod("silenceRinger"); // Get its
																												// "silenceRinger()"
																												// method
										m1 = telephonyService.getClass().getDeclaredMethod("endCall"); // Get its
																										// "endCall()"
																										// method
										m1.invoke(telephonyService); // invoke endCall()
									}
									callBlocked = true;
									// call was blocked
									statusCode = 5;
									Log.d(TAG, "Blocked Incoming Call");
								} catch (Exception e) {
									showCallerInfo(result);
									Log.d(TAG, "Error Blocking Incoming Call");
									e.printStackTrace();
								}
							} else {
								showCallerInfo(result);
							}
						} else if (currentEntry == null) {
							// Placeholder used when the number is not in the local list, so
							// history and popups have data even if no lookup result arrives; score
							// "5" selects index 4 in fillCallerInfoView.
							currentEntry = new CallerInfo();
							currentEntry.setNumber(number);
							currentEntry.setFormattedNumber(number);
							currentEntry.setCommentCount("0");
							currentEntry.setScore("5");
							currentEntry.setCategory("0");
						}
						// The remote lookup runs on its own thread for every non-contact number,
						// even a blocked one, and posts its result to resultHandler.
						NumberLookupTask task = new NumberLookupTask(request, resultHandler, false, context);
						Thread numberThread = new Thread(task);
						numberThread.start();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Only a call that rang (answered or not) is handled; outgoing calls never set
				// RINGING and are ignored here.
				if (callState == TelephonyManager.CALL_STATE_RINGING) {
					try {
						windowManager.removeView(callerInfoView);

					} catch (Exception e) {
					}
					callStartTime = 0;
					lastDisplayTime = 0;

					callState = TelephonyManager.CALL_STATE_IDLE;
					if (showCallerInfo) {
						if (currentEntry != null) {
							// History is written first, so currentEntry already has its database
							// id when a popup or a later report uses it.
							saveToHistory();
							boolean sendNotification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("send_notification", false);
							// Blocked calls always get the bottom popup, whatever the
							// send_notification setting.
							if (callBlocked) {
								showBottomPopup(currentEntry);
								return;
							}
							if (sendNotification) {
								// If current Number is in contacts ==> don't show Notification
								boolean numberInContacts = false;
								try {
									Uri myPersonUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(currentEntry.getNumber()));
									// Only query the contacts when the permission is granted
									if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
										// Unlike the ringing path, the permission is checked first
										// and a null cursor is allowed for; a match suppresses the
										// notification popup.
										Cursor cursor = context.getContentResolver().query(myPersonUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
										if (cursor != null) {
											numberInContacts = cursor.moveToFirst();
											cursor.close();
											if (numberInContacts) {
												return;
											}
										}
									}
								} catch (SecurityException e) {
								}
								showNotificationPopup(currentEntry);
							}
						}
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// From RINGING this marks the call as answered; callState stays RINGING so the
				// hang-up is still handled as IDLE.
				if (callState == TelephonyManager.CALL_STATE_RINGING) {
					Log.d(TAG, "Call Received");
					// call was answered
					statusCode = 1;
				}
				break;
			}
		}
	}

	/**
	 * Shows a non-focusable overlay along the screen bottom for a blocked call; tapping it removes
	 * it. Without overlay permission, only the one-time toast is shown.
	 */
	private void showBottomPopup(final CallerInfo currentEntry) {

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (Settings.canDrawOverlays(context)) {

			int LAYOUT_FLAG;
			// From API 26 an app overlay must use TYPE_APPLICATION_OVERLAY; older versions fall
			// back to TYPE_SYSTEM_ERROR.
			if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			}
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					LAYOUT_FLAG,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);

			// This replaces the TRANSPARENT format passed to the constructor.
			params.format = PixelFormat.TRANSLUCENT;
			params.gravity = Gravity.BOTTOM;

			LinearLayout rootView = new LinearLayout(context);
			rootView.setOrientation(LinearLayout.VERTICAL);

			// Stored in the field so that the cancel button and handleResult can remove this popup
			// later.
			bottomView = inflater.inflate(LayoutIds.bottom_notification, null);
			bottomView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						windowManager.removeView(v);
					} catch (Exception e) {
						Log.d(TAG, "callerInfoView could not be removed from window manager");
					}
				}
			});

			fillBottomView(currentEntry, bottomView);
			try {
				// If the window manager refuses the view, the failure is ignored and no popup
				// appears.
				windowManager.addView(bottomView, params);
			} catch (Exception e) {

			}
		} else if (!overlayWarningShown) {
			overlayWarningShown = true;
			Toast.makeText(context, context.getResources().getText(StringIds.overlay_permission_missing), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles result messages of the number lookup tasks started for incoming calls
	 */
	final Handler resultHandler = new Handler() {
		// Created with no Looper argument, so messages run on the thread that built the listener;
		// only arg1 == 1 is handled, and other values are dropped.
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				// Only show the caller info if the result arrives within the display time after the call started

				long id = 0;
				// The lookup result is a separate object, so the id from an earlier history insert
				// is kept; for example, id 42 is copied onto the new entry.
				if (currentEntry != null) {
					if (currentEntry.getId() > 0) {
						id = currentEntry.getId();
					}
				}
				currentEntry = (CallerInfo) msg.obj;
				if (id > 0) {
					currentEntry.setId(id);
				}

				if (currentEntry != null) {
					lastDisplayTime = System.currentTimeMillis();
					long difference = lastDisplayTime - callStartTime;
					// Example: callStartTime 1000 and a result at 4000 give 3000 < 7000, which is
					// shown; a result at 9000 gives 8000, which is not.
					if (difference < ShowingTime) {
						showCallerInfo(currentEntry);
					}
				}
			}
		}
	};

	/**
	 * Stores the entry even when nothing can be drawn; without overlay permission it returns with
	 * no toast, unlike the two popup methods.
	 */
	private void showCallerInfo(final CallerInfo callerInfo) {
		currentEntry = callerInfo;
		if (currentEntry == null) {
			return;
		}

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (!Settings.canDrawOverlays(context)) {
			return;
		}
		Log.d(TAG, "displayCallerInfo in Handler with 500ms");

		int LAYOUT_FLAG;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		params.format = PixelFormat.TRANSLUCENT;
		// Centered, and with FLAG_SHOW_WHEN_LOCKED, so the overlay can appear above the lock
		// screen while the phone rings.
		params.gravity = Gravity.CENTER;

		LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);

		// A local hit followed by the remote result calls this twice, so the older overlay is
		// removed first to avoid stacking two.
		if (callerInfoView != null) {
			try {
				windowManager.removeView(callerInfoView);
			} catch (Exception e) {
				Log.d(TAG, "callerInfoView could not be removed from window manager");
			}
		}
		callerInfoView = inflater.inflate(LayoutIds.popup, null);
		callerInfoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					windowManager.removeView(v);

				} catch (Exception e) {
					Log.d(TAG, "callerInfoView could not be removed from window manager");
				}
			}
		});
		fillCallerInfoView(currentEntry, callerInfoView);
		try {
			windowManager.addView(callerInfoView, params);
		} catch (Exception e) {
		}
	}

	/**
	 * Same construction as the bottom popup but with the notification layout; notificationView
	 * keeps it for removal on the next ring, by cancel, or in handleResult.
	 */
	private void showNotificationPopup(final CallerInfo callerInfo) {

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (Settings.canDrawOverlays(context)) {

			int LAYOUT_FLAG;
			if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			}
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					LAYOUT_FLAG,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);

			params.format = PixelFormat.TRANSLUCENT;
			params.gravity = Gravity.BOTTOM;

			LinearLayout rootView = new LinearLayout(context);
			rootView.setOrientation(LinearLayout.VERTICAL);

			notificationView = inflater.inflate(LayoutIds.notification, null);
			notificationView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						windowManager.removeView(v);
					} catch (Exception e) {
						Log.d(TAG, "callerInfoView could not be removed from window manager");
					}
				}
			});

			fillNotificationView(callerInfo, notificationView);
			try {
				windowManager.addView(notificationView, params);
			} catch (Exception e) {

			}
		} else if (!overlayWarningShown) {
			overlayWarningShown = true;
			Toast.makeText(context, context.getResources().getText(StringIds.overlay_permission_missing), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each optional text field is shown only when its value is non-null and is hidden (GONE)
	 * otherwise; the report button starts a lookup answered through forwardingHandler.
	 */
	private View fillBottomView(final CallerInfo callerInfo, final View view) {
		// Report Link
		Button reportBtn = (Button) view.findViewById(IdRes.report_btn);
		reportBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LookupRequest request = new LookupRequest();
				request.number = callerInfo.getNumber();
				NumberLookupTask task = new NumberLookupTask(request, forwardingHandler, true, context);
				Thread numberThread = new Thread(task);
				numberThread.start();
			}
		});

		ImageView cancelBtn = (ImageView) view.findViewById(IdRes.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					windowManager.removeView(bottomView);
				} catch (Exception e) {
					Log.d(TAG, "callerInfoView could not be removed from window manager");
				}
			}
		});

		TextView scoreTxt = (TextView) view.findViewById(IdRes.score_txt);
		if (callerInfo.getScore() != null) {
			scoreTxt.setText("Score " + callerInfo.getScore());
		}

		TextView nameTxt = (TextView) view.findViewById(IdRes.name_txt);
		if (callerInfo.getName() != null) {
			nameTxt.setText(callerInfo.getName());
			nameTxt.setVisibility(View.VISIBLE);
		} else {
			// The name label is hidden together with the name, so no empty prefix is left.
			TextView nameTxtprefix = (TextView) view.findViewById(IdRes.name_prefix);
			nameTxt.setVisibility(View.GONE);
			nameTxtprefix.setVisibility(View.GONE);
		}

		TextView companyTxt = (TextView) view.findViewById(IdRes.company_txt);
		if (callerInfo.getCompany() != null) {
			companyTxt.setText(callerInfo.getCompany());
			companyTxt.setVisibility(View.VISIBLE);
		} else {
			companyTxt.setVisibility(View.GONE);
		}

		TextView addressTxt = (TextView) view.findViewById(IdRes.address_txt);
		if (callerInfo.getAddress() != null) {
			addressTxt.setText(callerInfo.getAddress());
			addressTxt.setVisibility(View.VISIBLE);
		} else {
			addressTxt.setVisibility(View.GONE);
		}

		TextView cityTxt = (TextView) view.findViewById(IdRes.city_txt);
		if (callerInfo.getCity() != null) {
			cityTxt.setVisibility(View.VISIBLE);
			cityTxt.setText(callerInfo.getCity());
		} else {
			cityTxt.setVisibility(View.GONE);
		}

		TextView areaTxt = (TextView) view.findViewById(IdRes.area_txt);
		if (callerInfo.getDescription() != null) {
			areaTxt.setText(callerInfo.getDescription());
			areaTxt.setVisibility(View.VISIBLE);
		} else {
			areaTxt.setVisibility(View.GONE);
		}

		TextView categoryTxt = (TextView) view.findViewById(IdRes.category_txt);
		if (callerInfo.getCategory() != null) {
			categoryTxt.setText(callerInfo.getCategory());
			categoryTxt.setVisibility(View.VISIBLE);
		} else {
			categoryTxt.setVisibility(View.GONE);
		}

		TextView commentTxt = (TextView) view.findViewById(IdRes.comment_txt);
		if (callerInfo.getComment() != null) {
			commentTxt.setVisibility(View.VISIBLE);
			commentTxt.setText(callerInfo.getComment());
		} else {
			commentTxt.setVisibility(View.GONE);
		}

		TextView numberTxt = (TextView) view.findViewById(IdRes.number_txt);
		// The comment count must be a numeric string, or Integer.valueOf throws; for example "3"
		// selects the plural form for 3 and inserts 3.
		numberTxt.setText(context.getResources().getQuantityString(PluralIds.numberOfComments, Integer.valueOf(callerInfo.getCommentCount()).intValue(), Integer.valueOf(callerInfo
				.getCommentCount())));
		return view;
	}

	/**
	 * The score must parse to 1 up to the call_type array length, because the drawable name is
	 * read at index score - 1; for example "5" reads entry 4.
	 */
	private View fillCallerInfoView(final CallerInfo callerInfo, View view) {
		ImageView flag = (ImageView) view.findViewById(IdRes.flag);
		int score = Integer.parseInt(callerInfo.getScore());
		String[] callTypes = context
				.getResources().getStringArray(ArrayIds.call_type);
		Drawable scoreImage = context
				.getResources()
				.getDrawable(
						context.getResources().getIdentifier(callTypes[score - 1], "drawable",
								context.getPackageName()));
		flag.setImageDrawable(scoreImage);

		TextView cityTxt = (TextView) view.findViewById(IdRes.city_txt);
		if (callerInfo.getCity() != null) {
			cityTxt.setVisibility(View.VISIBLE);
			cityTxt.setText(callerInfo.getCity());
		} else {
			cityTxt.setVisibility(View.GONE);
		}

		TextView commentTxt = (TextView) view.findViewById(IdRes.comment_txt);
		if (callerInfo.getComment() != null) {
			commentTxt.setVisibility(View.VISIBLE);
			commentTxt.setText(callerInfo.getComment());
		} else {
			commentTxt.setVisibility(View.GONE);
		}

		TextView areaTxt = (TextView) view.findViewById(IdRes.area_txt);
		// The area field falls back to the caller name when there is no description, and is hidden
		// only when both are null.
		if (callerInfo.getDescription() != null) {
			areaTxt.setText(callerInfo.getDescription());
			areaTxt.setVisibility(View.VISIBLE);
		} else {
			if (callerInfo.getName() != null) {
				areaTxt.setText(callerInfo.getName());
				areaTxt.setVisibility(View.VISIBLE);
			} else {
				areaTxt.setVisibility(View.GONE);
			}
		}

		TextView addressTxt = (TextView) view.findViewById(IdRes.address_txt);
		if (callerInfo.getAddress() != null) {
			addressTxt.setText(callerInfo.getAddress());
			addressTxt.setVisibility(View.VISIBLE);
		} else {
			addressTxt.setVisibility(View.GONE);
		}

		TextView categoryTxt = (TextView) view.findViewById(IdRes.category_txt);
		if (callerInfo.getCategory() != null) {
			categoryTxt.setText(callerInfo.getCategory());
			categoryTxt.setVisibility(View.VISIBLE);
		} else {
			categoryTxt.setVisibility(View.GONE);
		}

		TextView companyTxt = (TextView) view.findViewById(IdRes.company_txt);
		if (callerInfo.getCompany() != null) {
			companyTxt.setText(callerInfo.getCompany());
			companyTxt.setVisibility(View.VISIBLE);
		} else {
			companyTxt.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Same bindings as fillBottomView minus the score. The comment count is read from
	 * currentEntry, which is the same object when called from the IDLE branch.
	 */
	private View fillNotificationView(final CallerInfo callerInfo, View view) {
		// Report Link
		Button reportBtn = (Button) view.findViewById(IdRes.report_btn);
		reportBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LookupRequest request = new LookupRequest();
				request.number = callerInfo.getNumber();
				NumberLookupTask task = new NumberLookupTask(request, forwardingHandler, true, context);
				Thread numberThread = new Thread(task);
				numberThread.start();
			}
		});

		ImageView cancelBtn = (ImageView) view.findViewById(IdRes.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					windowManager.removeView(notificationView);
				} catch (Exception e) {
					Log.d(TAG, "callerInfoView could not be removed from window manager");
				}
			}
		});

		TextView nameTxt = (TextView) view.findViewById(IdRes.name_txt);
		if (callerInfo.getName() != null) {
			nameTxt.setText(callerInfo.getName());
			nameTxt.setVisibility(View.VISIBLE);
		} else {
			TextView nameTxtprefix = (TextView) view.findViewById(IdRes.name_prefix);
			nameTxtprefix.setVisibility(View.GONE);
			nameTxt.setVisibility(View.GONE);
		}

		TextView companyTxt = (TextView) view.findViewById(IdRes.company_txt);
		if (callerInfo.getCompany() != null) {
			companyTxt.setText(callerInfo.getCompany());
			companyTxt.setVisibility(View.VISIBLE);
		} else {
			companyTxt.setVisibility(View.GONE);
		}

		TextView addressTxt = (TextView) view.findViewById(IdRes.address_txt);
		if (callerInfo.getAddress() != null) {
			addressTxt.setText(callerInfo.getAddress());
			addressTxt.setVisibility(View.VISIBLE);
		} else {
			addressTxt.setVisibility(View.GONE);
		}

		TextView cityTxt = (TextView) view.findViewById(IdRes.city_txt);
		if (callerInfo.getCity() != null) {
			cityTxt.setVisibility(View.VISIBLE);
			cityTxt.setText(callerInfo.getCity());
		} else {
			cityTxt.setVisibility(View.GONE);
		}

		TextView areaTxt = (TextView) view.findViewById(IdRes.area_txt);
		if (callerInfo.getDescription() != null) {
			areaTxt.setText(callerInfo.getDescription());
			areaTxt.setVisibility(View.VISIBLE);
		} else {
			areaTxt.setVisibility(View.GONE);
		}

		TextView categoryTxt = (TextView) view.findViewById(IdRes.category_txt);
		if (callerInfo.getCategory() != null) {
			categoryTxt.setText(callerInfo.getCategory());
			categoryTxt.setVisibility(View.VISIBLE);
		} else {
			categoryTxt.setVisibility(View.GONE);
		}

		TextView commentTxt = (TextView) view.findViewById(IdRes.comment_txt);
		if (callerInfo.getComment() != null) {
			commentTxt.setVisibility(View.VISIBLE);
			commentTxt.setText(callerInfo.getComment());
		} else {
			commentTxt.setVisibility(View.GONE);
		}

		TextView numberTxt = (TextView) view.findViewById(IdRes.number_txt);

		numberTxt.setText(context.getResources().getQuantityString(PluralIds.numberOfComments, Integer.valueOf(currentEntry.getCommentCount()).intValue(), Integer.valueOf(currentEntry
				.getCommentCount())));
		return view;
	}

	/**
	 * Handles result messages of the report lookups started from the popups
	 */
	final WeakHandler forwardingHandler = new WeakHandler(this);

	/**
	 * Static nested class, so pending messages hold only a weak reference and do not keep the
	 * listener alive; messages that arrive after it is collected are dropped.
	 */
	static class WeakHandler extends Handler {
		private final WeakReference<CallerInfoListener> owner;

		WeakHandler(CallerInfoListener aRef) {
			this.owner = new WeakReference<CallerInfoListener>(aRef);
		}

		public void handleMessage(Message msg) {
			CallerInfoListener lis = owner.get();
			if (lis != null) {
				lis.handleResult(msg);
			}
		}
	}

	/**
	 * arg1 == 2 removes both popups and shows an error toast. arg1 == 1 keeps the id, takes the
	 * new entry, removes both popups and opens Anrufliste with the entry as an extra.
	 */
	public void handleResult(Message msg) {
		if (msg.arg1 == 2) {
			try {
				if (notificationView != null) {
					windowManager.removeView(notificationView);
				}
			} catch (Exception e) {
			}
			try {
				if (bottomView != null) {
					windowManager.removeView(bottomView);
				}
			} catch (Exception e) {
			}
			Toast.makeText(context, context.getResources().getText(StringIds.error_report_entry) , Toast.LENGTH_LONG).show();
		} else if (msg.arg1 == 1) {
			long id = 0;
			if (currentEntry != null) {
				if (currentEntry.getId() > 0) {
					id = currentEntry.getId();
				}
			}
			currentEntry = (CallerInfo) msg.obj;
			if (id > 0) {
				currentEntry.setId(id);
			}

			if (currentEntry != null) {
				try {
					if (notificationView != null) {
						windowManager.removeView(notificationView);
					}
				} catch (Exception e) {
				}
				try {
					if (bottomView != null) {
						windowManager.removeView(bottomView);
					}
				}
				catch (Exception e) {
				}
				Intent i = new Intent(context, Anrufliste.class);
				// NEW_TASK is needed because the context may not be an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("app.pelralor.entry", currentEntry);
				context.startActivity(i);
			}
		}
	}

	/**
	 * Expects currentEntry to be non-null. Stores the call with statusCode as its call type and
	 * writes the returned row id back when it is above -1; any exception is swallowed, so a failed
	 * save is silent.
	 */
	public void saveToHistory() {

		LookupRequest call = currentEntry.toRequest();

		call.calltype = statusCode;
		try {
			long ret = 0;
			if (database == null) {
				database = new CallScoreStore(context);
			}
			ret = database.insertScore(call);

			if (ret > -1) {
				currentEntry.setId(ret);
			}

			if (database != null) {
				database.close();
			}
		} catch (Exception e) {
		}// end catch
	}// end saveToHistory

	/**
	 * Window in milliseconds after the ring starts in which a remote lookup result may still show
	 * the overlay.
	 */
	private static final long ShowingTime = 7000;
}
