/*
 * Logs the user in by scanning a QR code with the camera. When the scanned text is a valid URL, it
 * is stored as the web service URL and checked by a background task. The result, or the status
 * code of a network exception, decides between the normal login, the SSO username/password login,
 * or rejecting the code and scanning again. Any other text is decoded as a Base64 two-way-auth
 * payload of domain, username and password; a random device id is appended to the password and the
 * payload goes to LoginHelper. LoginHelper reports back through its success, failure, cancel and
 * SSL callbacks, which close the progress dialog and then create the account, show a dialog or
 * restart the scanner. The camera exists only while permission is granted and no dialog is
 * showing; results from child login activities are passed back before this activity finishes.
 */
package nl.quanobex.telesto.planonpa.activities.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import nl.quanobex.android.barcodescanner.IScanResultListener;
import nl.quanobex.android.barcodescanner.view.BarcodeScannerView;
import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.controllers.nfc.NfcHandler;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.LoginHelper;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceCall;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

public class QrScanLoginActivity extends AccountAuthenticatorActivity implements IScanResultListener,
                                                                                 LoginHelper.OnLoginResultListener {
    private LoginHelper loginHelper;
    private String domain;
    /**
     * Written from the outcome of the URL check in handleScanResult.
     */
    private boolean isDomainValid = true;
    private String username;
    private NfcHandler nfcHandler;
    /**
     * After decoding it holds the password from the code with uniqueId appended.
     */
    private String password;
    /**
     * 512 hex characters, made from 256 random bytes for each decoded code.
     */
    private String uniqueId;
    /**
     * One of three strings, set by each branch of the URL check.
     */
    private String urlTypeDetected = "url_type_faulty";
    private BarcodeScannerView scanner;
    private ProgressDialog progress;
    /**
     * Created anew for each scan; every outcome of handleScanResult dismisses it.
     */
    private ProgressDialog scanEvalProgress;
    private AlertDialog exceptionDialog;
    /**
     * True while a two-way login is in flight; the login callbacks and the SSL dialog's no and
     * cancel paths reset it.
     */
    private boolean backButtonDisabled = false;

    /**
     * Masking with 0xff keeps negative bytes as two hex digits, so byte -1 becomes 255 and prints
     * "ff". The output is always twice the input length.
     */
    private String bytArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    private void createAccount() {
        // The account is made active before navigation so the person set in onLoginSuccess
        // attaches to it.
        Account account = loginHelper.createOrEditAccount(domain, username, uniqueId, "LOGIN_TYPE_TWOWAY");
        PlanonAccountManager.getInstance().setActiveAccount(account);

        App app = (App) getApplication();
        HashMap<String, Object> extras = new HashMap<>();
        // Passed as the string "true" rather than a Boolean because the extras travel to the
        // startup navigation.
        extras.put("key_force_relogin", Boolean.TRUE.toString());
        app.getNavigationFactory().goToStartup(this, extras);
    }

    private void createAndShowProgressDialogForScanResult() {
        scanEvalProgress = new ProgressDialog(this);
        scanEvalProgress.setMessage("Evaluating scan result");
        scanEvalProgress.setIndeterminate(true);
        scanEvalProgress.show();
    }

    /**
     * Created once in onCreate, because startLogin, the login callbacks and onStop all use it
     * without a null check.
     */
    private void createProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.text_progress_authenticating));
        progress.setIndeterminate(true);
    }

    private void decodeResultAndLoginTwoWayAuth(String result) {
        String resultDecoded;
        try {
            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException and the
            // user only gets a toast, since the scanner was already restarted by handleScanResult.
            resultDecoded = new String(Base64.decode(result, 0));
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, R.string.text_error_invalid_code, Toast.LENGTH_LONG).show();
            return;
        }

        // Expected format: domain "@ @" base64(username) "@ @" password
        int domainEnd = resultDecoded.indexOf("@ @");
        // The second separator is searched after the first. For "d@ @U@ @p", domainEnd is 1, the
        // search starts at 4, and userNameEnd is 5. This gives domain "d", the username decoded
        // from "U" and the password "p".
        int userNameEnd = resultDecoded.indexOf("@ @", domainEnd + 3);

        if (domainEnd == -1 || userNameEnd == -1) {
            Toast.makeText(this, R.string.text_error_invalid_code, Toast.LENGTH_LONG).show();
            return;
        }

        domain = resultDecoded.substring(0, domainEnd).trim();
        try {
            username = new String(
                    Base64.decode(resultDecoded.substring(domainEnd + 3, userNameEnd).trim(), 0)
            );
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, R.string.text_error_invalid_code, Toast.LENGTH_LONG).show();
            return;
        }
        // Everything after the second separator, trimmed, is the password, so it may itself
        // contain the separator.
        password = resultDecoded.substring(userNameEnd + 3).trim();

        SecureRandom random = new SecureRandom();
        // 256 random bytes give a 512-character hex id. The same id is sent to the server both
        // appended to the password and as a separate argument.
        byte[] tempDeviceUniqueId = new byte[256];
        random.nextBytes(tempDeviceUniqueId);
        uniqueId = bytArrayToHex(tempDeviceUniqueId);
        password = password + uniqueId;

        startLoginTwoWayAuth(uniqueId);
    }

    private void handleNonUrlScanResult(final String result) {
        // URLs are handled by handleScanResult's own path, so they are ignored here.
        if (URLUtil.isValidUrl(result)) {
            return;
        }

        // An existing session is logged out first. Decoding continues whether logout succeeds or
        // fails, so a logout error never blocks the new login.
        if (PlanonAccountManager.getInstance().getActiveAccount() != null) {
            Task<Void> task = WebserviceProvider.getInstance().userWebservice.logout();
            TaskManager.getInstance().startTask(task, new ITaskResultCallback<Void>() {

                @Override
                public void onComplete(Void data) {
                    decodeResultAndLoginTwoWayAuth(result);
                }

                @Override
                public void onError(Throwable t, boolean isLoggedIn) {
                    decodeResultAndLoginTwoWayAuth(result);
                }

            });
        } else {
            decodeResultAndLoginTwoWayAuth(result);
        }
    }

    private void handleScanResult(final String result) {
        XLog.debug("Check valid url");

        if (URLUtil.isValidUrl(result)) {
            // The URL must be stored before the task runs, because checkUrl reads it back from the
            // shared web service data.
            WebServiceData.getInstance().setUrl(result);
            // Builds a task that calls the inner class's checkUrl method by name, with no
            // arguments.
            Task<Boolean> task = Task.getTask(this, this.new UrlTesterWebservice(), "checkUrl", null, (Object[]) null);
            task.setOnResultHandler(new IResultHandler<Task<Boolean>>() {

                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // getResult rethrows the exception raised by the call, which is why
                        // network and other exceptions are handled in this callback. A true result
                        // opens the normal login and false opens the SSO login.
                        isDomainValid = task.getResult();
                        if (isDomainValid) {
                            urlTypeDetected = "url_type_planon";
                            openNormalUserPassLogin(result);
                        } else {
                            urlTypeDetected = "url_type_sso";
                            openSSOUserPassLogin(result);
                        }
                    } catch (PnNetworkException e) {
                        // Status codes 6 and 1 reject the code: the flags are reset to faulty, the
                        // user is told, and scanning starts again.
                        if (e.statusCode == 6 || e.statusCode == 1) {
                            XLog.debug("Domain is not valid");
                            urlTypeDetected = "url_type_faulty";
                            isDomainValid = false;
                            scanEvalProgress.dismiss();
                            Toast.makeText(QrScanLoginActivity.this, R.string.text_error_invalid_code,
                                    Toast.LENGTH_LONG).show();
                            startScanner();
                        } else if (e.statusCode == 9) {
                            // For status 9 the code logs an SSL failure and still opens the normal
                            // login.
                            XLog.debug("SSL failed");
                            isDomainValid = true;
                            urlTypeDetected = "url_type_planon";
                            openNormalUserPassLogin(result);
                        } else {
                            // Any other network status code is treated as a reachable domain and
                            // opens the SSO login.
                            e.printStackTrace();
                            XLog.debug("Domain is valid");

                            if (result.startsWith("https://")) {
                                isDomainValid = true;
                                urlTypeDetected = "url_type_sso";
                                openSSOUserPassLogin(result);
                            } else {
                                isDomainValid = true;
                                urlTypeDetected = "url_type_sso";
                                openSSOUserPassLogin(result);
                            }
                        }
                    } catch (Exception e) {
                        // Any non-network exception rejects the code the same way as status codes
                        // 6 and 1.
                        XLog.debug("Domain is not valid", e);
                        e.printStackTrace();
                        isDomainValid = false;
                        urlTypeDetected = "url_type_faulty";
                        scanEvalProgress.dismiss();
                        Toast.makeText(QrScanLoginActivity.this, R.string.text_error_invalid_code, Toast.LENGTH_LONG)
                                .show();
                        startScanner();
                    }
                }

            });
            task.runTask();
        } else {
            // Non-URL text restarts the scanner before decoding; startLoginTwoWayAuth stops it
            // again once a valid payload is found.
            scanEvalProgress.dismiss();
            startScanner();
            handleNonUrlScanResult(result);
        }
    }

    private void openCamera() {
        ViewGroup container = (ViewGroup) findViewById(R.id.camera_container);
        // Removing the old views first keeps a single scanner view in the container, since a new
        // one is created on each call.
        container.removeAllViews();
        scanner = new BarcodeScannerView(this);
        scanner.setOnScanResultListener(this);
        container.addView(scanner);
    }

    /**
     * Differs from openSSOUserPassLogin only in the sso_login extra; both return through
     * onActivityResult.
     */
    private void openNormalUserPassLogin(String url) {
        scanEvalProgress.dismiss();
        Intent intent = new Intent(this, UserPassLoginActivity.class);
        intent.putExtra("domain", url);
        intent.putExtra("sso_login", false);
        startActivityForResult(intent, LoginChoiceActivity.AUTHENTICATION_REQUEST);
    }

    private void openSSOUserPassLogin(String url) {
        scanEvalProgress.dismiss();
        Intent intent = new Intent(this, UserPassLoginActivity.class);
        intent.putExtra("domain", url);
        intent.putExtra("sso_login", true);
        startActivityForResult(intent, LoginChoiceActivity.AUTHENTICATION_REQUEST);
    }

    private void openUserWebViewLogin(String url) {
        scanEvalProgress.dismiss();
        Intent intent = new Intent(this, UserWebViewLoginActivity.class);
        intent.putExtra("domain", url);
        startActivityForResult(intent, LoginChoiceActivity.AUTHENTICATION_REQUEST);
    }

    /**
     * OK sets LoginHelper to ignore SSL and, when loginAfterOk is set, retries with the stored
     * domain, username, password and uniqueId. No or cancel re-enables back and restarts scanning.
     */
    private void promptUserForSsl(final boolean loginAfterOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_invalid_ssl_dialog);
        builder.setMessage(R.string.text_invalid_ssl_dialog);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loginHelper.setIgnoreSSL(true);

                if (loginAfterOk) {
                    startLogin();
                }
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                backButtonDisabled = false;
                startScanner();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                backButtonDisabled = false;
                startScanner();
            }
        });

        // Kept in exceptionDialog, so onStart sees this prompt as a showing dialog and does not
        // start the scanner under it.
        exceptionDialog = builder.create();

        exceptionDialog.show();
    }

    private void showExceptionDialog(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(android.R.string.dialog_alert_title);

        // Response exceptions get a localized text. Other exceptions show their message only when
        // a localized message exists, and a null exception falls back to the generic login-failed
        // text.
        if (e instanceof PnResponseException) {
            builder.setMessage(new PnExceptionLocalizer(this, PnResponseException.class)
                                       .getLocalizedString((PnResponseException) e));
        } else if (e != null && e.getLocalizedMessage() != null) {
            builder.setMessage(e.getMessage());
        } else {
            builder.setMessage(R.string.text_error_login_failed);
        }

        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startScanner();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                startScanner();
            }
        });

        exceptionDialog = builder.create();

        // A dialog is not shown on an activity that is finishing, since its window may already be
        // gone.
        if (!isFinishing()) {
            exceptionDialog.show();
        }
    }

    private void startLogin() {
        // Uses the regular login call, not the two-way call; it runs only after the SSL prompt's
        // OK.
        progress.show();
        loginHelper.login(domain, username, password, uniqueId);
    }

    private void startLoginTwoWayAuth(String deviceUniqueId) {
        stopScanner();
        if (!isFinishing()) {
            progress.show();
        }
        // The active account is cleared before the two-way login, so the new account created on
        // success replaces it.
        PlanonAccountManager.getInstance().clearActiveAccount();
        //  Disable the back button, otherwise the login process can be interrupted
        backButtonDisabled = true;
        loginHelper.loginTwoWayAuth(domain, username, password, deviceUniqueId);
    }

    private void startScanner() {
        //  Request the camera permission when it has not been granted yet
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 1);
        } else {
            openCamera();
        }
    }

    private void stopScanner() {
        if (scanner != null) {
            // The camera is released before the reference is dropped; setting it to null makes
            // repeated calls do nothing.
            scanner.releaseCamera();
            scanner = null;
            ((ViewGroup) findViewById(R.id.camera_container)).removeAllViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, including a cancel, is passed back and closes this activity; extras reach
        // the authenticator only when data is present.
        if (requestCode == LoginChoiceActivity.AUTHENTICATION_REQUEST) {
            if (data != null) {
                setResult(resultCode, data);
                setAccountAuthenticatorResult(data.getExtras());
            } else {
                setResult(resultCode);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        //  Disallow going back when an authentication process is ongoing
        if (!backButtonDisabled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            this.nfcHandler = new NfcHandler(this, "application/vnd.telesto");
        }

        setContentView(R.layout.activity_qrscanlogin);
        // The listener must be set before any login starts, because every outcome arrives through
        // it.
        loginHelper = new LoginHelper(this);
        loginHelper.setOnLoginResultListener(this);
        createProgressDialog();
    }

    @Override
    public void onLoginCancelled() {
        progress.dismiss();
        // The cancel callback re-enables back and returns straight to scanning without a dialog.
        backButtonDisabled = false;
        startScanner();
    }

    @Override
    public void onLoginFailed(Exception e) {
        progress.dismiss();
        backButtonDisabled = false;
        showExceptionDialog(e);
    }

    @Override
    public void onLoginSuccess(Person person) {
        progress.dismiss();
        backButtonDisabled = false;
        // createAccount makes the new account active and starts navigation; the person is then
        // attached to that active account.
        createAccount();
        PlanonAccountManager.getInstance().setActiveAccountPerson(person);
    }

    @Override
    protected void onPause() {
        if (nfcHandler != null) {
            nfcHandler.disableForegroundReading(this);
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in startScanner. A refused permission leaves scanning
            // impossible, so the user is sent back to the login choice.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, start the camera
                    openCamera();
                } else {
                    // Permission denied, go to login choice activity
                    App app = (App) getApplication();
                    app.getNavigationFactory().goToLoginChoice(this);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        if (nfcHandler != null) {
            nfcHandler.enableForegroundReading();
        }

        super.onResume();
    }

    @Override
    public void onScanResult(String result) {
        // The scanner is stopped first so no further result arrives while this one is evaluated.
        stopScanner();
        createAndShowProgressDialogForScanResult();
        handleScanResult(result);
    }

    @Override
    public void onSslCertificateFailed() {
        // The scanner stays stopped while the SSL prompt is open; each button of the prompt
        // decides whether to retry or scan again.
        progress.dismiss();
        stopScanner();
        promptUserForSsl(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // exceptionDialog holds either the error dialog or the SSL prompt, so both block the
        // restart. The progress dialog cannot block it after a stop, because onStop cancels it.
        if ((progress == null || !progress.isShowing())
                && (exceptionDialog == null || !exceptionDialog.isShowing())) {
            // Only start the scanner when no dialog is showing
            startScanner();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the progress and releasing the camera on each stop lets onStart rebuild the
        // scanner when the activity returns.
        progress.cancel();
        stopScanner();
    }

    /**
     * An inner class so it can be created with this.new and run through the task. checkUrl
     * validates the URL that handleScanResult stored in the shared web service data.
     */
    public class UrlTesterWebservice {

        public boolean checkUrl() throws PnResponseException, IOException {
            WebServiceCall call = new WebServiceCall(WebServiceClient.getInstance(), null, null, null, null);

            return call.validateUrl(WebServiceData.getInstance().getUrl());
        }

    }

}
