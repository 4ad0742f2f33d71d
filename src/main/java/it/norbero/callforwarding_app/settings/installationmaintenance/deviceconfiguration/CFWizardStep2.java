/*
 * Runs the QR-code step of a device configuration wizard. The scan button opens a scanner
 * activity. The scanned code either builds the shared device held by InstallationMaintenance or is
 * attached to it, and the code's kind decides whether SIP account creation starts or an error
 * dialog appears. Account creation is asynchronous through a listener, and generic failures are
 * retried after a fixed delay. Static flags record which dialog is up, so a recreated instance can
 * show it again and resume creation in onCreate. On success the next wizard page opens, and a
 * RESULT_OK coming back from it finishes this page too.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;

public class CFWizardStep2 extends CDeviceConfigurationWizardBase {
    /**
     * Static so the value outlives an activity instance. showProgressDialog sets it,
     * hideProgressDialog clears it, and onCreate reads it to resume account creation.
     */
    public static boolean showingProgressDialog = false;
    /**
     * Set when the error dialog is built and cleared only by its OK button, so a recreated
     * instance reopens the dialog until the user dismisses it.
     */
    public static boolean showingMessageDialog = false;

    /**
     * Set back to null on every hide, so the next show builds a dialog bound to the current
     * activity instance.
     */
    private ProgressDialog pd;
    /**
     * Counts consecutive failed creation attempts. It is reset to 0 on success or once retries run
     * out, and it is static so the delay logged in onCreate survives recreation.
     */
    private static int accountCreationRetryCounter = 0;
    /**
     * Read when the instance is constructed. CFW_1083_83 gets 0 retries, so its first failure
     * shows the error at once; every other type gets 5.
     */
    private final int accountCreationRetryCount = (InstallationMaintenance.deviceType == EDeviceType.CFW_1083_83) ? 0 : 5;
    /**
     * Milliseconds between retries. The retry log prints counter * 2000 / 1000, so after the third
     * failure it reads "6s".
     */
    private final int deviceAccountCreationInterval = 2000;

    /**
     * The last failure reason, which picks the text in showMessageDialog. Pressing scan resets it
     * to NO_ERROR.
     */
    private static EDeviceAccountCreationError deviceAccountCreationError = EDeviceAccountCreationError.NO_ERROR;

    /**
     * Filled from the listener's onActionRequested extras and forwarded to the next page when that
     * page is the installation-name step.
     */
    private String deviceInstallationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step2);
        // Registers this page as the scan_qr_code step; wizard_page is later used to ask the
        // device for the following step.
        setPageInfo(EDviceConfigurationStep.scan_qr_code, this.getClass().getName());

        init();

        // With no device yet, generic instructions are shown; otherwise the text comes from the
        // device manager for that device.
        if(InstallationMaintenance.getDevice() == null){
            TextView tv = (TextView)findViewById(R.id.content);
            tv.setText(getString(R.string.cf_content_step2));
        } else {
            TextView tv = (TextView)findViewById(R.id.content);
            tv.setText(UCFDeviceManager.getQrCodePageMessage(this, InstallationMaintenance.getDevice()));
        }

        // Restores state after recreation. A pending error dialog takes priority. If the spinner
        // was up, creation restarts after 100 ms with a null device, which falls back to the
        // shared one, and the spinner is shown again.
        if(showingMessageDialog) {
            showMessageDialog();
        } else if(showingProgressDialog){
            Handler delayTimer = new Handler();
            delayTimer.postDelayed(() -> {
                Log.d("Creating device account after ", accountCreationRetryCounter * deviceAccountCreationInterval / 1000, "s");
                createDeviceSipAccounts(null);
            }, 100);

            showProgressDialog();
        }
    }

    private void init() {
        Button scanButton = findViewById(R.id.scan_button);
        // Request code 600 routes the scanner's result to the QR branch of onActivityResult.
        scanButton.setOnClickListener(view -> {
            deviceAccountCreationError = EDeviceAccountCreationError.NO_ERROR;

            Intent intent = new Intent(this, UCFQRCodeScannerActivity.class);
            startActivityForResult(intent, 600);
        });
    }

    /**
     * A null argument means "use the shared device". The call is always made on the shared device,
     * and the argument only supplies the scanned QR code. With no device at all, the failure is
     * treated as an invalid QR code.
     */
    private void createDeviceSipAccounts(UCFDevice device){
        if(device == null)
            device = InstallationMaintenance.getDevice();

        if(device != null) {
            InstallationMaintenance.getDevice().createSipAccounts(this, device.getScannedQRCode(), new ICloudDeviceActionListener() {
                @Override
                public void onActionComplete(int resultCode) {
                    onSipAccountsCreationCompleted();
                }

                @Override
                public void onActionFailed(int resultCode) {
                    // 22: device not found, 1014: QR code not valid
                    switch (resultCode){
                        case 22:
                            onDeviceNotFound();
                            break;
                        case 1014:
                            onQRCodeNotValid();
                            break;
                        // Every other code goes through the retry logic, not straight to an error
                        // dialog.
                        default:
                            onSipAccountCreationFailed();
                            break;
                    }
                }

                @Override
                public void onStatusPermissionDenied() {
                    CFWizardStep2.this.onStatusPermissionDenied();
                }

                @Override
                public void onRelationshipPermissionDenied() {
                    CFWizardStep2.this.onRelationshipPermissionDenied();
                }

                @Override
                public void onActionRequested(Bundle extra) {
                    // Stored for onSipAccountsCreationCompleted, which passes it to the name page.
                    if(extra != null && extra.containsKey("device_installation_name"))
                        deviceInstallationName = extra.getString("device_installation_name");
                }
            });
        } else
            onQRCodeNotValid();
    }

    /**
     * On success the spinner is hidden and the retry counter reset. The next step is computed from
     * wizard_page; when it is enter_device_installation_name, the name goes in the
     * "device_installation_name" extra that CFWizardStep3 reads. Request code 669 comes back
     * through the non-600 branch of onActivityResult. If the class cannot be loaded, only the
     * stack trace is printed and the user stays on this page.
     */
    void onSipAccountsCreationCompleted(){
        hideProgressDialog();
        accountCreationRetryCounter = 0;

        Intent intent = new Intent();
        try {
            if(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null) == EDviceConfigurationStep.enter_device_installation_name) {
                Bundle bundle = new Bundle();
                bundle.putString("device_installation_name", deviceInstallationName);
                intent.putExtras(bundle);
            }

            intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
            startActivityForResult(intent, 669);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each error handler records its reason, hides the spinner and shows the dialog in that order,
     * so the dialog text matches the reason just set. This one is also reached when no device
     * could be built from the scan.
     */
    void onQRCodeNotValid(){
        Log.d("Scanned QR code is not valid");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_QRCODE_NOT_VALID;
        hideProgressDialog();
        showMessageDialog();
    }

    void onQRCodeForInstaller(){
        Log.d("Scanned QR code is for installer");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_QRCODE_FOR_INSTALLER;
        hideProgressDialog();
        showMessageDialog();
    }

    void onQRCodeForActivation(){
        Log.d("Scanned QR code is for activation");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_QRCODE_FOR_ACTIVATION;
        hideProgressDialog();
        showMessageDialog();
    }

    void onDeviceNotFound(){
        Log.d("Device creation failed: not found!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_DEVICE_NOT_FOUND;
        hideProgressDialog();
        showMessageDialog();
    }

    void onStatusPermissionDenied(){
        Log.d("Device creation failed: status permission denied!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_STATUS_PERMISSION_DENIED;
        hideProgressDialog();
        showMessageDialog();
    }

    void onRelationshipPermissionDenied(){
        Log.d("Device creation failed: relationship permission denied!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_RELATIONSHIP_PERMISSION_DENIED;
        hideProgressDialog();
        showMessageDialog();
    }

    /**
     * The pre-increment makes the counter the number of failures so far. With a limit of 5,
     * failures 1 to 5 each schedule a retry and the 6th shows the dialog, giving 6 attempts in
     * all. The spinner stays up while retries are pending.
     */
    void onSipAccountCreationFailed(){
        Log.d("Device SIP account creation failed!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_ACCOUNT_CREATION_FAILED;

        if(++accountCreationRetryCounter <= accountCreationRetryCount) {
            Handler delayTimer = new Handler();
            delayTimer.postDelayed(() -> {
                Log.d("Creating device account after ", accountCreationRetryCounter * deviceAccountCreationInterval / 1000, "s");
                createDeviceSipAccounts(null);
            }, deviceAccountCreationInterval);
        } else {
            accountCreationRetryCounter = 0;
            hideProgressDialog();
            showMessageDialog();
        }
    }

    /**
     * The flag is set before the dialog is built so a recreated instance reopens it. NO_ERROR has
     * no case, so in that state the dialog shows only the title. The dialog is not cancelable, so
     * only OK clears the flag.
     */
    private void showMessageDialog(){
        showingMessageDialog = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (deviceAccountCreationError){
            case ERROR_ACCOUNT_CREATION_FAILED:
                builder.setMessage(R.string.wizard_error_server_not_reachable);
                break;
            case ERROR_QRCODE_NOT_VALID:
                builder.setMessage(R.string.wizard_error_qrcode_not_valid);
                break;
            case ERROR_QRCODE_FOR_INSTALLER:
                builder.setMessage(R.string.cf_error_config_device_not_config);
                break;
            case ERROR_QRCODE_FOR_ACTIVATION:
                builder.setMessage(R.string.cf_error_config_device_for_association);
                break;
            case ERROR_DEVICE_NOT_FOUND:
                // Joins the generic error string with error_001 in parentheses, not a single
                // resource.
                builder.setMessage(getResources().getString(R.string.error) + " (" + getResources().getString(R.string.error_001) + ")");
                break;
            case ERROR_STATUS_PERMISSION_DENIED:
                builder.setMessage(R.string.wizard_error_status_permission_denied);
                break;
            case ERROR_RELATIONSHIP_PERMISSION_DENIED:
                builder.setMessage(R.string.wizard_error_relationship_permission_denied);
                break;
        }

        builder.setTitle(R.string.error);
        builder.setPositiveButton(R.string.button_ok, (dialog, i) -> showingMessageDialog = false);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * The flag is set first, so it reads true even if showing fails. An existing dialog is reused,
     * and the early return stops a second show while it is already visible.
     */
    private void showProgressDialog(){
        showingProgressDialog = true;
        
        if(pd == null)
            pd = new ProgressDialog(this);

        if(pd.isShowing())
            return;

        pd.setMessage(getString(R.string.cf_loading));
        pd.setCancelable(false);
        pd.setIndeterminate(true);

        // show() can throw a RuntimeException; it is only logged and the page carries on without a
        // spinner.
        try {
            pd.show();
        }catch (RuntimeException e){
            Log.d("Unable to show the progress dialog!");
        }
    }

    /**
     * Does nothing harmful when no dialog exists. Setting the field to null forces a fresh dialog
     * on the next show.
     */
    private void hideProgressDialog(){
        showingProgressDialog = false;

        if(pd != null)
            pd.dismiss();

        pd = null;
    }

    /**
     * The no-argument Handler posts to the current thread's looper, so the spinner below is shown
     * before creation starts 100 ms later.
     */
    protected void startDelayedCreationSipAccount() {
        Handler delayTimer = new Handler();
        delayTimer.postDelayed(() -> {
            Log.d("Creating device account");
            createDeviceSipAccounts(null);
        }, 100);

        showProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 600 is the scanner; every other request code is a later wizard page.
        if(requestCode == 600){
            if (resultCode == Activity.RESULT_OK) {
                String scannedQRCode = data.getStringExtra("SCAN_RESULT");
                // With no device, one is built from the code and may come back null, which leads
                // to the invalid-code error below. With a device, an unknown device type in the
                // code fails at once.
                if(InstallationMaintenance.getDevice() == null){
                    UCFDevice device = UCFDeviceManager.convertToDevice(scannedQRCode);
                    InstallationMaintenance.setDevice(device);
                } else {
                    if(InstallationMaintenance.setScannedQRCode(scannedQRCode) == UCFDevice.UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE){
                        onQRCodeNotValid();
                        return;
                    }
                }

                if(InstallationMaintenance.getDevice() == null)
                    onQRCodeNotValid();
                else {
                    // Local or local-complete codes start account creation. Remote-configuration
                    // codes show the installer error, and service-activation codes show the
                    // activation error. Anything else is invalid.
                    if(InstallationMaintenance.getDevice().getUCFQRCode().isForLocalConfiguration() || InstallationMaintenance.getDevice().getUCFQRCode().isForLocalCompleteConfiguration()) {
                        startDelayedCreationSipAccount();
                    } else if(InstallationMaintenance.getDevice().getUCFQRCode().isForRemoteConfiguration()){
                        onQRCodeForInstaller();
                    } else if(InstallationMaintenance.getDevice().getUCFQRCode().isForServiceCreationAndActivation()){
                        onQRCodeForActivation();
                    } else {
                        onQRCodeNotValid();
                    }
                }
            }
        } else {
            // A RESULT_OK from a later page is passed upward, so the whole wizard chain closes
            // page by page.
            if (resultCode == Activity.RESULT_OK) {
                this.setResult(Activity.RESULT_OK);
                this.finish();
            }
        }
    }

    /**
     * Failure reasons for the dialog. NO_ERROR is the initial and reset value and has no message.
     */
    public enum EDeviceAccountCreationError {
        NO_ERROR,
        ERROR_QRCODE_NOT_VALID,
        ERROR_QRCODE_FOR_INSTALLER,
        ERROR_QRCODE_FOR_ACTIVATION,
        ERROR_DEVICE_NOT_FOUND,
        ERROR_STATUS_PERMISSION_DENIED,
        ERROR_RELATIONSHIP_PERMISSION_DENIED,
        ERROR_ACCOUNT_CREATION_FAILED
    }
}
