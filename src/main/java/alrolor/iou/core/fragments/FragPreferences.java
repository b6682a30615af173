/*
 * Builds the settings screen from one of two preference XML resources, chosen by IouApp.pro(), and
 * wires listeners that send Pro-only options to a purchase dialog, rebuild notifications, manage
 * the password and fingerprint lock, and sign in to or out of web sync. onCreatePreferencesFix
 * attaches the listeners once. onResume re-reads IouApp settings each time the screen shows and
 * enables, retitles or removes items to match. Sign-in goes through SignIn with
 * startActivityForResult, and onActivityResult stores the returned credentials and starts a
 * SyncThread whose Handler reports back to the UI. Fingerprint enrolment runs through
 * FingerprintHelper, which calls fingerprintSuccess or fingerprintFailure while alertFingerprint
 * is showing.
 */
package alrolor.iou.core.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.Preference.OnPreferenceChangeListener;
import android.support.v7.preference.Preference.OnPreferenceClickListener;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompatDividers;

import java.text.DateFormat;
import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.activities.About;
import alrolor.iou.core.activities.EmailReminders;
import alrolor.iou.core.activities.IouFull;
import alrolor.iou.core.activities.MessageTemplate;
import alrolor.iou.core.activities.Password;
import alrolor.iou.core.activities.SignIn;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.business.SyncThread;
import alrolor.iou.core.helpers.FingerprintHelper;
import alrolor.iou.core.helpers.IFingerprintResultHandler;
import alrolor.iou.core.views.AlertDialogBuilder;
import alrolor.iou.core.views.RoundedImageView;

/**
 * Implements IFingerprintResultHandler so that FingerprintHelper.start(this) can report scan
 * results back to this fragment.
 */
public class FragPreferences extends PreferenceFragmentCompatDividers implements IFingerprintResultHandler {

	/**
	 * WEB_INTENT and PRO_INTENT are request codes that onActivityResult switches on, so those two
	 * must differ. The dialog ids pick a branch in showDialog.
	 */
	protected static final int SYNC_DIALOG = 16;
	protected static final int PURCHASE_DIALOG = 13;
	protected static final int PRO_INTENT = 21;
	protected static final int WEB_INTENT = 20;
	protected static final int DISCONNECT_DIALOG = 18;

	private Preference pwdPref;
	/**
	 * Set to null in onResume once the item is removed from its group, so every later use checks
	 * for null first.
	 */
	private Preference prefAutoLock;
	private CheckBoxPreference prefUseFingerprint;
	/**
	 * Created by showDialog(SYNC_DIALOG) and dismissed by the startSync handler once a message
	 * reports total of 100 or more.
	 */
	private ProgressDialog syncDialog;
	private RoundedImageView imgFingerprint;
	private FingerprintHelper fingerprintHelper;
	/**
	 * Only set from FingerprintHelper.init on API level M or later, so on older devices it stays
	 * false and onResume disables the fingerprint option.
	 */
	private boolean fingerprintAvailable = false;
	/**
	 * Kept so that onPause can dismiss it and fingerprintSuccess can close it after its delay.
	 */
	private AlertDialog alertFingerprint;

