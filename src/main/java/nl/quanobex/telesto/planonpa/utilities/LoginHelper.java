/*
 * Signs a user in against the remote web service and keeps a matching Android account. Each login
 * path writes URL, username, password and the SSL flag into the shared WebServiceData singleton
 * and sets a temporary account on PlanonAccountManager. It then runs a getMe task through
 * TaskManager and reports the Person or the error to the registered OnLoginResultListener. The
 * two-step path runs getMe with the first password, logs out, and runs getMe again with the
 * second. The listener must be set before any login call, because every callback uses it without a
 * null check.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

/**
 * This class is used to login using the webservice provider class. It also handles account creation in the account manager
 *
 */

public class LoginHelper {

    private final Context context;
    private OnLoginResultListener loginResultListener;
    private String newPass;
    private String backupPass;
    /**
     * Both login methods copy this into WebServiceData, and createOrEditAccount stores it as
     * "true" or "false" user data, so set it before calling either.
     */
    private boolean ignoreSSL=false;

    public LoginHelper(Context context){
        this.context = context;
    }

    /**
     * Puts the password saved in the stored account back into the shared WebServiceData. This
     * happens only when both the URL and the username equal the account's "domain" and "username"
     * user data; otherwise the failed password stays. It is called only on the failure paths of
     * the temporary-password step.
     */
    private void checkPasswordCorruption(WebServiceData webServiceData) {
        PlanonAccountManager accountManager = PlanonAccountManager.getInstance();

        if (webServiceData.getUrl().equals(accountManager.getStringDataFromAccount("domain")) &&
                webServiceData.getUsername().equals(accountManager.getStringDataFromAccount("username"))) {
            webServiceData.setPassword(accountManager.getPasswordFromAccount());
        }
    }

    public Account createOrEditAccount(String url, String username, String password, String loginType) {
        AccountManager accountManager = AccountManager.get(context);

        // Only one trailing slash is removed, and the trimmed URL is what gets stored as "domain".
        if (url.endsWith("/")){
            url = url.substring(0,url.length()-1);
        }
        // Skips up to and including "://" by jumping three characters past the first colon; with
        // no colon, indexOf returns -1 and the first two characters are dropped.
        String domainAlias = url.substring(url.indexOf(':') + 3); // remove URL parts for email login
        // Because the username is upper-cased, the same user typed in any case maps to one
        // account, while the host part is compared as typed.
        String accountAlias = String.format("%s@%s", username.toUpperCase(), domainAlias);
        //check if account exists already ,edit account if it does
        Account[] accounts = accountManager.getAccountsByType("nl.quanobex.telest.account.planonpa");

        for (Account account : accounts) {
            Log.d("account",account.name +" TYPE: "+account.type);

            if (account.name.equals(accountAlias)) {
                accountManager.setUserData(account, "logged_out", null);
                accountManager.setPassword(account, password);
                return account;
            }
        }

        Bundle bundle = new Bundle();
        Account account = new Account(accountAlias, "nl.quanobex.telest.account.planonpa");

        //Use the AccountManager to add the account to the system. This will fail if there is already this SAME alias saved.
        accountManager.addAccountExplicitly(account, password, bundle);
        // The user data is set after addAccountExplicitly so that it attaches to the account just
        // added.
        accountManager.setUserData(account, "domain", url);
        accountManager.setUserData(account, "username", username);
        accountManager.setUserData(account, "ignoreSSL", String.valueOf(ignoreSSL));
        accountManager.setUserData(account, "loginType", loginType);

        return account;
    }

