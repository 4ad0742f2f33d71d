/*
 * Home screen of the call-forwarding app: on each resume it sends the user to Login, Register or
 * the permission screens when needed, and otherwise shows the SIP registration state and the
 * feature buttons that current service data allows. It also drives the post-installation test and
 * firmware-upgrade flows. Listeners are added in onResume and removed in onPause. Registration,
 * message, test and firmware callbacks feed into updateStatusIconAndButtons, updateCFButtons,
 * onTestStatusChanged and evaluateFwUpgradeStatus. One shared ProgressDialog is guarded by a 10 s
 * timer that forces the Failed state if registration is still not OK. Public static flags carry
 * exit requests, registration and pause state.
 */
package it.norbero.callforwarding_app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.settings.Settings;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgradeExecution;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_app.settings.servicemanagement.services.ServiceSharingToken;
import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_app.settings.useraccount.Register;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFFirebaseMessagingService;
import it.norbero.callforwarding_sdk.UCFKeepAliveHandler;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.IDeviceTestManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneChatMessage;

/**
 * The activity itself is the click and touch listener for its buttons and receives the SDK's
 * registration, SIP message, post-installation test and firmware-upgrade callbacks.
 */
public class Main extends UCFGenericActivity implements View.OnClickListener, View.OnTouchListener, IRegistrationChangedListener, ISipMessageReceivedListener, IDeviceTestManagerListener, IDeviceFwUpgradeManagerListener {
	
	/**
	 * status is the coloured registration dot (green, blinking orange or red); icon switches
	 * between connection on and off.
	 */
	private ImageView status, icon;
	/**
	 * Fires 10 s after the latest showProgressDialog call; a new Timer is built each time because
	 * a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer mDismissDialogTimer;
	/**
	 * Counts 200 ms ticks while the settings button stays pressed after a long click; the 60th
	 * tick opens Command.
	 */
	private int settingsLongClickCounter;
	/**
	 * Created lazily and reused by showProgressDialog and hideProgressDialog, so at most one
	 * loading dialog exists per activity.
	 */
	private ProgressDialog pd;
	/**
	 * Last registration status seen; it drives the icons and the CCTV button. The initial None
	 * renders as red and disconnected.
	 */
	private ERegistrationStatus mLastRegistrationState = ERegistrationStatus.None;
	/**
	 * Built in onCreate on the main thread, so everything posted to it runs on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Keeps repeated COMPLETED or ERROR firmware callbacks from stacking a second dialog; the
	 * dialog's OK clears it again.
	 */
	private boolean fwUpgradeAlertShown = false;
	public static final int RESULT_HIDE_HOME = 57;
	/**
	 * Request codes passed to startActivityForResult for AutoInsertion, InCall and Settings.
	 */
	private static final int CCTV = 1911;
	private static final int CALL = 1638;
	private static final int SETTINGS =  1;

	/**
	 * True when the last status is Ok or IncomingDisabled; the dismiss-timer task reads it to
	 * decide whether to force Failed.
	 */
	public static boolean isRegistrationOk;
	/**
	 * When true, the next onResume runs exit() instead of building the home screen; exit() clears
	 * it.
	 */
	public static boolean isExiting;
	/**
	 * Chooses in exit() between stopping at once and a delayed cloud logout; it is cleared once
	 * used.
	 */
	public static boolean isExitingImmediately;
	/**
	 * Static, so it reflects the most recent pause or resume of any Main; callbacks that arrive
	 * while it is true skip UI work.
	 */
	public static boolean isPaused = false;
	/**
	 * Taken by every visibility setter around its view change, so the changes apply one at a time.
	 */
	private final Object mUILock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// No looper is passed, so it uses the looper of the thread running onCreate, which is the
		// main thread.
		mHandler = new Handler();

