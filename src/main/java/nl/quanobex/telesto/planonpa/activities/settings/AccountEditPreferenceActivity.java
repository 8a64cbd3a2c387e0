/*
 * Shows the settings screen for one device account, passed in the launching intent under
 * "account", and lets the user re-confirm its credentials or delete it. Deleting splits on whether
 * the account is the active one. The active path logs out through the account manager. The
 * inactive path points the shared WebServiceData at the target account, unregisters the device and
 * logs out, then restores the connection data. Both paths end in finaliseLogout, which clears
 * local files and login state, navigates on and may remove the account from the device. The action
 * bar follows the branding theme through brand and unbrand.
 */
package nl.quanobex.telesto.planonpa.activities.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.IBrandable;
import nl.quanobex.telesto.planonpa.models.MostUsedPersonMap;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

/**
 * This activity is an activity for editing the details of a user account.
 */
@SuppressWarnings("deprecation")
public class AccountEditPreferenceActivity extends PreferenceActivity implements IBrandable
{
	/**
	 * Reference to the account
	 */
	private Account account;
	
	/**
	 * Active account captured when delete is clicked; finaliseLogout compares it with account to
	 * decide whether all accounts must be deactivated and the theme reset. It stays null until
	 * that click, and also when no account is active.
	 */
	private Account currentAccount;
	
	/**
	 * Leaves the branding observer list joined in onCreate, so later theme changes no longer reach
	 * this activity.
	 */
	@Override
    protected void onDestroy()
	{
        super.onDestroy();
        ((App) this.getApplication()).branding.unregisterObserver(this);
    }

