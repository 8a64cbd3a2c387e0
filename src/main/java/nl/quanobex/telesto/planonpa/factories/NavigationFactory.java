package nl.quanobex.telesto.planonpa.factories;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.activities.actions.MyActionsActivity;
import nl.quanobex.telesto.planonpa.activities.assets.AssetActivity;
import nl.quanobex.telesto.planonpa.activities.assets.MyAssetsActivity;
import nl.quanobex.telesto.planonpa.activities.incidents.MyIncidentsActivity;
import nl.quanobex.telesto.planonpa.activities.iot.IoTSensorOptionsActivity;
import nl.quanobex.telesto.planonpa.activities.iot.IoTTypeSelectActivity;
import nl.quanobex.telesto.planonpa.activities.iot.IotLocationModelActivity;
import nl.quanobex.telesto.planonpa.activities.login.LoginChoiceActivity;
import nl.quanobex.telesto.planonpa.activities.main.HomeActivity;
import nl.quanobex.telesto.planonpa.activities.main.StartupActivity;
import nl.quanobex.telesto.planonpa.activities.persons.EditPersonalDetailsActivity;
import nl.quanobex.telesto.planonpa.activities.persons.PersonDetailsActivity;
import nl.quanobex.telesto.planonpa.activities.persons.SearchPersonActivity;
import nl.quanobex.telesto.planonpa.activities.reservations.MyReservationsActivity;
import nl.quanobex.telesto.planonpa.activities.scanners.BarcodeScannerActivity;
import nl.quanobex.telesto.planonpa.activities.scanners.QrToNfcWriterActivity;
import nl.quanobex.telesto.planonpa.activities.settings.SettingsActivity;
import nl.quanobex.telesto.planonpa.activities.web.WebViewActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.FlexibleWorkspaceActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.FlexibleWorkspaceFloorplanActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.FloorplanActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.RoomActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.compat.CompatFlexibleWorkspaceFloorplanActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.compat.CompatFloorplanActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.AspectRatio;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnTypeNotDefinedException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.GenericTypeObject;
import nl.quanobex.telesto.webservice.api.model.MobileSettings;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.RemoteServerTime;
import nl.quanobex.telesto.webservice.api.model.VersionDetails;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;
import nl.quanobex.telesto.webservice.model.StringVersion;

/**
 * This factory is responsible for navigation between screens.
 * It holds a backstack and keeps track of activities to close before it should close the app.
 */
public final class NavigationFactory {
    public static final String ANDROID = "android";
    /**
     * Maximum allowed difference between device time and server time, in milliseconds
     */
    private static final int FIVE_MINUTES = 300000;
    private static App app;
    private AlertDialog alert;
    private Activity currentActivity;
    private PnExceptionLocalizer<PnResponseException> localizer;
    private ArrayList<Activity> backstackList = new ArrayList<>();
    private PlanonAccountManager manager;
    private int beginAnimation = R.anim.splash_fade_in;
    private int endAnimation = R.anim.splash_fade_out;

    /**
     * Constructor for the navigation factory. Requires the app instance to fetch the current context to help
     * determine what to show to the user.
     *
     * @param application The instance of the app for which this factory will be linked to.
     */
    public NavigationFactory(App application) {
        app = application;
        this.manager = PlanonAccountManager.getInstance();
    }

    /**
     * Handles error messages for if anything goes wrong during task execution
     *
     * @param e The exception from the task
     */
    private void handleErrorMessage(Throwable e) {
        // Errors of any other type are not shown to the user.
        if (e instanceof PnResponseException) {
            PnResponseException error = (PnResponseException) e;
            // Builds a resource name from the server error ID, such as "text_pnerror_42" for ID
            // 42. A localized text is used when a string resource with that name exists in the app
            // package.
            String pnerr = String.format("text_pnerror_%s", "" + error.ID);
            int id = currentActivity.getResources().getIdentifier(pnerr,
                    "string",
                    currentActivity.getPackageName());

            // getIdentifier returns 0 when no such resource exists, so the server's own message is
            // shown instead.
            if (id != 0) {
                Notifier.errorPopup(currentActivity.getString(R.string.title_errordialog_network_error), currentActivity.getString(id), e);
            } else {
                Notifier.errorPopup(currentActivity.getString(R.string.title_errordialog_network_error), error.getMessage(), e);
            }
        }
    }