		// Picks the background for the configured cloud server URL; an unmatched URL, or an SDK
		// that is not yet instantiated, keeps the layout's default background.
		if (UCFManager.isInstanciated()) {
			switch (UCFCustoms.getInstance().getCloudServer()) {
				case "https://brand-a.example/":
					findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_default);
					break;
				case "https://brand-a-dev.example/":
					findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_dev);
					break;
				case "https://brand-a-preprod.example/":
					findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_preprod);
					break;
				case "https://brand-b-dev.example/":
					findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_dev);
					break;
				case "https://brand-b-preprod.example/":
					findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_preprod);
					break;
				case "https://www.brand-b.example/":
					findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_prod);
					break;
			}
		}

		status = (ImageView) findViewById(R.id.registration_status);
		icon = (ImageView) findViewById(R.id.registration_icon);
		// Gives the first showProgressDialog a timer it can cancel.
		mDismissDialogTimer = new Timer();

		// The info button has both listeners: onTouch copies its pressed state onto the inner info
		// view, and onClick opens About.
		findViewById(R.id.button_info).setOnClickListener(this);
		findViewById(R.id.button_info).setOnTouchListener(this);
		findViewById(R.id.button_complete_test).setOnClickListener(this);
		findViewById(R.id.button_fw_upgrade_active).setOnClickListener(this);
		findViewById(R.id.status).setOnClickListener(this);
		findViewById(R.id.cctv).setOnClickListener(this);
		findViewById(R.id.missedcalls).setOnClickListener(this);
		findViewById(R.id.alarmlog).setOnClickListener(this);
		findViewById(R.id.intercom).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);

		// Feature buttons start hidden until registration and service data are known; each setter
		// posts to mHandler, so the change applies after onCreate returns.
		setCctvVisibility(false);
		setMissedCallsVisibility(false);
		setAlarmLogVisibility(false);
		setIntercomVisibility(false);

		initCommand();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared before any early return so test callbacks update the UI again.
		isPaused = false;

		if(!UCFManager.isInstanciated()) return; // UCFManager not instantiated yet: nothing to do
		// Added here and removed in onPause, so these managers call back only while this screen is
		// in the foreground.
		UCFMessageManager.getInstance().addListener(this);
		UCFDeviceTestManager.getInstance().addListener(this);
		UCFDeviceFwUpgradeManager.getInstance().addListener(this);

		// Without a stored cloud account or login, a current user with unaccepted GDPR statements
		// goes to Register and anyone else goes to Login, and this screen finishes; a pending exit
		// request runs exit() instead.
		if(!UCFCustoms.getInstance().isCloudAccountStored() || !UCFCloudManager.isLoggedIn()) {
			if (!isExiting) {
				UCFCustoms.setExit(UCFManager.getInstance().getContext(), false);

				if (UCFCloudManager.getInstance(this).getCurrentUser() != null && UCFCloudManager.getInstance(this).getNotAcceptedGdprStms().size() > 0) {
					Intent registerIntent = new Intent(getApplicationContext(), Register.class);
					registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(registerIntent);

					finish();
				} else {
					Intent loginIntent = new Intent(getApplicationContext(), Login.class);
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(loginIntent);

					finish();
				}
			} else {
				exit();
			}
			return;
		} else if (isExiting) {
			exit();
			return;
		}

		UCFCustoms.setExit(UCFManager.getInstance().getContext(), false);

		// Opens the Permissions screen when a request is needed; if requests were already made but
		// some were refused, a dialog offers exit or the system settings. Setup continues in both
		// cases.
		if(Permissions.isRequestNeeded(this))
		{
			Intent requestPermissionIntent = new Intent(this, Permissions.class);
			startActivity(requestPermissionIntent);
		}
		else if (!Permissions.allPermissionsGranted(this))
		{
			displayPermissionMessage();
		}

		// A user whose name is not defined must finish registration first, so this activity closes
		// and Register starts.
		if(!UCFCloudManager.getInstance(this).getCurrentUser().isNameDefined()) {
			finish();

			Intent registerIntent = new Intent(getApplicationContext(), Register.class);
			registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(registerIntent);

			return;
		}

		// Reads the status straight from the manager so the icons are correct even if
		// registrationChanged callbacks were skipped while paused or with the screen off.
		ERegistrationStatus status = UCFManager.getInstance().getRegistrationStatus();
		isRegistrationOk = status == ERegistrationStatus.Ok || status == ERegistrationStatus.IncomingDisabled;
		mLastRegistrationState = status;

		updateStatusIconAndButtons();

		// With no call requested or active, trigger a login; otherwise open the matching call
		// screen.
		if (!UCFCallManager.getInstance().isCallRequested() && !UCFCallManager.getInstance().isCallActive()) {
			UCFManager.loginNow();
		} else {
			checkForIncomingCallAndDisplayActivity();
		}

		////////////////////////FW UPGRADE///////////////////////////////////
		evaluateFwUpgradeStatus();
		// A running firmware upgrade takes priority, and the whole post-installation test flow
		// below is skipped.
		if(UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
			UCFDeviceFwUpgradeManager.getInstance().activate();
		} else {
			/////////////////////////TEST////////////////////////////////
			onTestStatusChanged(UCFDeviceTestManager.getInstance().getStatus()); // trigger changes
			// Test flow for a configured device has three cases: a test not active but activated
			// before is reactivated; one never activated is started or handed to
			// PostInstallationTest; an active one is completed, possibly after an association
			// question.
			if (UCFDeviceTestManager.getInstance().isDeviceConfigured()) {
				if(!UCFDeviceTestManager.getInstance().isActivated()) {
					// The activate flag is true when there is no device or when its
					// deviceStatusManagementType() equals the EManagementType value tested here.
					if(UCFDeviceTestManager.getInstance().hasBeenPreviouslyActivated()) {
						UCFDevice dev = InstallationMaintenance.getDevice();
						if(dev == null || dev.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD) {
							UCFDeviceTestManager.getInstance().activate(true);
						} else {
							UCFDeviceTestManager.getInstance().activate(false);
						}

					} else {
						UCFDevice dev = InstallationMaintenance.getDevice();
						// A device that is not a column forwarder starts the test on its call-test
						// channel and relaunches Main with NEW_TASK. No device, or a column
						// forwarder, opens PostInstallationTest instead.
						if (dev != null && !dev.isItAColumnCallForwarder()) {
							UCFDeviceTestManager.getInstance().activate(dev.getCallTestChannel(),dev.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD);
							Intent insertIntent = new Intent(getApplicationContext(), Main.class);
							insertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(insertIntent);
						}
						else {
							Intent insertIntent = new Intent(getApplicationContext(), PostInstallationTest.class);
							insertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(insertIntent);
						}
					}
				} else { // test activated
					UCFDevice dev = InstallationMaintenance.getDevice();
					// Test active and extended configuration off: the test is completed here. With
					// post-configuration association enabled the user first picks an association,
					// and every button then calls manageTestCompleteAction.
					if(dev != null && !dev.extendedConfigurationEnabled()) {
						if(dev.isPostConfigurationAssociationEnabled()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
							alertDialogBuilder.setMessage(R.string.post_configuration_association_disclaimer)
									.setCancelable(false).setTitle(R.string.device_configured)
									.setNegativeButton(R.string.button_associate, (dialog, which) -> {
										InstallationMaintenance.getDevice().setPostConfigurationOwnAssociationSelected(true);
										manageTestCompleteAction();
									})
									.setNeutralButton(R.string.button_show_qr_code, (dialog, which) -> {
										InstallationMaintenance.getDevice().setPostConfigurationOtherAssociationSelected(true);
										manageTestCompleteAction();
									})
									.setPositiveButton(R.string.button_cancel, (dialog, which) -> manageTestCompleteAction()).create();
							alertDialogBuilder.show();
						}
						else
								manageTestCompleteAction();
					}
				}
			}
		}

		// Handles the extras of the launching intent on every resume; intents delivered to an
		// existing instance arrive through onNewIntent.
		checkNotificationMessage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The new intent is checked directly because getIntent() is not replaced here, so later
		// resumes still read the original intent.
		checkNotificationMessage(intent);
	}

	private void initCommand() {
		settingsLongClickCounter = 0;
		// Hidden entry to Command. After the long click fires, a timer ticks at 100 ms and then
		// every 200 ms, and each tick while the button is still pressed bumps the counter on the
		// main thread. Tick 60 lands at 100 + 59 × 200 = 11,900 ms, cancels the timer and opens
		// Command. Releasing earlier cancels and resets the counter.
		findViewById(R.id.settings).setOnLongClickListener(v -> {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// isPressed is read on the timer thread, but the counter is changed only
					// inside the posted main-thread block.
					if (findViewById(R.id.settings).isPressed()) {
						// UI thread
						new Handler(Looper.getMainLooper())
								.post(() -> {
											settingsLongClickCounter++;
											// The reset means every opening needs a fresh run of
											// 60 ticks.
											if (settingsLongClickCounter % 60 == 0) {
												timer.cancel();
												settingsLongClickCounter = 0;
												startActivity(new Intent().setClass(Main.this, Command.class));
											}
										}
								);
					} else {
						timer.cancel();
						settingsLongClickCounter = 0;
					}
				}
			}, 100, 200);
			// Returning true consumes the long click, so no ordinary click (opening Settings)
			// follows it.
			return true;
		});
	}

	private void checkNotificationMessage(Intent intent) {
		if (intent!= null) {
			Bundle extras = intent.getExtras();
			// A notificationid extra names a stored cloud message, which is fetched and then
			// removed from the store, so each message is shown at most once; a null message shows
			// nothing.
			if (extras != null && extras.containsKey("notificationid")) {
				int id = extras.getInt("notificationid");
				String message = UCFFirebaseMessagingService.getCloudNotificationAppMessage(id);
				UCFFirebaseMessagingService.removeCloudNotificationAppMessage(id);
				if (message != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(message).setCancelable(true).setTitle(R.string.cf_info).setPositiveButton(R.string.button_ok, (dialog, which) -> {});
					builder.create().show();
				}
			}
			// The unreachable_devices list becomes a bulleted dialog, e.g. ["Gate", "Door"] gives
			// "  - Gate\n  - Door\n". Yes refetches the services with getServices(null), and No
			// only closes the dialog.
			if (intent.getStringArrayListExtra("unreachable_devices") != null) {
				ArrayList<String> unreachableDevices = intent.getStringArrayListExtra("unreachable_devices");
				// Consumed here, so a later resume with the same intent does not show it again.
				intent.removeExtra("unreachable_devices");
				StringBuilder stringBuilder = new StringBuilder();
				for (String unreachableDevice: unreachableDevices) {
					stringBuilder.append("  - " + unreachableDevice+"\n");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format(getString(R.string.dg_unreachable_devices_message), stringBuilder)).setCancelable(true).setTitle(R.string.dg_unreachable_devices_title).setPositiveButton(R.string.button_yes, (dialog, which) -> {
					UCFCloudManager.getInstance(this).getServices(null);
				}).setNegativeButton(R.string.button_no, (dialog, which) -> {});
				builder.create().show();
			}
		}
	}

	/**
	 * Clears both static flags first, so a resume during the delayed logout does not run exit()
	 * again.
	 */
	private void exit() {
		isExiting = false;
		isRegistrationOk = false;
		// The immediate path stops UCFAppService and finishes at once. Otherwise the loading
		// dialog shows, and 1 s later the cloud logout runs and exitNow follows whatever result it
		// reports.
		if (isExitingImmediately) {
			isExitingImmediately = false;
			exitNow();
		} else {
			showProgressDialog();
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
			// Called again to restart the 10 s dismiss timer at logout time; it does not open a
			// second dialog while the first is still showing.
			showProgressDialog();
			UCFCloudManager.getInstance(this).logoutAndSetExit(new ICloudManagerListener() {
				@Override
				public void onLogoutResult(int result) {
					exitNow();
				}
			});
			}
			,1000);
		}
	}

	private void exitNow(){
		// Stops the background app service before this screen closes.
		this.stopService(new Intent(Intent.ACTION_MAIN).setClass(Main.this, UCFAppService.class));
		this.finish();
	}

	@Override
	public void onClick(View v) {

		Intent intent;

		int id = v.getId();
		if (id == R.id.button_info) {
			startActivity(new Intent().setClass(this, About.class));
		} else if (id == R.id.button_complete_test) {
			displayTestCompleteMessage();
		} else if (id == R.id.button_fw_upgrade_active) {
			intent = new Intent();
			intent.setClass(this, FirmwareUpgradeExecution.class);
			startActivityForResult(intent, 668); //dummy requestCode, no result is used
		} else if (id == R.id.cctv) {
			// CCTV opens AutoInsertions only when at least one service supports autoinsertion;
			// otherwise it shows a toast.
			if (UCFServiceManager.getInstance().getServicesForAutoinsertion().isEmpty()){
				Toast.makeText(this, "No devices to call!", Toast.LENGTH_SHORT).show();
			}
			else{
				startActivity(new Intent().setClass(this, AutoInsertions.class));
			}
		} else if (id == R.id.missedcalls) {
			startActivity(new Intent().setClass(this, MissedCalls.class));
		} else if (id == R.id.alarmlog) {
			startActivity(new Intent().setClass(this, Alarms.class));
		} else if (id == R.id.intercom) {

			// Intercom stays blocked while a phone call is active.
			if (UCFCallManager.getInstance().isPhoneCallActive()) {
				Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
			} else {
				startActivity(new Intent().setClass(this, Intercoms.class));
			}
		} else if (id == R.id.settings) {
			startActivityForResult(new Intent().setClass(this, Settings.class), SETTINGS);
		} else if (id == R.id.status) {
			// Shows loading and refreshes the services; a later status callback or the 10 s timer
			// hides the dialog.
			showProgressDialog();
			UCFCloudManager.getInstance(this).getServices(null);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent e) {

		// Copies the info button's pressed state onto its inner info view; returning false leaves
		// the event unconsumed, so the click listener still fires.
		if(v.getId() == R.id.button_info) {
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.findViewById(R.id.info).setPressed(true);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.findViewById(R.id.info).setPressed(false);
					break;
			}

			return false;
		}

		return false;
	}

	private void setCctvVisibility(boolean visible){
		// Safe to call from any thread because the change is posted to the main handler; the same
		// pattern repeats in the setters below.
		mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.cctv).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
	}

	private void setAlarmLogVisibility(boolean visible){
		mHandler.post(() -> {
			synchronized (mUILock) {
				findViewById(R.id.alarmlog).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void setMissedCallsVisibility(boolean visible){
		mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.missedcalls).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
	}

	private void setIntercomVisibility(boolean visible){
		mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.intercom).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
	}

	private void setSettingsVisibility(boolean visible){
		mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(R.id.settings).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
	}

	/**
	 * Maps the last status to the UI. Ok gives a solid green dot, IncomingDisabled an orange dot
	 * that blinks, and None or Failed a red dot with intercom hidden. These three also set
	 * isRegistrationOk and refresh the feature buttons, while Progress only shows the loading
	 * dialog and leaves icons and buttons as they were.
	 */
	private void updateStatusIconAndButtons() {
		if (mLastRegistrationState == ERegistrationStatus.Ok) {
			hideProgressDialog();
			isRegistrationOk = true;
			status.setImageResource(R.drawable.status_green);
			icon.setImageResource(R.drawable.connection_on);
			setIntercomVisibility(true);
			updateCFButtons();
			// Stops any blink left over from an earlier IncomingDisabled state.
			status.clearAnimation();
		} else if (mLastRegistrationState == ERegistrationStatus.IncomingDisabled) {
			hideProgressDialog();
			isRegistrationOk = true;

			status.setImageResource(R.drawable.status_orange_blink);
			icon.setImageResource(R.drawable.connection_on);

			// Alpha goes from 1 to 0 over 1000 ms and back again in REVERSE mode, forever, so one
			// full blink takes 2 s.
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(1000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);

			setIntercomVisibility(true);
			updateCFButtons();
			status.startAnimation(anim);
		} else if (mLastRegistrationState == ERegistrationStatus.None || mLastRegistrationState == ERegistrationStatus.Failed) {
			hideProgressDialog();
			isRegistrationOk = false;
			status.setImageResource(R.drawable.status_red);
			icon.setImageResource(R.drawable.connection_off);
			setIntercomVisibility(false);
			updateCFButtons();
			status.clearAnimation();
		} else if (mLastRegistrationState == ERegistrationStatus.Progress) {
			showProgressDialog();
		}
	}

	/**
	 * Both firmware callbacks ignore their argument and re-read the manager's device status.
	 */
	@Override
	public void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {
		evaluateFwUpgradeStatus();
	}

	@Override
	public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus status) {
		evaluateFwUpgradeStatus();
	}

	/**
	 * Always hides the loading dialog first. NONE and IDLE show the normal header with the info
	 * button. Every in-progress state replaces it with a banner naming the installation and a
	 * button that opens FirmwareUpgradeExecution. COMPLETED and ERROR each show one non-cancelable
	 * dialog whose OK resets the manager and re-arms the flag.
	 */
	private void evaluateFwUpgradeStatus() {
		hideProgressDialog();
		switch(UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus()) {
			case NONE:
			case IDLE:
				updateStatusBar();
				findViewById(R.id.button_info).setVisibility(View.VISIBLE);
				findViewById(R.id.tv_fw_upgrade_mode).setVisibility(View.GONE);
				findViewById(R.id.button_fw_upgrade_active).setVisibility(View.GONE);
				break;
			case PRESTARTING:
			case STARTING:
			case DOWNLOADING:
			case DOWNLOADED:
			case UPDATING:
			case STOPPING:
			case STOPPED:
				updateStatusBar();
				findViewById(R.id.tv_fw_upgrade_mode).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_fw_upgrade_mode)).setText(String.format(getString(R.string.home_fw_upgrade_mode), UCFDeviceTestManager.getInstance().getDeviceInstallationName()));
				findViewById(R.id.button_fw_upgrade_active).setVisibility(View.VISIBLE);
				findViewById(R.id.button_info).setVisibility(View.GONE);
				break;
			case COMPLETED:
				if(!fwUpgradeAlertShown) {
					fwUpgradeAlertShown = true;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(R.string.dg_device_updated_successfully).setTitle(getString(R.string.cf_info)).setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        UCFDeviceFwUpgradeManager.getInstance().reset();
                        fwUpgradeAlertShown=false;
                    }).create();
					alertDialogBuilder.show();
				}
				break;
			case ERROR:
				if(!fwUpgradeAlertShown) {
					fwUpgradeAlertShown = true;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(R.string.dg_fw_ugrade_error).setTitle(getString(R.string.error)).setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        UCFDeviceFwUpgradeManager.getInstance().reset();
                        fwUpgradeAlertShown=false;
                    }).create();
					alertDialogBuilder.show();
				}
				break;
		}
	}

	/**
	 * Sends the configured name to the current maintenance device as its channel info; the action
	 * listener ignores every result.
	 */
	public void updateChannelInfo(){
		if (InstallationMaintenance.getDevice() != null) {
			InstallationMaintenance.getDevice().setChannelInfo(this,UCFConfiguration.getInstance().getName(), "", new ICloudDeviceActionListener() {
				@Override
				public void onActionComplete(int result) {
				}

				@Override
				public void onActionFailed(int result) {
				}

				@Override
				public void onActionRequested(Bundle bundle) {
				}

				@Override
				public void onStatusPermissionDenied() {
				}
			});
		}
	}

	@Override
	public void onTestStatusChanged(UCFDeviceTestManager.Status status) {
		// Ignored while paused; onResume replays the current status when the screen returns.
		if(isPaused) return;

		switch(status) {
			case NONE:
			case IDLE:
				hideProgressDialog();
				updateStatusBar();
				findViewById(R.id.button_info).setVisibility(View.VISIBLE);
				findViewById(R.id.tv_test_mode).setVisibility(View.GONE);
				findViewById(R.id.button_complete_test).setVisibility(View.GONE);
				// When an other-association token is pending, the sharing screen opens once the
				// test is idle.
				evaluateShowingSharingToken();
				break;
			case ACTIVATED:
				// The test banner, with installation name and channel number, shows only when
				// there is no device or its extended configuration is enabled, and it also pushes
				// channel info; otherwise the normal header shows.
				if(InstallationMaintenance.getDevice() == null || InstallationMaintenance.getDevice().extendedConfigurationEnabled()) {
						updateStatusBar();
						findViewById(R.id.tv_test_mode).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.tv_test_mode)).setText(String.format(getString(R.string.home_test_mode), UCFDeviceTestManager.getInstance().getDeviceInstallationName(), String.valueOf(UCFDeviceTestManager.getInstance().getSelectedChannelNumber())));
						findViewById(R.id.button_complete_test).setVisibility(View.VISIBLE);
						findViewById(R.id.button_info).setVisibility(View.GONE);
						updateChannelInfo();
				} else {
					hideProgressDialog();
					updateStatusBar();
					findViewById(R.id.button_info).setVisibility(View.VISIBLE);
					findViewById(R.id.tv_test_mode).setVisibility(View.GONE);
					findViewById(R.id.button_complete_test).setVisibility(View.GONE);
				}
				break;
			case COMPLETING:
				showProgressDialog();
				break;
			case SUSPENDED:
				// A suspended test is reported and the manager is reset right away.
				displayError(R.string.settings_post_installation_test_suspended);
				UCFDeviceTestManager.getInstance().reset();
				break;
			case COMPLETED:
				// After completion, the share question opens 100 ms later when there is no device
				// or the device allows sharing installation info; otherwise the manager is reset
				// here.
				if(InstallationMaintenance.getDevice() == null || InstallationMaintenance.getDevice().shareDeviceInstallationInfo()) {
					mHandler.postDelayed(this::shareDeviceInstallationInfo, 100);
				} else {
					UCFDeviceTestManager.getInstance().reset();
				}
				break;
			case ERROR:
				hideProgressDialog();
				displayError(R.string.wizard_error_server_not_reachable);
				break;
			default:
				hideProgressDialog();
				break;
		}
	}

	@Override
	public void updateStatusBar() {
		UCFUtils.setNotificationBarColor(this, it.norbero.callforwarding_sdk.R.color.black);
	}

	/**
	 * Each call restarts the 10 s watchdog, even when the dialog is already visible; the dialog is
	 * built once and shown only if hidden. A RuntimeException from show() is logged and swallowed,
	 * so the caller carries on.
	 */
	private void showProgressDialog() {
		if(mDismissDialogTimer != null) {
			mDismissDialogTimer.cancel();
			// purge drops the cancelled task from the old timer's queue.
			mDismissDialogTimer.purge();
		}
		mDismissDialogTimer = new Timer();
		mDismissDialogTimer.schedule(createDismissDialogTimerTask(), 10000);

		if (pd == null) { pd = new ProgressDialog(this); }

		if (pd.isShowing()) return;

		pd.setMessage(getString(R.string.cf_loading));
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		try {
			pd.show();
		}
		catch (RuntimeException ex) {
			Log.d("Unable to show the progress dialog!");
		}
	}

	private void hideProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Runs on the timer thread and dispatches its work to the UI thread. After 10 s without an OK
	 * registration it forces Failed, which turns the dot red, and then hides the dialog.
	 */
	private TimerTask createDismissDialogTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				UIThreadDispatcher.dispatch(() -> {
                    if (!isRegistrationOk) {
                        mLastRegistrationState = ERegistrationStatus.Failed;

                        updateStatusIconAndButtons();
                    }
                    hideProgressDialog();
                    // Cancels the timer that ran this task.
                    if (mDismissDialogTimer != null) {
                        mDismissDialogTimer.cancel();
                        mDismissDialogTimer.purge();
                    }
                });
			}
		};
	}

	private void checkForIncomingCallAndDisplayActivity() {

		Log.d("[Main] Checking for incoming call...");
		// Does nothing when incoming calls are disabled.
		if (!UCFCustoms.getInstance().isIncomingEnabled()) { return; }

		// The first match wins: autoinsertion opens AutoInsertion, an intercom call or any active
		// call opens InCall, and a ringing call opens IncomingCall. The launch intent's data is
		// passed on to the result-returning screens.
		if(UCFCallManager.getInstance().isRequestedOrActiveCallAutoinsertion()) {
			startActivityForResult(new Intent().setClass(this, AutoInsertion.class).setData(getIntent().getData()), CCTV);
		}
		else if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom()) {
			startActivityForResult(new Intent().setClass(this, InCall.class).setData(getIntent().getData()), CALL);
		}
		else if(UCFCallManager.getInstance().isCallActive()) {
			startActivityForResult(new Intent().setClass(this, InCall.class).setData(getIntent().getData()), CALL);
		}
		else if(UCFCallManager.getInstance().isCallRinging()) {
			startActivity(new Intent(this, IncomingCall.class));
		}
	}
	
	//Events
	
		@Override
		public void registrationChanged(ERegistrationStatus status) {

			// Ignored while the screen is off; onResume reads the status again from the manager.
			if(!UCFKeepAliveHandler.isScreenOn()) return;

			mLastRegistrationState = status;
			updateStatusIconAndButtons();
			// The status also goes to the current maintenance device, when there is one.
			if (InstallationMaintenance.getDevice() != null) {
				InstallationMaintenance.getDevice().onRegistrationChanged(status);
			}
		}

		@Override
		public void onMissedCallsReceived() {
			// These three callbacks refresh the feature buttons only when not paused; otherwise
			// onResume refreshes them through updateStatusIconAndButtons, unless the status is
			// Progress.
			if(!isPaused) updateCFButtons();
		}

		@Override
		public void onAlarmsReceived() {
			if(!isPaused) updateCFButtons();
		}

		@Override
		public void onAvailableServiceContactsReceived(String serviceID, List<UCFServiceContact> availableServiceContacts) {
			if(!isPaused) updateCFButtons();
		}

		private void updateCFButtons() {

			Log.d("[Main] Updating buttons...");
			// CCTV needs autoinsertion services and an Ok or IncomingDisabled status. Missed calls
			// and alarms depend only on their lists being non-empty. Intercom visibility is set in
			// updateStatusIconAndButtons.
			if (!UCFServiceManager.getInstance().getServicesForAutoinsertion().isEmpty() && (mLastRegistrationState == ERegistrationStatus.Ok || mLastRegistrationState == ERegistrationStatus.IncomingDisabled)) {
				setCctvVisibility(true);
			} else {
				setCctvVisibility(false);
			}

			if (!UCFServiceManager.getInstance().getAllMissedCalls().isEmpty()) {
				setMissedCallsVisibility(true);
			} else {
				setMissedCallsVisibility(false);
			}

			if (!UCFServiceManager.getInstance().getAllAlarms().isEmpty()) {
				setAlarmLogVisibility(true);
			} else {
				setAlarmLogVisibility(false);
			}
		}

	private void displayError(int messageId) {
		displayMessage(R.string.error, messageId);
	}

	private void displayMessage(int messageId) {
			displayMessage(R.string.app_name, messageId);
	}

	/**
	 * Non-cancelable dialog whose OK button just dismisses it.
	 */
	private void displayMessage(int titleId, int messageId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(messageId).setCancelable(false).setTitle(this.getString(titleId)).setPositiveButton(R.string.button_ok, null).create();

		alertDialogBuilder.show();
	}

	/**
	 * OK runs exit(), which logs out unless an immediate exit was requested, and then finishes.
	 * The other button opens this package's system app-details page, where permissions can be
	 * granted.
	 */
	private void displayPermissionMessage() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.user_permissions_not_accepted).setCancelable(false)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    exit();
                }).setNegativeButton(R.string.go_to_app_permissions_settings, (dialog, which) -> {
                    Intent i = new Intent();
                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                    }).create();
		alertDialogBuilder.show();
	}

	private void displayAddDeviceQueryMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.settings_post_installation_add_device).setCancelable(true).setTitle(R.string.settings_post_installation_test_mode).setPositiveButton(R.string.button_yes, (dialog, which) -> {
		}).setNegativeButton(R.string.button_no, (dialog, which) -> {

		}).setNeutralButton(R.string.button_cancel, (dialog, which) -> {

		});
		builder.create().show();
	}

	/**
	 * Yes completes the test and Cancel leaves it running. No shows a warning and asks the device
	 * to leave maintenance mode: a response resets the test manager, TIMEOUT shows a warning whose
	 * OK resets it, and UNMANAGED resets on the main thread. With no device, only the warning
	 * appears.
	 */
	private void displayTestCompleteMessage() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.settings_post_installation_test_question_complete).setCancelable(true).setTitle(R.string.settings_post_installation_test_mode).setPositiveButton(R.string.button_yes, (dialog, which) -> {
			manageTestCompleteAction();

		}).setNegativeButton(R.string.button_no, (dialog, which) -> {
			displayMessage(R.string.warning, R.string.settings_post_installation_test_not_complete);
			UCFDevice dev = InstallationMaintenance.getDevice();
			if (dev != null) {
			dev.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
				@Override
				public void onReceivedResponse(UCFMessageBase message, String from, String to, String jsonResponse, Date date) {
					UCFDeviceTestManager.getInstance().reset();
				}

				@Override
				public void onResult(UCFMessageBase message, ResultType result, Bundle msg) {
					if(result == ResultType.TIMEOUT) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
						alertDialogBuilder.setMessage(R.string.settings_post_installation_cannot_contact_remote_device).setCancelable(false).setTitle(R.string.warning).setPositiveButton(R.string.button_ok, (dialog, which) -> {
                            UCFDeviceTestManager.getInstance().reset();
                        }).create();
						alertDialogBuilder.show();
					} else if(result == ResultType.UNMANAGED) {
						mHandler.post(() -> UCFDeviceTestManager.getInstance().reset());
					}
				}
				@Override
				public void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state) {
				}
			});
			}
		}).setNeutralButton(R.string.button_cancel, (dialog, which) -> {

		});
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * Shows loading, then asks UCFDeviceManager to run the completion action for the current
	 * device. Success and failure both complete the test on the main thread, reading the device
	 * again at callback time. The loading dialog ends through a later status callback that hides
	 * it or through the 10 s timer.
	 */
	private void manageTestCompleteAction() {
		showProgressDialog();
		new UCFDeviceManager().manageTestCompleteAction(this,InstallationMaintenance.getDevice(), new ICloudDeviceActionListener() {
			@Override
			public void onActionComplete(int result) {
				mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));
			}

			@Override
			public void onActionFailed(int result) {
				mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));
			}

			@Override
			public void onActionRequested(Bundle result) {
			}
		});
	}

	/**
	 * Opens ServiceSharingToken at most once per token, because the token is cleared on the device
	 * before launching and later IDLE callbacks then find null.
	 */
	private void evaluateShowingSharingToken() {
		UCFDevice dev = InstallationMaintenance.getDevice();
		if(dev==null) return;
		boolean isOtherAssociation = dev.isPostConfigurationOtherAssociationSelected();
		String token = dev.getToken();
		if (isOtherAssociation && token !=null) {
			dev.setToken(null);
			Bundle bundle = new Bundle();
			bundle.putString("sharing_token", token);
			Intent	intent = new Intent();
			intent.setClass(this, ServiceSharingToken.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Yes builds a text from the installation name and device UID plus a fixed link string and
	 * opens a chooser for an ACTION_SEND of type text/html; Yes and No both reset the test
	 * manager.
	 */
	private void shareDeviceInstallationInfo() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.settings_post_installation_test_question_share).setCancelable(true).setTitle(R.string.settings_post_installation_test_completed).setPositiveButton(R.string.button_yes, (dialog, which) -> {
			String messageBody =
					String.format(getString(R.string.settings_post_installation_test_share_message),
							UCFDeviceTestManager.getInstance().getDeviceInstallationName(),UCFDeviceTestManager.getInstance().getDeviceUID());
			messageBody += " " + getString(R.string.settings_post_installation_test_share_link);

			Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
			emailIntent.setType("text/html");
			startActivity(Intent.createChooser(emailIntent,null));

			UCFDeviceTestManager.getInstance().reset();
		}).setNegativeButton(R.string.button_no, (dialog, which) -> {
			UCFDeviceTestManager.getInstance().reset();
		});
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	@Override
	public void onPause() {
		// The static flag is set first, so callbacks that arrive during the pause skip UI work;
		// the listeners are then removed.
		isPaused =true;
		super.onPause();

		if(UCFManager.isInstanciated()) {
			UCFManager.getInstance().removeListener(this);
			UCFMessageManager.getInstance().removeListener(this);
			UCFDeviceTestManager.getInstance().removeListener(this);
			UCFDeviceFwUpgradeManager.getInstance().removeListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Cancels any pending dismiss task so it cannot touch this activity's views after
		// destruction.
		if(mDismissDialogTimer != null) {
			mDismissDialogTimer.cancel();
			mDismissDialogTimer.purge();
		}
	}
}
