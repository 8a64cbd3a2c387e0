/*
 * Android service that hands the account system the binder of an AccountAuthenticator built in
 * onCreate; onBind gives that binder only for the authenticator intent action and null for any
 * other bind request.
 */
package nl.quanobex.telesto.planonpa.services;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import nl.quanobex.telesto.planonpa.controllers.authentication.AccountAuthenticator;

public class AuthenticatorService extends Service
{
    private AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent)
    {
        IBinder binder = null;
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()))
            binder = authenticator.getIBinder();

        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }
}