    /**
     * Displays a password dialog so the user can log in again
     *
     * @param error The error from login
     */
    private void performForceRelogin(String error) {
        // Only one password dialog is kept at a time. A repeated prompt, for example after a
        // failed check, replaces the one still showing.
        if (alert != null &&
                alert.isShowing()) {
            alert.dismiss();
        }

        if (currentActivity instanceof BasePlanonActivity) {
            BasePlanonActivity activity = ((BasePlanonActivity) currentActivity);
            activity.dismissProgress();
            // Stops progress and outside input on the underlying screen so that only the
            // non-cancelable dialog can be used.
            activity.disableExternalInputs();
        }
        // Clears the stored password so that the next startup check also treats the account as
        // needing a password.
        manager.setPasswordForAccount(null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        // The dialog cannot be dismissed with back or by tapping outside it. The user must either
        // submit a password or cancel.
        builder.setCancelable(false);
        builder.setTitle(R.string.text_enter_password);
        View view = LayoutInflater.from(currentActivity).inflate(R.layout.view_passwordbox, null, false);
        final EditText passwordText = (EditText) view.findViewById(R.id.passbox);
        final TextView errorText = (TextView) view.findViewById(R.id.error);
        builder.setView(view);
        // A null error means a first prompt with no message. Otherwise the message from the last
        // failed attempt is shown above the field.
        if (error != null) {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        }
        builder.setPositiveButton(currentActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                verifyPassword(passwordText.getText().toString());
            }
        });
        builder.setNegativeButton(currentActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                // Cancelling logs the user out: all accounts are deactivated, the branding theme
                // is cleared, and the settings screen replaces the current task.
                WebServiceClient.getInstance().resetLogoutState();
                manager.deactivateAllAccounts();
                app.branding.setTheme(null);
                goToSettings(currentActivity, false);
            }
        });

        alert = builder.create();
        alert.show();
    }

    /**
     * Performs checks on start up to determine what action should happen
     *
     * @param firstTime is this the first time performing startup checks this activity
     */
    private void performStartupChecks(boolean firstTime) {
        PlanonAccountManager.getInstance().setConnectionData();
        // An SSO user has no stored password, so a missing password only forces the password
        // prompt for non-SSO accounts.
        if (manager.getPasswordFromAccount() == null
                && !PlanonAccountManager.getInstance().isCurrentUserSSO()) {
            performForceRelogin(null);
            return;
        }

        // All three values come from locally stored account data loaded by
        // setupAccountInformation. If any is missing, the relogin checks are skipped and startup
        // goes straight to fetching version details.
        if (app.mobileSettings != null &&
                app.appServerVersion != null &&
                app.serverInterfaceVersion != null) {
            boolean forceRelogin = false;
            // Only the first startup pass reads the relogin flag from the launching intent. Later
            // passes leave forceRelogin false.
            if (firstTime) {
                if (currentActivity.getIntent() != null
                        && currentActivity.getIntent().getExtras() != null) {
                    // verifyPassword sets this flag to "true" after a successful password check,
                    // and startActivity wraps it in this map. Reading it here keeps the user from
                    // being asked for the password a second time right after entering it.
                    HashMap<String, Object> mapObject = (HashMap<String, Object>) currentActivity.getIntent().getExtras().get("key_master_extras");
                    if (mapObject != null) {
                        if (mapObject.containsKey("key_force_relogin")) {
                            // The value is stored as a string, so it is parsed rather than cast. A
                            // value other than "true", ignoring case, counts as false.
                            forceRelogin = Boolean.parseBoolean(mapObject.get("key_force_relogin").toString());
                        }
                    }
                }
            }

            // Ask for the password again unless the server does not support it, the login is a cloud login
            // or the password was just verified
            if (!app.mobileSettings.listOfDisabledUsecases.contains("FORCE_RELOGIN")
                    && !app.serverInterfaceVersion.isOlderThan("1.1.5.0")
                    && !manager.getStringDataFromAccount("loginType").equals("LOGIN_TYPE_CLOUD")
                    && !forceRelogin) {
                // This returns without fetching version details. The chain only resumes after
                // verifyPassword succeeds and restarts the startup screen.
                performForceRelogin(null);
                return;
            } else {
                // Version details are only fetched on the first pass, which starts the chain:
                // version, then server time, then language, then DTAP description, then mobile
                // settings, then theming, then the current person, then device registration, then
                // the main screen.
                if (firstTime) {
                    setupVersionInformation();
                }
            }
        } else {
            if (firstTime) {
                setupVersionInformation();
            }
        }
    }

    private void setupDtapInformation() {
        if (app.serverInterfaceVersion.isOlderThan("1.1.9.0")) {
            setupMobileSettings();
        } else {
            Task<String> task = WebserviceProvider.getInstance().otapWebservice.getDTAPDescription();
            TaskManager.getInstance().startTask(task, new ITaskResultCallback<String>() {
                @Override
                public void onComplete(String result) {
                    app.otapInformation = result;
                    // Also stored on the account under "otap_key" alongside the value held in app.
                    manager.setStringDataInAccount("otap_key", result);
                    setupMobileSettings();
                }

                @Override
                public void onError(Throwable error, boolean cancelled) {
                    setupMobileSettings();
                }
            });
        }
    }

    /**
     * Creates a task to get the users selected language.
     */
    private void setupLanguage() {
        Task<String> task = WebserviceProvider.getInstance().userWebservice.getLanguage();
        TaskManager.getInstance().startTask(
                currentActivity.getString(R.string.text_progress_retrieving_locale),
                task,
                new ITaskResultCallback<String>() {
                    @Override
                    public void onComplete(String result) {
                        XLog.debug("Locale downloaded.");
                        app.language = result;
                        app.setLocale();
                        manager.setStringDataInAccount("locale", result);
                        setupDtapInformation();
                    }

                    @Override
                    public void onError(Throwable error, boolean cancelled) {
                        setupDtapInformation();
                    }
                });
    }

    /**
     * Creates a task to fetch the current logged in person.
     */
    private void setupMe() {
        Task<Person> task = WebserviceProvider.getInstance().userWebservice.getMe();
        TaskManager.getInstance().startTask(
                currentActivity.getString(R.string.text_progress_open_persondetails_screen),
                task,
                new ITaskResultCallback<Person>() {
                    @Override
                    public void onComplete(Person result) {
                        PlanonAccountManager.getInstance().setActiveAccountPerson(result);

                        // A null token skips registration in setupDeviceRegistration and goes
                        // directly to the main screen.
                        String registrationId = FirebaseInstanceId.getInstance().getToken();
                        setupDeviceRegistration(registrationId, true);
                    }

                    @Override
                    public void onError(Throwable error, boolean cancelled) {
                        // A failure here shows an error and ends the chain, so the main screen is
                        // not opened.
                        handleErrorMessage(error);
                    }
                });
    }

    /**
     * Creates a task to download Mobile Settings
     */
    private void setupMobileSettings() {
        Task<MobileSettings> task = WebserviceProvider.getInstance().mobileSettingsWebservice.getSettings();
        TaskManager.getInstance().startTask(
                currentActivity.getString(R.string.text_progress_retrieving_mobile_settings),
                task,
                new ITaskResultCallback<MobileSettings>() {
                    @Override
                    public void onComplete(MobileSettings result) {
                        manager.setObjectDataInAccount("MOBILE_SETTINGS", result);
                        // Reloads the stored account values into app so that setupTheming reads
                        // the freshly downloaded settings through app.mobileSettings.
                        setupAccountInformation();

                        setupTheming();
                    }

                    @Override
                    public void onError(Throwable error, boolean cancelled) {
                        // A failed download clears the stored settings and shows an error, and the
                        // chain ends here without continuing to theming.
                        manager.setObjectDataInAccount("MOBILE_SETTINGS", null);
                        handleErrorMessage(error);
                    }
                }
        );
    }

    private void setupServerTime() {
        if (app.serverInterfaceVersion.isOlderThan("1.1.7.0")) {
            setupLanguage();
        } else {
            Task<RemoteServerTime> task = WebserviceProvider.getInstance().mobileSettingsWebservice.getServerTime();
            TaskManager.getInstance().startTask(
                    currentActivity.getString(R.string.text_progress_retrieving_server_time),
                    task,
                    new ITaskResultCallback<RemoteServerTime>() {
                        @Override
                        public void onComplete(final RemoteServerTime result) {
                            app.serverTime = result;
                            Calendar calendar = Calendar.getInstance();
                            // Compares device clock with server clock in milliseconds; the
                            // absolute value makes a device running ahead or behind count the
                            // same. Exceeding FIVE_MINUTES does not stop startup: the notice is
                            // shown and setupLanguage still runs once it is confirmed.
                            if (Math.abs(calendar.getTimeInMillis() - result.serverTime.getTime()) > FIVE_MINUTES) {
                                AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
                                dialog.setTitle(currentActivity.getString(R.string.title_dialog_notification));
                                dialog.setMessage(currentActivity.getString(R.string.text_error_server_time_difference));
                                dialog.setButton(currentActivity.getString(R.string.text_dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setupLanguage();
                                    }
                                });
                                dialog.show();
                            } else {
                                setupLanguage();
                            }
                        }

                        @Override
                        public void onError(Throwable error, boolean cancelled) {
                            // A failed server time request is not shown to the user; startup
                            // continues with the language step.
                            setupLanguage();
                        }
                    }
            );
        }
    }

    /**
     * Creates a task to download theming information
     */
    private void setupTheming() {
        if (app.serverInterfaceVersion.isOlderThan("1.1.7.0")
                || app.mobileSettings.listOfDisabledUsecases.contains("THEMING")) {
            setupMe();
        } else {
            // Applies the theme cached on the account before the download, so the screen is
            // branded while the request is running.
            BrandingTheme theming = (BrandingTheme) PlanonAccountManager.getInstance().getObjectDataFromAccount("THEMING", BrandingTheme.class);
            app.branding.setTheme(theming);

            // The server is asked for a theme that matches the aspect ratio of the device's real
            // window size.
            AspectRatio aspectRatio = new AspectRatio(app.getRealWindowSize(currentActivity.getWindowManager()));

            Task<BrandingTheme> task = WebserviceProvider.getInstance().themingWebservice.getThemingAndroid(ANDROID, aspectRatio.getHeight(), aspectRatio.getWidth());
            TaskManager.getInstance().startTask(
                    currentActivity.getString(R.string.text_progress_retrieving_theme),
                    task,
                    new ITaskResultCallback<BrandingTheme>() {
                        @Override
                        public void onComplete(BrandingTheme result) {
                            app.branding.setTheme(result);

                            manager.setObjectDataInAccount("THEMING", result);
                            setupMe();
                        }

                        @Override
                        public void onError(Throwable error, boolean cancelled) {
                            handleErrorMessage(error);
                        }
                    });
        }
    }

    /**
     * Creates a task to retrieve the version details from the webserver.
     */
    private void setupVersionInformation() {
        Task<VersionDetails> task = WebserviceProvider.getInstance().versionWebservice.getVersionDetails();
        TaskManager.getInstance().startTask(
                currentActivity.getString(R.string.text_progress_retrieving_version),
                task,
                new ITaskResultCallback<VersionDetails>() {
                    @Override
                    public void onComplete(VersionDetails result) {
                        // A failure in this step shows an error and ends the startup chain.
                        manager.setObjectDataInAccount("VERSION_DETAILS", result);
                        // Reloads the stored account values into app so that the version checks in
                        // the following steps use the versions just downloaded.
                        setupAccountInformation();

                        setupServerTime();
                    }

                    @Override
                    public void onError(Throwable error, boolean cancelled) {
                        handleErrorMessage(error);
                    }
                });
    }

    /**
     * Starts a new activity
     *
     * @param currentActivity  The current activity to start the new activity from
     * @param clz              the class of the activity to start
     * @param keepHistory      true to keep the current activity; false finishes it and starts a new task
     * @param extras           any extras to send to the activity
     * @param createdFromFresh true if the configured transition animation should be applied
     */
    private void startActivity(Activity currentActivity, Class clz, boolean keepHistory, HashMap<String, Object> extras, boolean createdFromFresh) {
        Intent intent = new Intent(currentActivity, clz);
        // Every navigation makes the calling activity the current one, which the dialogs and task
        // callbacks use.
        setContext(currentActivity);
        if (extras != null) {
            // Every started activity receives the extras map with "key_last_activity_finished"
            // set. This is true when the caller was finished. A map passed in by the caller is
            // changed in place.
            extras.put("key_last_activity_finished", !keepHistory);
        } else {
            extras = new HashMap<>();
            extras.put("key_last_activity_finished", !keepHistory);
        }
        // Home opens the object of a notification that started the app; a restarted start-up keeps it.
        if ((clz == HomeActivity.class || clz == StartupActivity.class) && currentActivity.getIntent().getBooleanExtra("notification", false)) {
            intent.putExtras(currentActivity.getIntent());
        }
        intent.putExtra("key_master_extras", extras);
        // Without history, the new activity starts a fresh task with the old task cleared, and the
        // calling activity is finished before the new one is started.
        if (!keepHistory) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            currentActivity.finish();
        }
        currentActivity.startActivity(intent);
        // When createdFromFresh is false, the caller applies its own transition, as goToMainScreen
        // does.
        if (createdFromFresh) {
            overridePendingTransition(currentActivity);
        }
    }

    /**
     * Verifies the entered password is correct
     *
     * @param password The entered password to verify
     */
    private void verifyPassword(final String password) {

        // An empty or whitespace-only password is refused locally without a server call, and the
        // prompt is reopened with the invalid-credentials message.
        if (password.trim().length() <= 0) {
            performForceRelogin(currentActivity.getString(R.string.text_error_credentials_invalid));
            return;
        }
        WebServiceClient.getInstance().resetLogoutState();
        // The password is applied to the web service layer before calling getMe, so that the call
        // itself checks the credentials. It is only stored on the account after the call succeeds.
        WebServiceData.getInstance().setPassword(password);
        if (currentActivity instanceof BasePlanonActivity) {
            ((BasePlanonActivity) currentActivity).setForceRelogin(true);
            ((BasePlanonActivity) currentActivity).progress.show();
            ((BasePlanonActivity) currentActivity).alertDialog.dismiss();
        }

        Task<Person> task = WebserviceProvider.getInstance().userWebservice.getMe();
        TaskManager.getInstance().startTask(
                currentActivity.getString(R.string.text_please_wait),
                currentActivity.getString(R.string.text_progress_checking_credentials),
                task,
                new ITaskResultCallback<Person>() {
                    @Override
                    public void onComplete(Person result) {
                        manager.setPasswordForAccount(password);

                        HashMap<String, Object> extras = new HashMap<>();
                        extras.put("key_force_relogin", Boolean.TRUE.toString());
                        // Restarts the startup screen with the relogin flag set, so that
                        // performStartupChecks skips the prompt on its first pass.
                        goToStartup(currentActivity, extras);
                    }

                    @Override
                    public void onError(Throwable error, boolean cancelled) {
                        // Drops the rejected password from the web service layer before showing
                        // the prompt again with the server's error text.
                        WebServiceData.getInstance().setPassword(null);
                        String err = error.getLocalizedMessage();
                        performForceRelogin(err);
                    }
                });
    }

    /**
     * Adds the passed activity to the backstack list
     *
     * @param activity the activity to add to the backstack
     */
    public void addActivityToBackStack(Activity activity) {
        backstackList.add(activity);
    }

    /**
     * Gets the size of the backstack
     *
     * @return the size of the backstack
     */
    public int getBackStackCount() {
        return backstackList.size();
    }

    /**
     * Determines what screen to go to for switch sensor on menu
     *
     * @param fromActivity the activity to navigate from
     * @param context      the context of the application
     */
    public void goToAWM(Activity fromActivity, Context context) {
        // Opens the sensor options screen while no IoT sensor configuration is saved in default
        // preferences. Once one is saved, it opens the type selection screen.
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("key_iot_sensor_configuration", null);
        if (key == null) {
            goToSelectSensorOptionsScreen(fromActivity, true);
        } else {
            goToSelectBurnSensorScreen(fromActivity, true);
        }
    }

    /**
     * Navigates to the Asset screen
     *
     * @param fromActivity The activity to navigate from
     * @param extras       any extras that should be passed to the screen
     */
    public void goToAssetScreen(Activity fromActivity, HashMap<String, Object> extras, boolean keepHistory) {
        startActivity(fromActivity, AssetActivity.class, keepHistory, extras, true);
    }

    /**
     * Navigates to the barcode scanner screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToBarcodeScannerScreen(Activity fromActivity) {
        startActivity(fromActivity, BarcodeScannerActivity.class, true, null, true);
    }

    /**
     * Navigates to the old Flexible workspace screen that displays a flexible workspace on a floor plan
     *
     * @param fromActivity The activity to navigate from
     */
    @Deprecated
    public void goToCompatFlexibleWorkspaceFloorplanScreen(Activity fromActivity) {
        startActivity(fromActivity, CompatFlexibleWorkspaceFloorplanActivity.class, true, null, true);
    }

    /**
     * Navigates to the old Floor Plan screen for backwards compat
     *
     * @param fromActivity The activity to navigate from
     */
    @Deprecated
    public void goToCompatFloorPlan(Activity fromActivity) {
        startActivity(fromActivity, CompatFloorplanActivity.class, true, null, true);
    }

    /**
     * Helper method for navigation to the edit personal details screen
     *
     * @param fromActivity The activity to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToEditPersonalDetailsScreen(Activity fromActivity, HashMap<String, Object> extras) {
        startActivity(fromActivity, EditPersonalDetailsActivity.class, true, extras, true);
    }

    /**
     * Helper method for navigation to the flexible workspace screen that displays a flexible workspace on a floor plan
     *
     * @param fromActivity The Activity to navigate from
     */
    public void goToFlexibleWorkspaceFloorplanScreen(Activity fromActivity) {
        startActivity(fromActivity, FlexibleWorkspaceFloorplanActivity.class, true, null, true);
    }

    /**
     * Helper method for navigation to the flexible workspace screen
     *
     * @param fromActivity The activity to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToFlexibleWorkspaceScreen(Activity fromActivity, HashMap<String, Object> extras, boolean keepHistory) {
        startActivity(fromActivity, FlexibleWorkspaceActivity.class, keepHistory, extras, true);
    }

    /**
     * Navigates to the Floor Plan Screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToFloorPlan(Activity fromActivity) {
        startActivity(fromActivity, FloorplanActivity.class, true, null, true);
    }

    /**
     * Helper method for navigation to the location model screen
     *
     * @param fromActivity The activity instance to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToIoTLocationModel(Activity fromActivity, boolean keepHistory, HashMap<String, Object> extras) {
        startActivity(fromActivity, IotLocationModelActivity.class, keepHistory, extras, true);
    }

    /**
     * Navigates to the login choice screen
     */
    public void goToLoginChoice(Activity fromActivity) {
        startActivity(fromActivity, LoginChoiceActivity.class, false, null, true);
    }

    /**
     * Helper method for navigation to the main screen
     *
     * @param fromActivity The activity instance to navigate from
     * @param keepHistory  true to keep the current activity, false to finish it
     */
    public void goToMainScreen(Activity fromActivity, boolean keepHistory) {
        // Passes createdFromFresh as false so that the slow fade-in used here is not replaced by
        // the configured animations.
        startActivity(fromActivity, HomeActivity.class, keepHistory, null, false);
        fromActivity.overridePendingTransition(R.anim.splash_fade_in_slow, 0);
    }

    /**
     * Navigates to the my actions screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToMyActionsScreen(Activity fromActivity) {
        startActivity(fromActivity, MyActionsActivity.class, true, null, true);
    }

    /**
     * Navigates to the my assets screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToMyAssetScreen(Activity fromActivity) {
        startActivity(fromActivity, MyAssetsActivity.class, true, null, true);
    }

    /**
     * Navigates to the my incidents screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToMyIncidentsScreen(Activity fromActivity) {
        startActivity(fromActivity, MyIncidentsActivity.class, true, null, true);
    }

    /**
     * Navigates to the my reservations screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToMyReservationScreen(Activity fromActivity) {
        startActivity(fromActivity, MyReservationsActivity.class, true, null, true);
    }

    /**
     * Helper method for navigation to the People screen
     *
     * @param fromActivity The activity to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToPersonDetailsScreen(Activity fromActivity, HashMap<String, Object> extras, boolean keepHistory) {
        startActivity(fromActivity, PersonDetailsActivity.class, keepHistory, extras, true);
    }

    /**
     * Helper method for navigation to the QR to NFC screen
     *
     * @param fromActivity The activity instance to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToQrToNFCWriterScreen(Activity fromActivity, boolean keepHistory, HashMap<String, Object> extras) {
        startActivity(fromActivity, QrToNfcWriterActivity.class, keepHistory, extras, true);
    }

    /**
     * Helper method for navigation to the room screen
     *
     * @param fromActivity The activity to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToRoomScreen(Activity fromActivity, HashMap<String, Object> extras, boolean keepHistory) {
        startActivity(fromActivity, RoomActivity.class, keepHistory, extras, true);
    }

    /**
     * Helper method for navigation to the search person screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToSearchPersonScreen(Activity fromActivity) {
        startActivity(fromActivity, SearchPersonActivity.class, true, null, true);
    }

    /**
     * Helper method for navigation to the Burn Sensor screen
     *
     * @param fromActivity The activity to navigate from
     * @param keepHistory  true to keep the current activity, false to finish it
     */
    public void goToSelectBurnSensorScreen(Activity fromActivity, boolean keepHistory) {
        startActivity(fromActivity, IoTTypeSelectActivity.class, keepHistory, null, true);
    }

    /**
     * Helper method for navigation to the IoT sensor options screen
     *
     * @param fromActivity The activity to navigate from
     * @param keepHistory  true to keep the current activity, false to finish it
     */
    public void goToSelectSensorOptionsScreen(Activity fromActivity, boolean keepHistory) {
        startActivity(fromActivity, IoTSensorOptionsActivity.class, keepHistory, null, true);
    }

    /**
     * Helper method for navigation to the settings screen
     *
     * @param fromActivity The activity to navigate from
     * @param keepHistory  true to keep the current activity, false to finish it
     */
    public void goToSettings(Activity fromActivity, boolean keepHistory) {
        startActivity(fromActivity, SettingsActivity.class, keepHistory, null, true);
    }

    /**
     * Helper method for navigation to the startup screen. This screen handles server calls to determine
     * appropriate screen
     *
     * @param fromActivity The activity to navigate from
     */
    public void goToStartup(Activity fromActivity) {
        goToStartup(fromActivity, null);
    }


    /**
     * Helper method for navigation to the startup screen. This screen handles server calls to determine
     * appropriate screen
     *
     * @param fromActivity The activity instance to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToStartup(Activity fromActivity, HashMap<String, Object> extras) {
        startActivity(fromActivity, StartupActivity.class, false, extras, true);
    }

    /**
     * Helper method for navigation to the WebView screen
     *
     * @param fromActivity The activity to navigate from
     * @param extras       Any extras to pass to the screen
     */
    public void goToWebViewScreen(Activity fromActivity, HashMap<String, Object> extras) {
        startActivity(fromActivity, WebViewActivity.class, true, extras, true);
    }

    public void openScreenFromGenericTypeObject(Activity fromActivity, String jsonGTO, boolean extraScanned) {
        if (jsonGTO == null) return;
        // A JSON string that does not deserialize leaves the type as None, which opens no screen
        // and shows no message.
        GenericTypeObject gto = (GenericTypeObject) JsonObjectSerializer.fromJson(jsonGTO, GenericTypeObject.class);
        PnType gtoType = PnType.None;
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("key_generic_type_object", jsonGTO);
        if (extraScanned) {
            extras.put("key_scanned", true);
        }
        if (gto != null) {
            gtoType = gto.type;
        }
        switch (gtoType) {
            case Asset:
                goToAssetScreen(fromActivity, extras, true);
                break;
            case Person:
                goToPersonDetailsScreen(fromActivity, extras, true);
                break;
            case Room:
                goToRoomScreen(fromActivity, extras, true);
                break;
            case FlexibleWorkspace:
                extras.put("key_pn_code", gto.ID);
                goToFlexibleWorkspaceScreen(fromActivity, extras, true);
                break;
            // Task objects do not open a single item; they open the incident list instead.
            case Task:
                goToMyIncidentsScreen(fromActivity);
                break;
            case None:
                break;
            // Any other known type is reported to the user as an unsupported code.
            default:
                Notifier.info(fromActivity.getString(R.string.text_error_code_not_supported));
                break;
        }
    }

    /**
     * Applies the pending transition animations to the passed in activity. Animations are set by the
     * setAnimations method. Default is splash_fade_in and splash_fade_out
     *
     * @param fromActivity the activity to apply the animation to
     */
    public void overridePendingTransition(Activity fromActivity) {
        fromActivity.overridePendingTransition(beginAnimation, endAnimation);
    }

    /**
     * Parses the notification if provided.
     *
     * @param currentActivity The current running activity
     * @param id              The id of the object
     * @param typeCode        The type code of the object
     * @return True if the notification was able to be parsed, false if it could not be parsed
     */
    public boolean parseNotification(Activity currentActivity, String id, short typeCode) {
        PnType type = PnType.None;

        try {
            type = PnType.getCodeFromShort(typeCode);
            // A known type also needs an id. A null id returns false without opening a screen.
            if (type == PnType.None ||
                    (type != PnType.None && id == null)) {
                return false;
            }
        } catch (PnTypeNotDefinedException e) {
            e.printStackTrace();
            return false;
        }

        GenericTypeObject gto = new GenericTypeObject(id, type);

        openScreenFromGenericTypeObject(currentActivity, JsonObjectSerializer.toJson(gto), true);
        return true;
    }

    /**
     * Removes the passed in activity from the backstack list. Invalidates the SSO login once the backstack is empty.
     *
     * @param activity an activity to remove from the backstack
     */
    public void removeActivityFromBackStack(Activity activity) {
        // Removes one occurrence of the activity. The SSO login is invalidated once no tracked
        // activity is left.
        backstackList.remove(activity);
        if (backstackList.isEmpty()) {
            WebServiceData.getInstance().invalidateLoginSSO();
        }
    }

    /**
     * Sets the animations for activities navigation to and from the activity
     *
     * @param beginAnimation The animation that should happen at the beginning of transition. Example: activity_fade_in
     * @param endAnimation   The animation that should happen at the end of transition. Example: activity_fade_out
     */
    public void setAnimations(int beginAnimation, int endAnimation) {
        this.beginAnimation = beginAnimation;
        this.endAnimation = endAnimation;
    }


    /**
     * Sets the animations for activities navigation to and from the activity
     *
     * @param beginAnimation The animation that should happen at the beginning of transition. Example: activity_fade_in
     */
    public void setBeginAnimation(int beginAnimation) {
        setAnimations(beginAnimation, endAnimation);
    }

    /**
     * Sets the current activity context and fetches the exception localizer
     *
     * @param currentActivity the activity that is currently in focus
     */
    public void setContext(Activity currentActivity) {
        this.currentActivity = currentActivity;
        // The localizer is created again for each new current activity.
        localizer = new PnExceptionLocalizer<>(currentActivity, PnResponseException.class);
    }

    /**
     * Sets the animations for activities navigation to and from the activity
     *
     * @param endAnimation The animation that should happen at the end of transition. Example: activity_fade_out
     */
    public void setEndAnimation(int endAnimation) {
        setAnimations(beginAnimation, endAnimation);
    }

    /**
     * Copies locally stored account data into app: versions, mobile settings and locale. Values
     * missing from the account leave the current app values unchanged.
     */
    public void setupAccountInformation() {
        VersionDetails versionDetails = (VersionDetails) manager.getObjectDataFromAccount("VERSION_DETAILS", VersionDetails.class);
        if (versionDetails != null) {
            app.serverInterfaceVersion = new StringVersion(versionDetails.clientVersion);
            app.appServerVersion = new StringVersion(versionDetails.appserverVersion);
            // The web service layer receives the same interface version as app, so that
            // version-dependent requests agree.
            WebServiceData.getInstance().setServerInterfaceVersion(app.serverInterfaceVersion);
        }

        MobileSettings settings = (MobileSettings) manager.getObjectDataFromAccount("MOBILE_SETTINGS", MobileSettings.class);
        if (settings != null) {
            app.mobileSettings = settings;
        }

        String language = manager.getStringDataFromAccount("locale");
        if (language != null) {
            app.language = language;
            app.setLocale();
        }
    }

    /**
     * Registers the android device in the server
     *
     * @param generatedToken  the token for the device created by firebase
     * @param performMainStep true if the next step should be executed
     */
    public void setupDeviceRegistration(String generatedToken, final boolean performMainStep) {
        final PlanonAccountManager accountManager = PlanonAccountManager.getInstance();
        // Skips registration when the account is already registered or no token is available. The
        // main screen is still opened when requested.
        if (accountManager.isAccountDeviceRegistered() ||
                generatedToken == null) {
            if (performMainStep) {
                goToMainScreen(currentActivity, false);
            }
            return;
        }

        try {
            String password = "";
            // A password is only sent for two-way users. All others register with an empty
            // password.
            if (accountManager.isCurrentUserTwoWay()) {
                password = accountManager.getPasswordFromAccount();
            }

            // Falls back to the OS release string only when there is no current activity.
            // Otherwise the app's own version name is used.
            String version = Build.VERSION.RELEASE;
            if (currentActivity != null) {
                version = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
            }
            accountManager.setStringDataInAccount("device_version", version);
            accountManager.setStringDataInAccount("device_registration_id", generatedToken);

            Task<Void> task = WebserviceProvider.getInstance().deviceRegisterWebservice.registerDevice(password, ANDROID, version, generatedToken);
            TaskManager.getInstance().startTask(
                    currentActivity.getString(R.string.text_progress_registering_device),
                    task,
                    new ITaskResultCallback<Void>() {
                        @Override
                        public void onComplete(Void result) {
                            // Registration is only marked as done when a current activity exists
                            // at completion.
                            if (currentActivity != null) {
                                accountManager.setBooleanValueInAccount("device_registered", true);
                            } else {
                                accountManager.setBooleanValueInAccount("device_registered", false);
                            }

                            if (performMainStep) {
                                goToMainScreen(currentActivity, false);
                            }
                        }

                        @Override
                        public void onError(Throwable error, boolean cancelled) {
                            // A failed registration is not shown to the user. It is marked as not
                            // registered so that a later startup tries again, and navigation goes
                            // on.
                            accountManager.setBooleanValueInAccount("device_registered", false);

                            if (performMainStep) {
                                goToMainScreen(currentActivity, false);
                            }
                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {
            if (performMainStep) {
                goToMainScreen(currentActivity, false);
            }
            e.printStackTrace();
        }
    }

    /**
     * Starts up the login flow
     *
     * @param fromActivity The current activity. If null, the previous activity will be used
     */
    public void startUp(Activity fromActivity, boolean firstTime) {
        // The account integrity check runs first, so that the account checks below see its result.
        manager.checkIntegrityOfActiveAccount();
        // A null argument keeps the previously set current activity.
        if (fromActivity != null) {
            currentActivity = fromActivity;
        }

        // If there are no accounts, always go to the login screen
        if (!manager.hasAccounts()) {
            goToLoginChoice(currentActivity);
            return;
        }

        // In case there is no active account, go to the settings screen.
        if (manager.getActiveAccount() == null) {
            goToSettings(currentActivity, false);
            return;
        }

        // Locally stored data is loaded first so that performStartupChecks can decide on relogin
        // before any network call.
        setupAccountInformation(); // Load the account information that is stored locally.

        performStartupChecks(firstTime);
    }
}
