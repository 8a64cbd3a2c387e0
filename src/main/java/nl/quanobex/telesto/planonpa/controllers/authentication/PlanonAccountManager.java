/*
 * Tracks which device account of one fixed type is the signed-in one and stores per-account
 * settings as AccountManager user data strings, with booleans written as "true"/"false" and
 * objects as JSON. A single instance, created by Initialize, keeps the platform AccountManager and
 * the Context in static fields. The active account is cached in memory, mirrored by an
 * IS_ACTIVE_ACCOUNT flag on each account, and can be overridden by a temporary account. The data
 * getters and setters that take an Account fall back to the cached active one when it is null.
 * Both logout paths unregister the device and notify the web service, then remove the account
 * through AccountManager callbacks and reset the shared login state.
 */
package nl.quanobex.telesto.planonpa.controllers.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

public class PlanonAccountManager {

    /**
     * Same string is passed literally to addAccount, so both must be changed together or new
     * accounts will not be listed by getAccountList.
     */
    public static final String ACCOUNT_TYPE = "nl.quanobex.telest.account.planonpa";

    /**
     * Legacy location of the active account's name; convertOldAccounts moves it into
     * IS_ACTIVE_ACCOUNT flags and deletes it.
     */
    private static final String ACCOUNT_USERNAME_PREFERENCE_KEY = "preferences.account.username";

    /**
     * Set once by Initialize; later Initialize calls keep the first instance and ignore their
     * context.
     */
    private static PlanonAccountManager instance = null;
    private static AccountManager accountManager;
    /**
     * Static so deleteActiveAccount's callback and convertOldAccounts can reach preferences; it
     * holds whatever context was given to the first Initialize.
     */
    private static Context context;
    /**
     * In-memory cache of the active account; getActiveAccount fills it lazily from the
     * IS_ACTIVE_ACCOUNT flags when empty.
     */
    private Account activeAccount;
    /**
     * When set, getActiveAccount returns it ahead of activeAccount, so string and password reads
     * without an Account go to it.
     */
    private Account tempAccount;

    private PlanonAccountManager(Context context) {
        PlanonAccountManager.context = context;
        accountManager = AccountManager.get(context);

        // Runs during construction, so the legacy preference is migrated before any caller can
        // query the active account.
        convertOldAccounts();
    }

    public static void Initialize(Context context) {
        if (instance == null) {
            instance = new PlanonAccountManager(context);
        }
    }