	@Override
	public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {

		// The full build loads R.xml.preferences and the lite build loads R.xml.preferences_lite,
		// so the same keys are looked up in either.
		if (IouApp.pro())
			setPreferencesFromResource(R.xml.preferences, rootKey);
		else
			setPreferencesFromResource(R.xml.preferences_lite, rootKey);

		// prefDue
		Preference customPref = findPreference("prefDue");
		customPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result;
				// Returning false rejects the change, so in the lite build the checkbox keeps its
				// old state while the purchase dialog shows.
				if (!IouApp.pro()) {
					FragPreferences.this.showDialog(PURCHASE_DIALOG);
					result = false;
				} else {
					IouApp.reloadSettings();
					// The change listener runs before the new value is stored, so the reloaded
					// settings still hold the old flag; newValue is passed in directly and the
					// advance and times come from settings.
					resetNotifs((Boolean) newValue, IouApp.getSettings().NotifsAdvance, IouApp.getSettings().NotifsTime);
					result = true;
				}
				return result;
			}
		});
		// prefAutoSync
		customPref = findPreference("prefAutoSync");
		customPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				IouApp.reloadSettings();
				// Turning auto sync on also flags that a sync is needed, and turning it off clears
				// both flags.
				IouApp.getSettings().setAutoSync((Boolean) newValue);
				IouApp.getSettings().setNeedSync((Boolean) newValue);
				return true;
			}
		});
		// prefDueAdvance
		customPref = findPreference("prefDueAdvance");
		customPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				IouApp.reloadSettings(); // reloading Max days(due before)
				// newValue arrives as a string, so for example "3" parses to 3 and replaces the
				// stale advance, while the flag and times come from the reloaded settings.
				resetNotifs(IouApp.getSettings().Notifs, Integer.parseInt((String) newValue), IouApp.getSettings().NotifsTime);
				return true;
			}
		});
		final String[] DebtOrderNames = getResources().getStringArray(R.array.prefOrderDebtsType4Names);
		// prefOrderDebtsType4
		customPref = findPreference("prefOrderDebtsType4");
		// The stored order type indexes straight into the names array, so it must stay within its
		// bounds; for example, type 2 shows the third name.
		customPref.setSummary(DebtOrderNames[IouApp.getSettings().OrderDebtsType4]);
		customPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int newVal = Integer.parseInt((String) newValue);
				preference.setSummary(DebtOrderNames[newVal]);
				// Sets the shared reloadTabs flag so that the new order can be applied to the
				// tabs.
				SyncRoot.instance().reloadTabs = true;
				return true;
			}
		});
		final String[] paymentOrderNames = getResources().getStringArray(R.array.prefOrderPaymentsType4Names);
		// prefOrderPaymentsType4
		customPref = findPreference("prefOrderPaymentsType4");
		// Ascending order maps to index 1 and descending to 0, the same index the change listener
		// later parses from newValue.
		customPref.setSummary(paymentOrderNames[IouApp.getSettings().OrderPaymentsAsc ? 1 : 0]);
		customPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int newVal = Integer.parseInt((String) newValue);
				preference.setSummary(paymentOrderNames[newVal]);
				SyncRoot.instance().reloadTabs = true;
				return true;
			}
		});
		// prefEmailTemplateClicker
		customPref = findPreference("prefEmailTemplateClicker");
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				boolean result;
				if (!IouApp.pro()) {
					FragPreferences.this.showDialog(PURCHASE_DIALOG);
					result = false;
				} else {
					Intent templateActivity = new Intent();
					IouApp.setIntentClass(templateActivity, MessageTemplate.class.getSimpleName());
					// The TemplateType extra, keyed under IouApp.ns(), tells MessageTemplate which
					// template to open; the SMS item below passes "sms" instead.
					templateActivity.putExtra(IouApp.ns() + ".TemplateType", "email");
					startActivity(templateActivity);
					result = true;
				}
				return result;
			}
		});
		// prefSmsTemplateClicker
		customPref = findPreference("prefSmsTemplateClicker");
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				boolean result;
				if (!IouApp.pro()) {
					FragPreferences.this.showDialog(PURCHASE_DIALOG);
					result = false;
				} else {
					Intent templateActivity = new Intent();
					IouApp.setIntentClass(templateActivity, MessageTemplate.class.getSimpleName());
					templateActivity.putExtra(IouApp.ns() + ".TemplateType", "sms");
					startActivity(templateActivity);
					result = true;
				}
				return result;
			}
		});

		// Require password
		prefAutoLock = findPreference("prefLockWithScreen");

		// Fingerprint
		prefUseFingerprint = (CheckBoxPreference) findPreference("prefUseFingerprint");
		prefUseFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!IouApp.pro()) {
					FragPreferences.this.showDialog(PURCHASE_DIALOG);
					return false;
				} else {
					if (newValue instanceof Boolean) {
						Boolean boolVal = (Boolean) newValue;
						// Enabling returns false so the box stays unchecked until a scan succeeds,
						// and fingerprintSuccess then checks it; disabling is accepted at once.
						if (boolVal) {
							FragPreferences.this.showFingerprintDialog();
							return false;
						} else {
							return true;
						}
					}
				}
				return false;
			}
		});

		// Set password
		pwdPref = findPreference("prefPassword");
		pwdPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				boolean result;
				if (!IouApp.pro()) {
					FragPreferences.this.showDialog(PURCHASE_DIALOG);
					result = false;
				} else {
					// A non-empty stored password makes this item remove it, clearing the lock
					// state and disabling the options that depend on a password. Otherwise
					// Password opens in setting mode, and onResume refreshes the title on return.
					String pwd = getCurrentPassword();
					if (!TextUtils.isEmpty(pwd)) {
						IouApp.reloadSettings();
						IouApp.getSettings().setPassword("");
						IouApp.getSettings().setIsLocked(false);
						pwdPref.setTitle(R.string.pwd_setpassword);
						pwdPref.setSummary(R.string.pwd_setpwdsum);
						if (prefAutoLock != null)
							prefAutoLock.setEnabled(false);
						prefUseFingerprint.setEnabled(false);
					} else
						startPasscodeActivity();

					result = true;
				}
				return result;
			}
		});

		// sync
		customPref = findPreference("prefSync");
		// Fills in the summary now; onActivityResult and the disconnect dialog refresh it after
		// the sign-in state changes.
		setSyncPrefText();
		customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				IouApp.reloadSettings();
				// With no stored sign-in email the click starts sign-in; otherwise it offers to
				// disconnect.
				if (TextUtils.isEmpty(IouApp.getSettings().WebAuthEmail)) {
					startWebActivity();
				} else
					showDialog(DISCONNECT_DIALOG);
				return true;
			}
		});

		if (!IouApp.pro()) { // for IouLite version
			// getting Pro
			customPref = findPreference("prefIouFull");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent proActivity = new Intent();
					IouApp.setIntentClass(proActivity, IouFull.class.getSimpleName());
					// Requested under PRO_INTENT so that a RESULT_OK return closes the hosting
					// activity in onActivityResult.
					startActivityForResult(proActivity, PRO_INTENT);
					return true;
				}
			});
		}
		// If a key here is missing from the loaded XML, findPreference returns null and the
		// listener call throws; the catch skips just that item so the rest of setup still runs.
		try {
			// email feedback
			customPref = findPreference("prefEmail");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					IouApp.openFeedbackMailer(getActivity());
					return true;
				}
			});
		} catch (Exception e) {
			;
		}
		try {
			// about
			customPref = findPreference("prefAbout");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent aboutIntent = new Intent();
					IouApp.setIntentClass(aboutIntent, About.class.getSimpleName());
					startActivity(aboutIntent);
					return true;
				}
			});
		} catch (Exception e) {
			;
		}
		try {
			// featured Apps
			customPref = findPreference("prefApps");
			customPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://search?q=pub:Example Publisher"));
					marketIntent.addFlags(IouApp.intentFlagActivityNewDocument()); // open it as different task
					// startActivity throws when no installed app handles the market link, and the
					// user then gets an error toast instead.
					try {
						startActivity(marketIntent);
					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.toast_error, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});
		} catch (Exception e) {
			;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the screen comes back, so the state below reflects changes made in
		// SignIn, Password or other screens started from here.
		Preference emailsPref = findPreference("prefAE");
		Preference autoSyncPref = findPreference("prefAutoSync");
		IouApp.reloadSettings();
		// setting autosync
		if (!IouApp.getSettings().WebAuthEmail.equalsIgnoreCase("") && !IouApp.getSettings().WebAuthToken.equalsIgnoreCase(""))
			autoSyncPref.setEnabled(true);
		else
			autoSyncPref.setEnabled(false);

		if (emailsPref != null) {
			if (!IouApp.getSettings().EmailReminders) { // no reminders in settings - removing it to hide it from view
				try {
					PreferenceGroup pref = (PreferenceGroup) this.findPreference("pref_cat_sync");
					if (pref != null)
						pref.removePreference(emailsPref);
				} catch (Exception e) {
				}
			} else { // need to show preferences
				emailsPref.setTitle(R.string.other_emails_pref_on);
				emailsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						boolean result;
						IouApp.reloadSettings();
						// Without both email and token the click is refused and nothing opens.
						if (IouApp.getSettings().WebAuthEmail.equalsIgnoreCase("") || IouApp.getSettings().WebAuthToken.equalsIgnoreCase("")) {
							result = false;
						} else {
							Intent recIntent = new Intent();
							IouApp.setIntentClass(recIntent, EmailReminders.class.getSimpleName());
							startActivity(recIntent);
							result = true;
						}
						return result;
					}
				});
			}
		}

		if (IouApp.getSettings().AutoLock) { // autolock is set in settings - removing it to hide it from view
			try {
				PreferenceGroup pref = (PreferenceGroup) this.findPreference("pref_cat_pass");
				if (pref != null) {
					pref.removePreference(prefAutoLock);
					prefAutoLock = null;
				}
			} catch (Exception e) {
			}
		}

		String pwd = getCurrentPassword();
		// The password, not the lock flag, decides whether this item offers Set or Remove and
		// whether the dependent options are usable.
		if (!TextUtils.isEmpty(pwd)) { // change text in button if need to add or remove
			pwdPref.setTitle(R.string.passcode_remove);
			pwdPref.setSummary(R.string.pwd_removepwdsum);
			if (prefAutoLock != null)
				prefAutoLock.setEnabled(true); // enabling autolock if password is set up
			prefUseFingerprint.setEnabled(true);

		} else {
			pwdPref.setTitle(R.string.pwd_setpassword);
			pwdPref.setSummary(R.string.pwd_setpwdsum);
			if (prefAutoLock != null)
				prefAutoLock.setEnabled(false); // disabling autolock if password is not set up
			prefUseFingerprint.setEnabled(false);
		}

		// FingerprintHelper is created once and re-initialised on every resume, and its init
		// result decides availability.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (fingerprintHelper == null)
				fingerprintHelper = new FingerprintHelper();
			fingerprintAvailable = this.fingerprintHelper.init(getActivity(), false);
		}
		// Placed after the password block, so with no usable fingerprint hardware the option stays
		// disabled even when a password is set.
		if (!fingerprintAvailable) {
			prefUseFingerprint.setEnabled(false);
			prefUseFingerprint.setSummary(R.string.notavailable);
		}
	}

	@Override
	public void onPause() {
		// Stops any running scan and closes the dialog while the screen is hidden, then reloads
		// settings so IouApp sees the edits made here.
		if (this.fingerprintHelper != null)
			this.fingerprintHelper.stop();
		if (alertFingerprint != null && alertFingerprint.isShowing())
			this.alertFingerprint.dismiss();

		IouApp.reloadSettings();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WEB_INTENT:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The token extra is split on colons and the first two parts are trimmed, so
					// "a : b" gives setWebAuth("a", "b"). The summary is then refreshed and a
					// first sync starts.
					String token = data.getStringExtra("token");
					if (token != null) {
						String[] spl = token.split(":");
						IouApp.reloadSettings();
						IouApp.getSettings().setWebAuth(spl[0].trim(), spl[1].trim());
						setSyncPrefText();
						startSync();
					}
				}
			}
			break;
		// With no break, PRO_INTENT continues into default, so the base class also receives this
		// result.
		case PRO_INTENT: {
			if (resultCode == Activity.RESULT_OK)
				getActivity().finish();
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Clears all scheduled notifications, recreates them for every item with the given flag,
	 * advance and times, then re-arms the alarm. Callers pass the new value in place of the stale
	 * setting.
	 */
	private static void resetNotifs(boolean Notifs, int NotifsAdvance, int[] NotifsTime) {
		NotificationController.dropAllNotifs();
		NotificationController.notifsForAllItems(Notifs, NotifsAdvance, NotifsTime);
		NotificationController.reinitAlarm();
	}

	/**
	 * Reads the password straight from the default shared preferences under the key prefPassword,
	 * where an empty string means none is set. It is static, so it can be called without an
	 * instance of this fragment.
	 */
	public static String getCurrentPassword() {
		return PreferenceManager.getDefaultSharedPreferences(IouApp.getContext()).getString("prefPassword", "");
	}

	/**
	 * When signed in, the summary is the email plus, if LastSync is above 0, a second line with
	 * the last sync time in the default date-time format; a LastSync of 0 leaves only the email.
	 */
	protected void setSyncPrefText() {
		IouApp.reloadSettings();
		Preference customPref = findPreference("prefSync");
		if (TextUtils.isEmpty(IouApp.getSettings().WebAuthEmail)) {
			customPref.setSummary(R.string.other_syncsummary);
		} else {
			String lastSync = "";
			if (IouApp.getSettings().LastSync > 0) {
				lastSync = "\r\n" + getResources().getString(R.string.other_last_sync) + " ";
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(IouApp.getSettings().LastSync);
				lastSync += DateFormat.getDateTimeInstance().format(c.getTime());
			}
			customPref.setSummary(IouApp.getSettings().WebAuthEmail + lastSync);
		}
	}

	protected void startPasscodeActivity() {
		Intent passcodeActivity = new Intent();
		IouApp.setIntentClass(passcodeActivity, Password.class.getSimpleName());
		passcodeActivity.putExtra(IouApp.ns() + ".SettingPassword", true);
		startActivity(passcodeActivity);
	}

	/**
	 * Settings are reloaded before any dialog is built, and an unknown id shows nothing.
	 */
	protected void showDialog(int id) {
		IouApp.reloadSettings();
		switch (id) {
		case PURCHASE_DIALOG:
			AlertDialogBuilder.create(getActivity(), "   IOU Pro", getResources().getString(R.string.dlg_ioupro2)).setIcon(R.drawable.ic_premium)
					.setPositiveButton(R.string.btn_purchase, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Purchase opens IouFull for a result under PRO_INTENT, the same as
							// the prefIouFull item.
							dialog.cancel();
							Intent intentPro = new Intent();
							IouApp.setIntentClass(intentPro, IouFull.class.getSimpleName());
							startActivityForResult(intentPro, PRO_INTENT);
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).show();
			break;
		case SYNC_DIALOG:
			syncDialog = new ProgressDialog(getActivity(), R.style.IOUWhite_Dialog_NoTitleBar);
			syncDialog.setMessage(getResources().getString(R.string.other_syncing));
			syncDialog.show();
			break;
		case DISCONNECT_DIALOG:
			AlertDialogBuilder.create(getActivity(), 0, R.string.dlg_stopsync).setPositiveButton(R.string.btn_signout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Signing out clears the web credentials, turns email reminders off and resets
					// LastSync to 0, so the refreshed summary falls back to the not-connected
					// text.
					IouApp.reloadSettings();
					IouApp.getSettings().setWebAuth("", "");
					IouApp.getSettings().setEmailReminders(false);
					IouApp.getSettings().setLastSync(0);
					dialog.cancel();
					setSyncPrefText();
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
			break;
		}
	}

	protected void showFingerprintDialog() {
		// Does nothing unless onResume found usable hardware on API level M or later.
		if (fingerprintAvailable && fingerprintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Scanning starts before the dialog is shown. Cancel, Back or a tap outside stops it,
			// and onPause stops it as well.
			this.fingerprintHelper.start(this);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dlg_fingerprint, (ViewGroup) getActivity().findViewById(R.id.dlg_fingerprint_root));
			this.imgFingerprint = (RoundedImageView) layout.findViewById(R.id.dlg_fingerprint_icon);
			alertFingerprint = new AlertDialog.Builder(getActivity(), R.style.IOUWhite_Dialog).setTitle(R.string.fingerprint_dlg_title).setView(layout)
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							fingerprintHelper.stop();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							fingerprintHelper.stop();
						}
					}).create();
			alertFingerprint.show();
			// Icon state 0 is set as the dialog opens; fingerprintSuccess sets 1 and
			// fingerprintFailure sets -1.
			FingerprintHelper.setFingerprintIcon(this.imgFingerprint, 0);
		}
	}

	@Override
	public void fingerprintSuccess() {
		// The scan stops at once and the success icon shows. 750 ms later the box is checked and
		// the dialog closed, which is skipped if no dialog was ever built.
		if (this.fingerprintHelper != null)
			this.fingerprintHelper.stop();
		FingerprintHelper.setFingerprintIcon(this.imgFingerprint, 1);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (alertFingerprint != null) {
					prefUseFingerprint.setChecked(true);
					alertFingerprint.dismiss();
				}
			}
		}, 750);

	}

	@Override
	public void fingerprintFailure() {
		FingerprintHelper.setFingerprintIcon(this.imgFingerprint, -1);
	}

	protected void startWebActivity() {
		Intent webIntent = new Intent();
		IouApp.setIntentClass(webIntent, SignIn.class.getSimpleName());
		// With tokenToResult, SignIn returns the token to onActivityResult under WEB_INTENT.
		webIntent.putExtra("tokenToResult", true);
		startActivityForResult(webIntent, WEB_INTENT);
	}

	protected void startSync() {
		showDialog(SYNC_DIALOG);
		// The Handler is created on the calling thread, so handleMessage runs there and may touch
		// the dialog. Each message carries total and result, and only a total of 100 or more is
		// acted on.
		SyncThread syncThread = new SyncThread(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				int result = msg.getData().getInt("result");
				if (total >= 100) { // finished
					try {
						syncDialog.dismiss();
					} catch (Exception e) {
					}
					if (result == 21) { // not signed in
						startWebActivity();
					} else
						SyncController.showResultMessage(IouApp.getContext(), result);
					// A result of 0 re-arms auto sync; other results only show their message.
					if (result == 0)
						NotificationController.reinitAutoSync();
				}
			}
		});
		syncThread.start();
	}

}
