package nl.quanobex.telesto.planonpa.controllers.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import nl.quanobex.telesto.planonpa.activities.login.LoginChoiceActivity;
import nl.quanobex.telesto.planonpa.activities.login.QrScanLoginActivity;
import nl.quanobex.telesto.planonpa.activities.login.UserPassLoginActivity;

/**
 * Implementation of the Abstract Account Authenticator used to authenticate a
 * user for an account.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    /**
     * New instance of the account authenticator.
     * 
     * @param context
     *            The application's context.
     */
    public AccountAuthenticator(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final Bundle options)
            throws NetworkErrorException {

        // Forward the user to the {@link LoginChoiceActivity} activity.
        final Intent intent = new Intent(context, LoginChoiceActivity.class);
        // The response travels with the intent so the login activity can report the outcome back
        // to the account manager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        // Bundle the intent and return it.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        // The operations that throw here are not supported by this authenticator; a framework
        // request for one of them fails with this exception rather than getting a result.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
            final Bundle options) throws NetworkErrorException {

        // Retrieve the User Account Manager.
        final AccountManager userManager = AccountManager.get(context);

        // Get the user credentials from the user manager.
        final String loginType = userManager.getUserData(account, "loginType");

        // Check the type of login used for the user.
        if (loginType != null && loginType.equals("LOGIN_TYPE_TWOWAY")) {

            // Forward the user to the {@link QrScanLoginActivity} activity.
            final Intent intent = new Intent(context, QrScanLoginActivity.class);
            // The QR path sends only the response and no stored user data.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            // Bundle the intent and return it.
            final Bundle qrScanBundle = new Bundle();
            qrScanBundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return qrScanBundle;

        } else {

            // Get the user credentials from the user manager.
            final String username = userManager.getUserData(account, "username");
            final String domain = userManager.getUserData(account, "domain");
            final String ignoreSSLStr = userManager.getUserData(account, "ignoreSSL");
            // parseBoolean returns false for a missing or unrecognised value, so SSL checks stay
            // on unless the stored value is "true".
            final boolean ignoreSSL = Boolean.parseBoolean(ignoreSSLStr);

            // Forward the user to the {@link UserPassLoginActivity} activity.
            final Intent intent = new Intent(context, UserPassLoginActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("domain", domain);
            intent.putExtra("ignoreSSL", ignoreSSL);

            // Mark the login as a credential confirmation.
            intent.putExtra("comfirmCredentials", true);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            // Bundle the intent and return it.
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) throws NetworkErrorException {
        // Returning null tells the framework that no token is provided and no intent is offered.
        return null;
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
            final String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
