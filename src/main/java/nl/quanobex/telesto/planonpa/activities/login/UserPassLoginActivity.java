package nl.quanobex.telesto.planonpa.activities.login;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.controllers.nfc.NfcHandler;
import nl.quanobex.telesto.planonpa.models.IBrandable;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.LoginHelper;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceCall;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

/**
 * The activity the user uses for adding an {@link Account}.
 * <br/>
 * The user enters a domain, a username and a password on this activity. The domain
 * is checked against the Planon web service, and either the normal login or the
 * SSO login is offered.
 * <br/>
 * Once the user has logged in successfully, the {@link Account} is created or edited
 * and the user is sent to the startup screen.
 * <br/>
 * <br/>
 * The activity life cycle on this activity is quite simple :
 * <ul>
 * <li>When the activity is created and the device supports NFC,
 * creates a new {@link NfcHandler} object that will listen for NFC events</li>
 * <li>When the activity is resumed, enable foreground reading on the {@link NfcHandler} object</li>
 * <li>When the activity is paused, disable foreground reading on the {@link NfcHandler} object</li>
 * </ul>
 */

@SuppressWarnings("deprecation")
public class UserPassLoginActivity extends AccountAuthenticatorActivity implements LoginHelper.OnLoginResultListener, IBrandable {

    /**
     * The domain field, the domain the user is using to access Planon PA
     */
    public static final String PARAM_DOMAIN = "domain";
    /**
     * The username field, the username the user is using as login
     */
    public static final String PARAM_USERNAME = "username";
    /**
     * The password field, the password the user is using as password for login
     */
    public static final String PARAM_PASSWORD = "password";
    /**
     * The ignoressl field, whether SSL certificate errors are ignored
     */

    public static final String PARAM_IGNORESSL = "ignoreSSL";

    /**
     * Request code for the web view login
     */
    public static final int AUTHENTICATION_REQUEST = 1;

    public static final String PARAM_SSO = "sso_login";
    /**
     * true if the caller is requesting confirmation of credentials. Used to disable editing of the username and domain
     */
    public static final String PARAM_CONFIRM_CREDENTIALS = "comfirmCredentials";

    private static final int DOMAIN_DEFAULT = R.drawable.ic_login_domain;
    private static final int BAD_DOMAIN = R.drawable.ic_login_domain_bad;
    private static final int GOOD_DOMAIN = R.drawable.ic_login_domain_good;
    private static final int INVALID_SSL_DOMAIN = R.drawable.ic_login_domain_invalid_ssl;


    /**
     * A reference to EditText for displaying the domain
     */
    private EditText domainEdit;
    /**
     * A reference to EditText for displaying the username
     */
    private EditText usernameEdit;
    /**
     * A reference to EditText for displaying the password
     */
    private EditText passwordEdit;
    /**
     * The domain the used is using to log in
     */
    private String domain;

    /**
     * The username the user is using to log in
     */
    private String username;

    /**
     * The password the user is using for login
     */
    private String password;

    /**
     * NfcHandler for enabling/disabling foreground reading
     */
    private NfcHandler nfcHandler;

    /**
     * LoginHelper this {@link AccountAuthenticatorActivity} is using
     * to handle the login behaviour.
     */
    private LoginHelper loginHelper;


    /**
     * the {@link ProgressDialog} that is shown whenever the user either logging in
     * do to something else that takes a certain time.
     */
    private ProgressDialog progress;

    /**
     * true if the caller is requesting confirmation of credentials;
     * in this mode the user's values in the domain and username fields
     * cannot be changed.
     * <p/>
     * {@link #PARAM_CONFIRM_CREDENTIALS}
     */
    private boolean confirmCredentials = false;

    private boolean isDomainValid = true;

    private String oldUrl = "";

    @Override
    public void onSslCertificateFailed() {
        progress.dismiss();
        promptUserForSsl(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        WebserviceProvider.createInstance(this);
        // Reached through Android's account settings, the app has not run StartupActivity.
        if (TaskManager.getInstance() == null) {
            WebServiceData.getInstance().setContext(this);
            TaskManager.createInstance(this);
        }

        XLog.setSpecificTag("planonpa_debug");
        //setting the content of the activity
        setContentView(R.layout.activity_createaccount);

        ActionbarTitleColorSetter.setTitle(this, R.string.title_create_account_activity);

        //listening for NFC only if the device supports it
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            this.nfcHandler = new NfcHandler(this, "application/vnd.telesto");
        }

        App activity = (App) getApplication();
        if (PlanonAccountManager.getInstance().getActiveAccount() == null)
            activity.branding.setTheme(null);
        activity.branding.registerObserver(this);

        this.loginHelper = new LoginHelper(this);
        this.loginHelper.setOnLoginResultListener(this);
        //building the progress with its title and message
        createProgressDialog();

        //getting the extras from the intent if
        //the user if editing his/her information by opening the
        //settingsActivity
        Intent intent = getIntent();
        this.username = (String) intent.getStringExtra(PARAM_USERNAME);

        this.domain = (String) intent.getStringExtra(PARAM_DOMAIN);

        if (intent.getExtras() != null && intent.getExtras().getBoolean(PARAM_SSO, false))
            changeToSSOLoginView();

        this.loginHelper.setIgnoreSSL(intent.getBooleanExtra(PARAM_IGNORESSL, false));



        this.confirmCredentials = intent.getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);