    /**
     * Last step of the two-step login, run right after the logout. It resets the client's logout
     * state, puts the new password into the shared data and fetches the current user with it.
     */
    private void loginWithNewPassword(final WebServiceData webServiceData, final String password){

        WebServiceClient.getInstance().resetLogoutState();
        webServiceData.setPassword(password);
        Task<Person> getMeTask = WebserviceProvider.getInstance().userWebservice.getMe();
        TaskManager.getInstance().startTask(getMeTask, new ITaskResultCallback<Person>() {

            @Override
            public void onComplete(Person result) {
                if (result != null) {
                    loginResultListener.onLoginSuccess(result);
                } else {
                    loginResultListener.onLoginFailed(new PnResponseException("Login failed", 148));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean canceled) {
                throwable.printStackTrace();
                loginResultListener.onLoginFailed((Exception) throwable);
            }
        });
    }

    /**
     * First step of the two-step login; the shared data already holds the temporary password. On
     * success the session is logged out and loginWithNewPassword continues with password, which
     * loginTwoWayAuth passes in as the new password. On a null result or an error, the temporary
     * account is cleared and the stored password restored before failure is reported.
     */
    private void loginWithTemporaryPassword(final String password, final WebServiceData webServiceData){

        Task<Person> getMeTask = WebserviceProvider.getInstance().userWebservice.getMe();
        TaskManager.getInstance().startTask(getMeTask, new ITaskResultCallback<Person>() {

            @Override
            public void onComplete(Person result) {
                if (result == null) {
                    PlanonAccountManager.getInstance().setTempAccount(null,true);
                    checkPasswordCorruption(webServiceData);
                    loginResultListener.onLoginFailed(new PnResponseException("Login failed", 148));
                    return;
                }
                // The second login starts only after logout completes; a logout error ends the
                // flow without clearing the temporary account.
                Task<Void> logout = WebserviceProvider.getInstance().userWebservice.logout();
                TaskManager.getInstance().startTask(logout, new ITaskResultCallback<Void>() {
                    @Override
                    public void onComplete(Void result) {
                        loginWithNewPassword(webServiceData, password);
                    }

                    @Override
                    public void onError(Throwable throwable, boolean canceled) {
                        throwable.printStackTrace();
                        loginResultListener.onLoginFailed((Exception) throwable);
                    }
                });
            }

            @Override
            public void onError(Throwable throwable, boolean canceled) {
                throwable.printStackTrace();
                PlanonAccountManager.getInstance().setTempAccount(null,true);
                checkPasswordCorruption(webServiceData);
                loginResultListener.onLoginFailed((Exception) throwable);
            }
        });
    }

    public boolean isIgnoreSSL() {
        return ignoreSSL;
    }
    /**
     * Login using the regular way of typing a password (no 2-way-auth)
     *
     * @param domain: for example https://planon.example/
     * @param username: for example ADMIN
     * @param password: for example: welcome
     */
    public void login(String domain, String username, String password, String newPass){

        this.newPass = newPass;

        // With a cloud session present, a non-null password clears the login details so the
        // password is used, and a null password uses the cloud session as the login details
        // instead. Without a cloud session neither branch runs.
        if (password != null && WebServiceData.getInstance().getCloudSession() != null) {
            WebServiceData.getInstance().setLoginDetails(null);
        } else if (WebServiceData.getInstance().getCloudSession() != null) {
            WebServiceData.getInstance().setLoginDetails(WebServiceData.getInstance().getCloudSession());
        }
        String domainAlias = domain.substring(domain.indexOf(':') + 3); // remove URL parts for email login
        String accountAlias = String.format("%s@%s", username, domainAlias);
        Account account = new Account(accountAlias,"nl.quanobex.telest.account.planonpa");
        final PlanonAccountManager planonAccountManager = PlanonAccountManager.getInstance();
        planonAccountManager.setTempAccount(account,true); // get the right temporary account

        WebServiceClient.getInstance().resetLogoutState(); // let webserviceclient know we're logged in again

        final WebServiceData webServiceData = WebServiceData.getInstance();
        // The URL is trimmed of surrounding whitespace here, but the alias above was built from
        // the untrimmed domain.
        webServiceData.setUrl(domain.trim());
        webServiceData.setUsername(username);
        webServiceData.setPassword(password);
        webServiceData.setIgnoreSSL(ignoreSSL);

        Task<Person> getMeTask = WebserviceProvider.getInstance().userWebservice.getMe();
        TaskManager.getInstance().startTask(getMeTask, new ITaskResultCallback<Person>() {
            @Override
            public void onComplete(Person result) {
                if (result != null) {
                    loginResultListener.onLoginSuccess(result);
                } else {
                    loginResultListener.onLoginFailed(new PnResponseException("Login failed", 148));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean canceled) {
                throwable.printStackTrace();
                // Only the error path clears the temporary account; a null result leaves it set.
                planonAccountManager.setTempAccount(null,true);
                loginResultListener.onLoginFailed((Exception) throwable);
            }
        });
    }

    /**
     * Login using 2-way-auth, meaning you login with a temporary password, logout again and login with the new password.
     * We need to reset the password as well because you are logged out if you do one of the following:
     * - change your password
     * - login with a new password
     * @param domain: for example https://planon.example/
     * @param username: for example ADMIN
     * @param password: for example: welcome
     */
    public void loginTwoWayAuth(String domain, String username, String password, String newPass){

        // No cloud-session handling is done here. password is the temporary password sent first,
        // and newPass is the one used after the logout.
        this.newPass = newPass;
        WebServiceClient.getInstance().resetLogoutState();

        String domainAlias = domain.substring(domain.indexOf(':') + 3); // remove URL parts for email login
        String accountAlias = String.format("%s@%s", username, domainAlias);
        Account account = new Account(accountAlias,"nl.quanobex.telest.account.planonpa");
        PlanonAccountManager.getInstance().setTempAccount(account,true); // get the right temporary account

        final WebServiceData webServiceData = WebServiceData.getInstance();
        webServiceData.setUrl(domain.trim());
        webServiceData.setUsername(username);
        webServiceData.setPassword(password);
        webServiceData.setIgnoreSSL(ignoreSSL);

        loginWithTemporaryPassword(newPass, webServiceData);
    }

    public void setIgnoreSSL(boolean ignoreSSL) {
        this.ignoreSSL = ignoreSSL;
    }
    public void setOnLoginResultListener(OnLoginResultListener loginResultListener){
        this.loginResultListener = loginResultListener;
    }

    /**
     * This class itself calls only onLoginSuccess and onLoginFailed.
     */
    public interface OnLoginResultListener{
        void onLoginSuccess(Person person);
        void onLoginFailed(Exception exception);
        void onSslCertificateFailed();
        void onLoginCancelled();
    }
}