	/**
	 * Restores the default action bar colour and shows the home icon again, undoing both changes
	 * brand can make.
	 */
	@Override
    public void unbrand()
	{
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarDefaultBackground)));
		getActionBar().setDisplayShowHomeEnabled(true);
	}

	/**
	 * Applies the theme's "titleBarColor" and "appIcon" entries to the action bar; the boolean
	 * parameter is not read here.
	 */
	@Override
	public void brand(BrandingTheme brandingTheme, boolean recursive)
	{
		String actionBarColor = brandingTheme.colorMap.get("titleBarColor");
		IconInformation logo = brandingTheme.imageMap.get("appIcon");
		if (actionBarColor != null)
		{
			String hexString = actionBarColor.startsWith("#") ? actionBarColor.substring(1) : actionBarColor;
			// Parses the hex digits as an RGB value and ORs in 0xFF000000 so the colour is always
			// fully opaque, for example "#336699" becomes 0x336699 and then 0xFF336699; any alpha
			// in the string is replaced by this mask.
			getActionBar().setBackgroundDrawable(new ColorDrawable((int) Long.parseLong(hexString, 16) | (255 << 24)));
		}
		if (logo != null)
		{
			// The icon is set only when the image is already cached; a cache miss leaves the
			// current icon as it is.
			Bitmap actionBarIcon = ImageCacheUtils.getCachedImage(this, logo);
			if (actionBarIcon != null)
			{
				getActionBar().setIcon(new BitmapDrawable(getBaseContext().getResources(), actionBarIcon));
			}
		}
		else
		{
			// A theme without a logo hides the home icon instead of showing the default one.
			getActionBar().setDisplayShowHomeEnabled(false);
		}
	}
	
	/**
	 * This method completes the logout procedure.
	 * 
	 * @param app the planon app
	 * @param accountManager a reference to the planon account manager
	 * @param progress the progress bar dialog
	 * @param shouldUnregisterAccount should the account be removed from the phone.
	 */
	private void finaliseLogout(App app, PlanonAccountManager accountManager, ProgressDialog progress, boolean shouldUnregisterAccount)
	{
		// Removes both the person map file named by the map itself and the file for the deleted
		// account; the first is skipped when getFilename returns null, and its deletion result is
		// only logged.
		MostUsedPersonMap mostUsedPersonMap = new MostUsedPersonMap(AccountEditPreferenceActivity.this);
		if(mostUsedPersonMap.getFilename()!=null) {
			XLog.debug("Personmap deleted success? " + deleteFile(mostUsedPersonMap.getFilename()));
		}

		deleteFile(mostUsedPersonMap.getFilenameForAccount(account));
		
		// Resets the shared WebServiceData login flag, cloud session and login details.
		WebServiceData.getInstance().setSuccessfulLogin(false);
		WebServiceData.getInstance().setCloudSession(null);
		WebServiceData.getInstance().setLoginDetails(null);

		// Every caller shows this dialog before starting the logout and relies on this method to
		// close it.
		progress.dismiss();
		// With no accounts left once this one is removed, the user goes to the login choice screen
		// and this activity is not finished here.
		if(PlanonAccountManager.getInstance().getAccountList().length <= (shouldUnregisterAccount ? 1 : 0))
		{
			app.getNavigationFactory().goToLoginChoice(AccountEditPreferenceActivity.this);
		}
		else
		{
			final Intent finishedIntent = getIntent();
			// SettingsActivity reads "account_deleted" in onActivityResult and finishes itself
			// when it is true, so the settings screen opened below takes its place.
			finishedIntent.putExtra("account_deleted", true);
			setResult(Activity.RESULT_OK, finishedIntent);
			// When the deleted account was the active one, all accounts are deactivated and the
			// branding theme is cleared before settings opens with false; otherwise it opens with
			// true.
			if(account.equals(currentAccount))
			{
				accountManager.deactivateAllAccounts();
				app.branding.setTheme(null);
				app.getNavigationFactory().goToSettings(AccountEditPreferenceActivity.this, false);
			}
			else
			{
				app.getNavigationFactory().goToSettings(AccountEditPreferenceActivity.this, true);
			}
			finish();
		}
		// Removal from the device runs last, after navigation, and the callback ignores the
		// outcome, so a failed removal is not reported.
		if(shouldUnregisterAccount)
		{
			accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future)
				{
					return;
				}
			});
		}
        
        
	}
	
	/**
	 * This method logs out the currently active account, depending on its login type.
	 * @param progress the progress bar dialog
	 */
	public void HandleActiveAccountLogout(ProgressDialog progress)
	{
		final App app = (App) this.getApplication();
		final PlanonAccountManager accountManager = PlanonAccountManager.getInstance();
		// Reads the login type of the active account, not of the account field; the delete handler
		// only calls this method when the two are the same.
		final String loginType = accountManager.getStringDataFromAccount("loginType");
		
		// Normal and cloud logins both use logout and two-way uses logoutTwoWay. In all three a
		// failure is only logged, local cleanup still runs, and the account is kept on the device
		// (false).
		if(loginType.equals("LOGIN_TYPE_NORMAL"))
		{
			accountManager.logout(new IResultHandler<Exception>() {
				@Override
				public void onComplete(Exception error)
				{
					if (error != null)
					{
						Log.e("Logout Exception", error.getMessage());
					}
					
					finaliseLogout(app, accountManager, progress, false);
				}
			});
		}
		else if(loginType.equals("LOGIN_TYPE_TWOWAY"))
		{
			accountManager.logoutTwoWay(new IResultHandler<Exception>() {
				
				@Override
				public void onComplete(Exception e)
				{
					if(e != null)
					{
						Log.e("Logout Exception", e.getMessage());
					}
					
					finaliseLogout(app, accountManager, progress, false);
				}
			});
		}
		else if(loginType.equals("LOGIN_TYPE_CLOUD"))
		{
			accountManager.logout(new IResultHandler<Exception>() {
				@Override
				public void onComplete(Exception error)
				{
					if (error != null)
					{
						Log.e("Logout Exception", error.getMessage());
					}
					
					finaliseLogout(app, accountManager, progress, false);
				}
			});
		}
		else
		{
			// Any other login type skips the server logout and also removes the account from the
			// device.
			finaliseLogout(app, accountManager, progress, true);
		}
		
	}
	
	/**
	 * This method is the first part to the logout of an account that is NOT the 
	 * currently active account.
	 * 
	 * The first part of this event exist out of setting the WebServiceData parameters
	 * to be the parameters of the account we want to delete. 
	 * 
	 * @param progress - the progress bar reference
	 */
	public void HandleInactiveAccountLogout(final ProgressDialog progress)
	{
		final App app = (App) getApplication();
		final PlanonAccountManager accountManager = PlanonAccountManager.getInstance();
		final WebServiceData wsData = WebServiceData.getInstance();
		
		// These three values replace what the active connection held; each completion branch below
		// calls setConnectionData to restore them.
		wsData.setUrl(accountManager.getStringDataFromAccount("domain", account));
		wsData.setUsername(accountManager.getStringDataFromAccount("username", account));
		wsData.setPassword(accountManager.getPasswordFromAccount(account));
		
		// Logout state is reset before the server calls and again after each one completes.
		WebServiceClient.getInstance().resetLogoutState();
		
		final String loginType = accountManager.getStringDataFromAccount("loginType", account);
		
		// Normal and cloud logins unregister with an empty string and call logout; two-way passes
		// the account password to both unregisterDevice and logoutTwoWay.
		if(loginType.equals("LOGIN_TYPE_NORMAL"))
		{
			accountManager.unregisterDevice("", new IResultHandler<Exception>() {

				@Override
				public void onComplete(Exception exception)
				{
					if(exception == null)
					{
						Task<Void> task = WebserviceProvider.getInstance().userWebservice.logout();
						task.setOnResultHandler(new IResultHandler<Task<Void>>()
								{
									@Override
									public void onComplete(Task<Void> result)
									{
										// The logout task's result is not inspected: once it
										// completes, the connection data and logout state are
										// restored and the account is removed from the device.
										accountManager.setConnectionData();
										WebServiceClient.getInstance().resetLogoutState();
										
										finaliseLogout(app, accountManager, progress, true);
									}
								});
						task.runTask();
					}
					else
					{
						// When unregistering fails, the connection data and logout state are
						// restored and the progress dialog is closed; finaliseLogout is not called
						// on this path, so nothing is deleted.
						accountManager.setConnectionData();
						WebServiceClient.getInstance().resetLogoutState();
						progress.dismiss();
					}
				}
			});
		}
		else if(loginType.equals("LOGIN_TYPE_TWOWAY"))
		{
			accountManager.unregisterDevice(accountManager.getPasswordFromAccount(account), new IResultHandler<Exception>() {

				@Override
				public void onComplete(Exception exception)
				{
					if(exception == null)
					{
						Task<Void> task = WebserviceProvider.getInstance().userWebservice.logoutTwoWay(accountManager.getPasswordFromAccount(account));
						task.setOnResultHandler(new IResultHandler<Task<Void>>()
								{
									@Override
									public void onComplete(Task<Void> result)
									{
										accountManager.setConnectionData();
										WebServiceClient.getInstance().resetLogoutState();
										
										finaliseLogout(app, accountManager, progress, true);
									}
								});
						task.runTask();
					}
					else
					{
						accountManager.setConnectionData();
						WebServiceClient.getInstance().resetLogoutState();
						progress.dismiss();
					}
				}
			});
		}
		else if(loginType.equals("LOGIN_TYPE_CLOUD"))
		{
			accountManager.unregisterDevice("", new IResultHandler<Exception>() {

				@Override
				public void onComplete(Exception exception)
				{
					if(exception == null)
					{
						Task<Void> task = WebserviceProvider.getInstance().userWebservice.logout();
						task.setOnResultHandler(new IResultHandler<Task<Void>>()
								{
									@Override
									public void onComplete(Task<Void> result)
									{
										accountManager.setConnectionData();
										WebServiceClient.getInstance().resetLogoutState();
										
										finaliseLogout(app, accountManager, progress, true);
									}
								});
						task.runTask();
					}
					else
					{
						accountManager.setConnectionData();
						WebServiceClient.getInstance().resetLogoutState();
						progress.dismiss();
					}
				}
			});
		}
		else
		{
			// An unknown login type skips unregistering and logout and goes straight to local
			// cleanup with device removal.
			finaliseLogout(app, accountManager, progress, true);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.account_preference_screen);
		// The account comes from the "account" extra set by SettingsActivity's edit click; the
		// code below uses it without a null check.
		account = getIntent().getParcelableExtra("account");
		AccountManager aM = AccountManager.get(this);
		
		// The title shows the account's stored username when one exists; otherwise the default
		// title stays.
		if(aM.getUserData(account, "username") != null){
			ActionbarTitleColorSetter.setTitle(this, aM.getUserData(account, "username"));
		}
		
		final App app = (App) this.getApplication();
        app.branding.registerObserver(AccountEditPreferenceActivity.this);
		
		Preference accountEdit = this.findPreference(this.getString(R.string.key_preferences_account_edit));
		Preference accountDelete = this.findPreference(this.getString(R.string.key_preferences_account_delete));

		String loginType = aM.getUserData(account, "loginType");
		// Cloud accounts cannot be edited, so their edit entry is disabled; because the literal is
		// compared first, a missing login type leaves it enabled.
		if ("LOGIN_TYPE_CLOUD".equals(loginType))
		{
			accountEdit.setEnabled(false);
		}
		
		accountEdit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Hands credential confirmation to the Android AccountManager, using this activity
				// to launch the authenticator's screen; no callback is given, so the result is not
				// handled here.
				AccountManager.get(AccountEditPreferenceActivity.this).confirmCredentials(account, null, AccountEditPreferenceActivity.this, null, null);
				return true;
			}
		});
		
		accountDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				final App app = (App) getApplication();
				final PlanonAccountManager accountManager = PlanonAccountManager.getInstance();
				// Every device is marked unregistered on all accounts before any server call, and
				// the active account is captured for finaliseLogout.
				accountManager.markAllDevicesAsUnregisteredOnAccounts();
				currentAccount = accountManager.getActiveAccount();
				final ProgressDialog progress = ProgressDialog.show(AccountEditPreferenceActivity.this, null, getString(R.string.text_progress_unregistering_device));
				
				// Active-account case: with no stored password the server logout is skipped and
				// cleanup runs at once with device removal; otherwise the login-type specific
				// logout runs.
				if(currentAccount != null && account.equals(currentAccount)) // if it's the active account
				{
						
					String password = accountManager.getPasswordFromAccount();
					
					if(password == null) // If we don't have a password.
					{
						finaliseLogout(app, accountManager, progress, true);
					}
					else
					{
						HandleActiveAccountLogout(progress);
					}	
				}
				else
				{
					if(currentAccount == null) // if there is no current active account.
					{
						// With no active account the target account is first set as a temporary
						// account.
						accountManager.setTempAccount(account, true);	
					}  
					
					// Same password check as above, but read from the target account; with a
					// password the inactive path unregisters against that account's server.
					String password = accountManager.getPasswordFromAccount(account);
					
					if(password == null)
					{
						finaliseLogout(app, accountManager, progress, true);
					}
					else
					{
						HandleInactiveAccountLogout(progress);
					}	
				}
				
				return true;
			}
		});	
	}
}