        //getting the fields
        domainEdit = (EditText) findViewById(R.id.domain);
        usernameEdit = (EditText) findViewById(R.id.username);
        passwordEdit = (EditText) findViewById(R.id.password);

        //check if domain is null or empty
        if (TextUtils.isEmpty(this.domain))
            this.domain = "";
        //setting default data to the different
        //fields in case user is trying to update account
        domainEdit.setText(this.domain);

        oldUrl = domain;

        if (!TextUtils.isEmpty(this.username))
            usernameEdit.setText(this.username);

        domainEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    checkValidUrl();
                }
            }
        });
        domainEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || i == EditorInfo.IME_ACTION_DONE) {
                    checkValidUrl();
                }
                return false;
            }
        });
        domainEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (TextUtils.isEmpty(charSequence)) {
                    changeToNormalLoginView();
                    setDomainIcon(DOMAIN_DEFAULT);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        checkValidUrl();

        //if user wants to confirm it's credentials,
        //domain and username must not be editable
        if (confirmCredentials) {
            usernameEdit.setEnabled(false);
            domainEdit.setEnabled(false);
        }
    }

    private void changeToSSOLoginView() {
        TextView usernameFieldLogin = (TextView) findViewById(R.id.username);
        TextView passwordFieldLogin = (TextView) findViewById(R.id.password);
        TextView loginButton = (TextView) findViewById(R.id.btn_login);
        TextView ssoLoginButton = (TextView) findViewById(R.id.btn_sso_login);

        usernameFieldLogin.setVisibility(View.GONE);
        passwordFieldLogin.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        ssoLoginButton.setVisibility(View.VISIBLE);
    }

    private void changeToNormalLoginView() {
        TextView usernameFieldLogin = (TextView) findViewById(R.id.username);
        TextView passwordFieldLogin = (TextView) findViewById(R.id.password);
        TextView loginButton = (TextView) findViewById(R.id.btn_login);
        TextView ssoLoginButton = (TextView) findViewById(R.id.btn_sso_login);

        usernameFieldLogin.setVisibility(View.VISIBLE);
        passwordFieldLogin.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        ssoLoginButton.setVisibility(View.GONE);
    }



    private void checkValidUrl() {

        XLog.debug("Check valid url");

        final String domain = domainEdit.getText().toString();
        if (!oldUrl.equals(domain)) {
            loginHelper.setIgnoreSSL(false);
            oldUrl = domain;
        }

        if (TextUtils.isEmpty(domain)) {
            setDomainIcon(BAD_DOMAIN);
        }

        WebServiceData.getInstance().setUrl(domain);

        Task<Boolean> task = Task.getTask(this, new UrlTesterWebservice(), "checkUrl", null, (Object[]) null);
        task.setOnResultHandler(new IResultHandler<Task<Boolean>>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                try {
                    isDomainValid = task.getResult();

                    if (isDomainValid) {
                        if (domain.startsWith("https://")) {
                            changeToNormalLoginView();
                            setDomainIcon(GOOD_DOMAIN);
                        } else {
                            changeToNormalLoginView();
                            setDomainIcon(INVALID_SSL_DOMAIN);
                        }
                    } else {
                        if (URLUtil.isValidUrl(domain))  {
                            setDomainIcon(GOOD_DOMAIN);
                            changeToSSOLoginView();
                        } else {
                            setDomainIcon(BAD_DOMAIN);
                        }
                    }
                } catch (PnNetworkException e) {
                    if (e.statusCode == 6 || e.statusCode == 1) {
                        XLog.debug("Domain is not valid");
                        setDomainIcon(BAD_DOMAIN);
                        isDomainValid = false;
                    } else if (e.statusCode == 9) {
                        XLog.debug("SSL failed");
                        setDomainIcon(INVALID_SSL_DOMAIN);
                        isDomainValid = true;
                        if (!loginHelper.isIgnoreSSL()) {
                            promptUserForSsl(false);
                        }
                    } else {
                        e.printStackTrace();
                        XLog.debug("Domain is valid");

                        if (domain.startsWith("https://")) {
                            setDomainIcon(GOOD_DOMAIN);
                            isDomainValid = true;
                            changeToSSOLoginView();
                        } else {
                            setDomainIcon(INVALID_SSL_DOMAIN);
                            isDomainValid = true;
                            changeToSSOLoginView();
                        }
                    }
                } catch (Exception e) {
                    XLog.debug("Domain is not valid", e);
                    e.printStackTrace();
                    setDomainIcon(BAD_DOMAIN);
                    isDomainValid = false;
                }
            }
        });
        task.runTask();
    }

    private void createAccount() {
        Account account = loginHelper.createOrEditAccount(domain, username, password, "LOGIN_TYPE_NORMAL");
        PlanonAccountManager.getInstance().setActiveAccount(account);
        //after having created the account, we need to go to the Startup Activity of the application
        App application = (App) getApplication();
        HashMap<String, Object> params = new HashMap<String, Object>();
        //we put the extra field "key_force_relogin" so the startup screen forces
        //a new login
        params.put("key_force_relogin", Boolean.TRUE.toString());
        application.getNavigationFactory().goToStartup(this, params);
    }

    private void createProgressDialog() {
        this.progress = new ProgressDialog(this);
        this.progress.setMessage(getString(R.string.text_progress_authenticating));
        this.progress.setIndeterminate(true);
    }

    private void promptUserForSsl(final boolean loginAfterOk) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.title_invalid_ssl_dialog);
        b.setMessage(R.string.text_invalid_ssl_dialog);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                loginHelper.setIgnoreSSL(true);
                if (loginAfterOk) {
                    startLogin();
                }
            }
        });
        b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()) {
            b.create().show();
        }
    }

    /**
     * Replace the original icon with a new one
     *
     * @param resId The id of the drawable that we want to set to compound drawable
     */
    private void setDomainIcon(int resId) {


        Drawable newIcon = getResources().getDrawable(resId);
        if (newIcon == null) {
            XLog.debug("Drawable is null");
        }
        domainEdit.setCompoundDrawablesWithIntrinsicBounds(newIcon, null, null, null);
    }

    /**
     * Used to show the error generated during the login process.
     *
     * @param e The Exception captured at the login process
     */
    private void showExceptionDialog(Exception e) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(android.R.string.dialog_alert_title);

        if (e instanceof PnResponseException) {
            PnExceptionLocalizer extractor = new PnExceptionLocalizer(this, PnResponseException.class);


            builder.setMessage(extractor.getLocalizedString((PnResponseException) e));
        } else if (e == null || e.getLocalizedMessage() == null) {
            //No message
            builder.setMessage(R.string.text_error_login_failed);
        } else {
            builder.setMessage(e.getMessage());
        }

        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }


    /**
     * ActionButton like (the one below the fields)
     * starts the login process :
     * <ol>
     * <li>Validates that all information has been entered
     * otherwise shows the user the fields that have not been
     * correctly entered.</li>
     * <li>Starts the login with the entered values.</li>
     * </ol>
     * <br/>
     *
     * @param view the actual button view clicked
     */
    public void onLoginButtonClick(View view) {
        boolean isUpdated = true;
        this.domain = domainEdit.getText().toString();
        domainEdit.setError(null);
        this.username = usernameEdit.getText().toString();
        this.password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(this.domain)) {
            //show error for domain
            domainEdit.setError(getString(R.string.text_error_domain_empty));
            //set update to false, we should not continue
            isUpdated = false;
        }
        if (TextUtils.isEmpty(this.username)) {
            //show error for username
            usernameEdit.setError(getString(R.string.text_error_username_empty));
            //set update to false, we should not continue
            isUpdated = false;
        }
        if (!isDomainValid) {
            domainEdit.setError(getString(R.string.text_error_domain_invalid));
            isUpdated = false;
        }
        if (!isUpdated) {
            return;
        }
        startLogin();
    }


    /**
     * May be called as part of the login process that goes before creating/updating the account, starts the login process when "login" is clicked.
     */
    private void startLogin() {
        this.progress.show();
        loginHelper.login(this.domain, this.username, this.password, null);

        //Programmatically close keypad
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }


    /**
     * onResume callback of this activity's life cycle
     */
    @Override
    protected void onResume() {

        //if user has enabled now NFC while being on this activity
        //we enable foreground reading
        if (nfcHandler != null)
            this.nfcHandler.enableForegroundReading();
        super.onResume();
    }

    /**
     * onPause callback of this activity's life cycle
     */
    @Override
    protected void onPause() {

        //we disable foreground reading while the activity is paused
        if (nfcHandler != null)
            this.nfcHandler.disableForegroundReading(this);

        super.onPause();
    }


    public void onSSOButtonClick(View view) {
        final EditText domainText = (EditText) findViewById(R.id.domain);
        WebServiceData.getInstance().setUrl(domainText.getText().toString());
        progress.setMessage("Evaluating URL...");
        progress.show();

        Task<Boolean> task = Task.getTask(this, new UrlTesterWebservice(), "checkUrl", null, (Object[]) null);
        task.setOnResultHandler(new IResultHandler<Task<Boolean>>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                progress.dismiss();
                progress.setMessage(getString(R.string.text_progress_authenticating));
                try {
                    if (task.getResult()) {
                        if (domainText.getText().toString().startsWith("https://"))
                            setDomainIcon(GOOD_DOMAIN);
                        else
                            setDomainIcon(INVALID_SSL_DOMAIN);

                        changeToNormalLoginView();
                        isDomainValid = true;
                        return;
                    }

                    Intent i = new Intent(UserPassLoginActivity.this, UserWebViewLoginActivity.class);
                    i.putExtra(PARAM_DOMAIN, domainText.getText().toString());

                    startActivityForResult(i, AUTHENTICATION_REQUEST);
                } catch (Exception e) {
                    Notifier.errorPopup(getString(R.string.title_errordialog_network_error), getString(R.string.text_error_domain_invalid), e);
                }
            }
        });
        task.runTask();

    }

    @Override
    public void onLoginSuccess(Person data) {
        this.progress.dismiss();
        createAccount();
        PlanonAccountManager.getInstance().setActiveAccountPerson(data);

    }

    @Override
    public void onLoginFailed(Exception e) {
        this.progress.dismiss();
        showExceptionDialog(e);
    }

    @Override
    public void onLoginCancelled() {
        this.progress.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTHENTICATION_REQUEST && resultCode == RESULT_OK) {
            this.setAccountAuthenticatorResult(data.getExtras());
            this.setResult(RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    public void brand(BrandingTheme theme, boolean interactive) {
        final View content = findViewById(R.id.container);
        final TextView title = (TextView) findViewById(R.id.title);
        IconInformation background = theme.imageMap.get("homescreenBackground");
        IconInformation appIcon = theme.imageMap.get("appIcon");
        String colour = theme.colorMap.get("titleBarColor");
        String homeTitle = theme.textMap.get("homescreenTitle");
        String companyTitle = theme.textMap.get("companyTitle");
        if (colour != null) {
            if (colour.startsWith("#"))
                colour = colour.substring(1);
            int c = (int) Long.parseLong(colour, 16);
            getActionBar().setBackgroundDrawable(new ColorDrawable(0xff000000 | c));
        }
        if (background != null) {
            Point size = ((App) getApplication()).getRealWindowSize(getWindowManager());
            Bitmap image = ImageCacheUtils.getCachedImage(this, background, size.x, size.y);
            if (image != null) {
                Drawable d = new BitmapDrawable(image);
                content.setBackgroundDrawable(d);
            }
        } else {
            content.setBackgroundResource(R.drawable.main_background);
        }

        XLog.debug(companyTitle);
        if (companyTitle != null)
            title.setText(getString(R.string.text_welcome_to) + " " + companyTitle);

        if (appIcon != null) {
            Bitmap image = ImageCacheUtils.getCachedImage(this, appIcon);
            if (image != null) {
                Drawable d = new BitmapDrawable(image);
                getActionBar().setIcon(d);
            }
        } else {
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void unbrand() {
        final View content = findViewById(R.id.container);
        final TextView title = (TextView) findViewById(R.id.title);
        ActionbarTitleColorSetter.setTitle(this, R.string.title_create_account_activity);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarDefaultBackground)));
        content.setBackgroundResource(R.drawable.main_background);
        title.setText(getString(R.string.text_welcome_to) + " " + getString(R.string.text_company_name));
        getActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((App) getApplication()).branding.unregisterObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        progress.cancel();
    }

    public class UrlTesterWebservice {
        public boolean checkUrl() throws PnResponseException, IOException {
            // this checks if we can get to the url

            if (!URLUtil.isValidUrl(WebServiceData.getInstance().getUrl()))
                return false;

            WebServiceCall call = new WebServiceCall(WebServiceClient.getInstance(), null, null, null, null);
            return call.validateUrl(WebServiceData.getInstance().getUrl());
        }
    }
}