    // Moves the active account marker from the old preference key into the account user data.
    private void convertOldAccounts() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PlanonAccountManager.context);
        String accountName = pref.getString(ACCOUNT_USERNAME_PREFERENCE_KEY, null);

        if (accountName != null) {
            Account[] accountList = getAccountList();

            // Example: with accounts A and B and the preference holding A's name, A gets "true"
            // and B gets "false"; if no name matches, every account gets "false".
            for(Account account : accountList){
                if (account.name.equals(accountName)){
                    setBooleanValueInAccount("IS_ACTIVE_ACCOUNT", true, account);
                }
                else {
                    setBooleanValueInAccount("IS_ACTIVE_ACCOUNT", false, account);
                }
            }

            // Removing the key makes the migration a no-op on every later construction.
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(ACCOUNT_USERNAME_PREFERENCE_KEY);
            editor.apply();
        }
    }

    public static PlanonAccountManager getInstance() {
        if (instance == null) {
            // Falls back to constructing with a null context when Initialize was never called.
            Initialize(null);
        }
        return instance;
    }

    public void addAccount(Activity activity, AccountManagerCallback<Bundle> callback) {
        accountManager.addAccount("nl.quanobex.telest.account.planonpa", null, null, null, activity, callback, null);
    }

    /**
     * Drops the cached active account when the platform no longer lists it, for example after it
     * was removed in system settings.
     */
    public void checkIntegrityOfActiveAccount() {
        if (activeAccount == null) {
            return;
        }

        boolean activeAccountFound = false;

        for (Account account : getAccountList()) {
            if (account.equals(activeAccount)) {
                activeAccountFound = true;
                break;
            }
        }

        if (!activeAccountFound) {
            // Goes through setActiveAccount rather than just nulling the field, so the flags,
            // device registration and login details are reset too.
            setActiveAccount(null);
        }
    }

    public void clearActiveAccount() {
        activeAccount = null;
    }

    /**
     * Clears both in-memory caches and writes IS_ACTIVE_ACCOUNT "false" on every account, so
     * getActiveAccount then finds nothing until a new account is flagged.
     */
    public void deactivateAllAccounts() {
        activeAccount = null;
        tempAccount = null;

        for(Account account : getAccountList()){
            setBooleanValueInAccount("IS_ACTIVE_ACCOUNT", false, account);
        }
    }

    /**
     * If the removal fails, the callback reports false and changes nothing. Otherwise it clears the
     * old username preference, drops the cached account, refreshes the connection data and reports
     * true.
     */
    public void deleteActiveAccount(final IResultHandler<Boolean> handler) {
        removeAccount(activeAccount, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                try {
                    if (!future.getResult()) {
                        handler.onComplete(false);
                        return;
                    }
                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    e.printStackTrace();
                    handler.onComplete(false);
                    return;
                }

                SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = appPreferences.edit();
                editor.remove(ACCOUNT_USERNAME_PREFERENCE_KEY);
                editor.apply();

                // setConnectionData resolves the account again through getActiveAccount, which may
                // return tempAccount or another account still flagged active; if none is found,
                // the login is invalidated.
                activeAccount = null;
                setConnectionData();
                handler.onComplete(true);
            }
        });
    }

    public Account[] getAccountList() {
        return accountManager.getAccountsByType(ACCOUNT_TYPE);
    }

    /**
     * Lookup order is tempAccount, then the cached activeAccount, then the first listed account
     * whose IS_ACTIVE_ACCOUNT reads "true", which is cached for later calls.
     */
    public Account getActiveAccount() {
        if (tempAccount != null) {
            return tempAccount;
        }
        else if (activeAccount != null) {
            return activeAccount;
        }

        Account[] accounts = getAccountList();

        if (accounts.length == 0) {
            return null;
        }

        for (Account account : accounts) {
            // A missing flag reads as null, which Boolean.parseBoolean turns into false, so
            // unflagged accounts are skipped.
            if (getBooleanDataFromAccount("IS_ACTIVE_ACCOUNT", account)) {
                activeAccount = account;
                return account;
            }
        }

        return null;
    }

    /**
     * Requires a cached activeAccount, but the JSON is read through getActiveAccount, so a set
     * tempAccount is the one whose PERSON_KEY is read.
     */
    public Person getActiveAccountPerson() {
        if (activeAccount != null) {
            String jsonPerson = getStringDataFromAccount("PERSON_KEY");

            if (jsonPerson != null) {
                return JsonObjectSerializer.fromJson(jsonPerson, Person.class);
            }
        }

        return null;
    }

    public boolean getBooleanDataFromAccount(String key) {
        return getBooleanDataFromAccount(key, activeAccount);
    }

    public boolean getBooleanDataFromAccount(String key, Account account) {
        Account selectedAccount = (account != null ? account : activeAccount);

        // Both operands are plain booleans, so the non-short-circuit & gives the same result as
        // &&.
        if ((selectedAccount != null) & (key != null)) {
            String result = accountManager.getUserData(selectedAccount, key);
            return Boolean.parseBoolean(result);
        }
        else {
            return false;
        }
    }

    /**
     * Reads only from the cached activeAccount, never from tempAccount, and returns null when the
     * key was never stored.
     */
    public Object getObjectDataFromAccount(String key, Class type) {
        if ((key != null) && (activeAccount != null)) {
            String value = accountManager.getUserData(activeAccount, key);

            if (value != null) {
                return JsonObjectSerializer.fromJson(value, type);
            }
        }

        return null;
    }

    /**
     * Goes through getActiveAccount, so a temp account created by setPasswordForAccount is where
     * the password is read from.
     */
    public String getPasswordFromAccount() {
        return accountManager.getPassword(getActiveAccount());
    }

    public String getPasswordFromAccount(Account account) {
        if (account != null) {
            return accountManager.getPassword(account);
        }

        return null;
    }

    public String getStringDataFromAccount(String key) {
        return getStringDataFromAccount(key, getActiveAccount());
    }

    public String getStringDataFromAccount(String key, Account account) {
        Account selectedAccount = (account != null ? account : activeAccount);

        if (key != null && selectedAccount != null) {
            return accountManager.getUserData(selectedAccount, key);
        }

        return null;
    }

    public boolean hasAccounts() {
        return getAccountList().length > 0;
    }

    public boolean isAccountDeviceRegistered() {
        return getBooleanDataFromAccount("device_registered");
    }

    /**
     * True only when domain and username are non-null on the current account and equal to those of
     * the given one; a null account falls back to the active account and so matches itself.
     */
    public boolean isActiveAccount(Account account) {
        if (activeAccount == null) {
            return false;
        }

        String domain = getStringDataFromAccount("domain");
        String accountDomain = getStringDataFromAccount("domain", account);
        String username = getStringDataFromAccount("username");
        String accountUsername = getStringDataFromAccount("username", account);

        return ((domain != null && domain.equals(accountDomain)) & (username != null && username.equals(accountUsername)));
    }

    /**
     * loginType is read through getActiveAccount, but the result is false whenever the cached
     * activeAccount is null, even if a temp account is set.
     */
    public boolean isCurrentUserSSO() {
        String loginType = getStringDataFromAccount("loginType");

        if (activeAccount == null || loginType == null) {
            return false;
        }

        return loginType.equals("LOGIN_TYPE_CLOUD");
    }

    public boolean isCurrentUserTwoWay() {
        String loginType = getStringDataFromAccount("loginType");

        if (loginType != null) {
            return loginType.equals("LOGIN_TYPE_TWOWAY");
        }

        return false;
    }

    /**
     * Does nothing when no account is cached as active; the handler is then never called.
     */
    public void logout(final IResultHandler<Exception> handler) {
        if (activeAccount != null) {
            XLog.debug("Logging out user...");

            // An empty password is not null, so the unregister request is sent; the handler here
            // only forwards an error and ignores success.
            unregisterDevice("", new IResultHandler<Exception>() {
                @Override
                public void onComplete(Exception error) {
                    if (error != null) {
                        handler.onComplete(error);
                    }
                }
            });

            WebserviceProvider.getInstance().userWebservice.logout().runTask();

            // Removal is requested right after the unregister and logout tasks are started, not
            // from inside either callback.
            removeAccount(activeAccount, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        boolean succesfull = future.getResult();

                        if (succesfull) {
                            // Passing null clears the active and temp caches, resets every
                            // account's flags and clears login details.
                            setActiveAccount(null);

                            nl.quanobex.telesto.webservice.impl.remote.WebServiceClient.getInstance().resetLogoutState();

                            if (handler != null) {
                                handler.onComplete(null);
                            }
                        }
                        else if (handler != null) {
                            handler.onComplete(new Exception("Failed to remove account"));
                        }
                    } catch (android.accounts.OperationCanceledException e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.onComplete(new Exception("Failed to remove account"));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.onComplete(new Exception("Failed to remove account"));
                        }
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.onComplete(new Exception("Failed to remove account"));
                        }
                    }
                }
            });
        }
    }

    public void logoutTwoWay(final IResultHandler<Exception> handler) {
        if (activeAccount != null) {
            String loginType = getStringDataFromAccount("loginType");

            if ("LOGIN_TYPE_TWOWAY".equals(loginType)) {
                XLog.debug("Logging out two-way user...");

                // For two-way accounts the stored password is used as the device id.
                final String deviceId = getPasswordFromAccount();
                final Task<Void> task = WebserviceProvider.getInstance().userWebservice.logoutTwoWay(deviceId);
                // The removal is chained to the logout task's completion, and the task only runs
                // after a successful unregister, giving the order unregister, mark devices,
                // logout, remove.
                task.setOnResultHandler(new IResultHandler<Task<Void>>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        removeAccount(activeAccount, new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                try {
                                    boolean succesfull = future.getResult();

                                    if (succesfull) {
                                        setActiveAccount(null);

                                        nl.quanobex.telesto.webservice.impl.remote.WebServiceClient.getInstance().resetLogoutState();

                                        if (handler != null) {
                                            handler.onComplete(null);
                                        }
                                    } else {
                                        handler.onComplete(new Exception("Failed to remove account"));
                                    }
                                } catch (android.accounts.OperationCanceledException e) {
                                    e.printStackTrace();
                                    handler.onComplete(new Exception("Failed to remove account"));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    handler.onComplete(new Exception("Failed to remove account"));
                                } catch (AuthenticatorException e) {
                                    e.printStackTrace();
                                    handler.onComplete(new Exception("Failed to remove account"));
                                }
                            }
                        });
                    }
                });

                unregisterDevice(deviceId, new IResultHandler<Exception>() {
                    @Override
                    public void onComplete(Exception error) {
                        if (error == null) {
                            // Every account is marked unregistered, not only the active one.
                            getInstance().markAllDevicesAsUnregisteredOnAccounts();
                            task.runTask();
                        } else {
                            // On an unregister error the logout task never runs, so the account is
                            // kept.
                            handler.onComplete(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes device_registered "false" on each account; isAccountDeviceRegistered reads this flag
     * for the active account.
     */
    public void markAllDevicesAsUnregisteredOnAccounts() {
        for (Account account : getAccountList()) {
            this.setBooleanValueInAccount("device_registered", false, account);
        }
    }

    public void removeAccount(Account account, android.accounts.AccountManagerCallback<Boolean> callback) {
        accountManager.removeAccount(account, callback, null);
    }

    /**
     * With a null account the final flag write finds no selected account and writes nothing, so
     * every account ends up inactive.
     */
    public void setActiveAccount(Account account) {
        if (account == null){
            clearActiveAccount();
        }

        tempAccount = null;
        // Done before assigning the new account, because deactivateAllAccounts also nulls
        // activeAccount.
        deactivateAllAccounts();
        markAllDevicesAsUnregisteredOnAccounts();
        activeAccount = account;

        setBooleanValueInAccount("IS_ACTIVE_ACCOUNT", true, account);

        // Clears login details and the client's logout state so the next request uses the new
        // account's credentials.
        WebServiceData.getInstance().setLoginDetails(null);
        WebServiceClient.getInstance().resetLogoutState();
    }

    public void setActiveAccountPerson(Person person) {
        if ((person != null) && (activeAccount != null)) {
            String json = JsonObjectSerializer.toJson(person);
            setStringDataInAccount("PERSON_KEY", json);
        }
    }

    public void setBooleanValueInAccount(String key, Boolean value) {
        setStringDataInAccount(key, value.toString(), activeAccount);
    }

    public void setBooleanValueInAccount(String key, Boolean value, Account account) {
        Account selectedAccount = (account != null ? account : activeAccount);

        if ((key != null) && (selectedAccount != null)) {
            setStringDataInAccount(key, value.toString(), selectedAccount);
        }
    }

    /**
     * Cases: no active account invalidates the login; a stored password with a cloud session
     * clears the login details; no password with a cloud session and loginType LOGIN_TYPE_CLOUD
     * uses that session as login details.
     */
    public void setConnectionData() {
        WebServiceData wsdata = WebServiceData.getInstance();

        if (getActiveAccount() == null) {
            if (WebserviceProvider.getInstance() != null) {
                wsdata.invalidateLogin();
            }
        }
        else {
            String username = getStringDataFromAccount("username");
            String password = getPasswordFromAccount();

            if ((password != null) && (wsdata.getCloudSession() != null)) {
                wsdata.setLoginDetails(null);
            }
            else if ((wsdata.getCloudSession() != null) && "LOGIN_TYPE_CLOUD".equals(getStringDataFromAccount("loginType"))) {
                wsdata.setLoginDetails(wsdata.getCloudSession());
            }

            String domain = getStringDataFromAccount("domain");

            // The URL, username and password are copied only when the web service provider
            // instance exists.
            if (WebserviceProvider.getInstance() != null) {
                wsdata.setUrl(domain);
                wsdata.setUsername(username);
                wsdata.setPassword(password);
            }
        }
    }

    public void setObjectDataInAccount(String key, Object value) {
        setObjectDataInAccount(key, value, activeAccount);
    }

    public void setObjectDataInAccount(String key, Object value, Account account) {
        Account selectedAccount = (account != null ? account : activeAccount);

        if ((key != null) && (selectedAccount != null)) {
            String json = JsonObjectSerializer.toJson(value);
            setStringDataInAccount(key, json, selectedAccount);
        }
    }

    /**
     * A new "tempaccount" Account with ACCOUNT_TYPE becomes tempAccount, so the second
     * getActiveAccount call returns it and the password is set on it.
     */
    public void setPasswordForAccount(String password) {
        // If there is no active account, set a temp account and use that as active account.
        if(getActiveAccount() == null){
            setTempAccount(new Account("tempaccount", ACCOUNT_TYPE), true);
        }

        accountManager.setPassword(getActiveAccount(), password);
    }

    public void setStringDataInAccount(String key, String value) {
        setStringDataInAccount(key, value, activeAccount);
    }

    public void setStringDataInAccount(String key, String value, Account account) {
        Account selectedAccount = (account != null ? account : activeAccount);

        if (key != null && selectedAccount != null) {
            accountManager.setUserData(selectedAccount, key, value);
        }
    }

    /**
     * The client logout state is always reset; login details are cleared only when
     * resetLoginDetails is true.
     */
    public void setTempAccount(Account tempAccount, boolean resetLoginDetails) {
        this.tempAccount = tempAccount;

        if (resetLoginDetails) {
            WebServiceData.getInstance().setLoginDetails(null);
        }

        WebServiceClient.getInstance().resetLogoutState();
    }

    /**
     * A null password reports a failure at once without calling the web service.
     */
    public void unregisterDevice(String password, final IResultHandler<Exception> resultHandler) {
        if (password != null) {
            String deviceType = "android";
            String deviceVersion;
            String deviceRegistrationId;

            // Prefers the version stored on the account and falls back to the running Android
            // release.
            if (getStringDataFromAccount("device_version") != null) {
                deviceVersion = getStringDataFromAccount("device_version");
            }
            else {
                deviceVersion = android.os.Build.VERSION.RELEASE;
            }

            // Prefers the current Firebase token and falls back to the id stored on the account,
            // which may itself be null.
            if (FirebaseInstanceId.getInstance().getToken() != null){
                deviceRegistrationId = FirebaseInstanceId.getInstance().getToken();
            }
            else {
                deviceRegistrationId = getStringDataFromAccount("device_registration_id");
            }

            Task<Void> unregisterDeviceTask = WebserviceProvider.getInstance().deviceRegisterWebservice.unregisterDevice(password, deviceType, deviceVersion, deviceRegistrationId);
            unregisterDeviceTask.setOnResultHandler(new IResultHandler<Task<Void>>() {
                @Override
                public void onComplete(Task<Void> result) {
                    // Success is reported whenever the task completes; the wrapped failure is sent
                    // only when the handler's own success call throws.
                    try {
                        resultHandler.onComplete(null);
                    } catch (Exception e) {
                        resultHandler.onComplete(new Exception("Failed to unregister device", e));
                    }
                }
            });

            unregisterDeviceTask.runTask();
        }
        else {
            resultHandler.onComplete(new Exception("Failed to unregister device"));
        }
    }
}
