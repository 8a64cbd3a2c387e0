/*
 * Builds the settings screen from version summaries and a list of device accounts that is rebuilt
 * on every start. It also offers entries to add an account, pick the active one or open an
 * account's own settings. Picking an inactive account makes it active and restarts through the
 * startup screen. The edit entry starts AccountEditPreferenceActivity for a result and finishes
 * this screen when that result reports a deleted account. Adding goes through the account manager,
 * whose callback selects the new account and rebuilds the list. While visible, the activity also
 * reads NFC in the foreground, follows the branding theme and shows notifier errors, info and
 * progress.
 */
package nl.quanobex.telesto.planonpa.activities.settings;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.controllers.nfc.NfcHandler;
import nl.quanobex.telesto.planonpa.models.IBrandable;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.AccountPreference;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;

/**
 * Extends the {@link PreferenceActivity} class providing listeners and setting data as these are needed.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements IBrandable, Notifier.OnNotifyListener
{
	public static final String EXTRA_RESULT_ACCOUNT_SWITCHED = "EXTRA_RESULT_ACCOUNT_SWITCHED";
	/**
	 * Request code for the account settings screen; onActivityResult only acts on results carrying
	 * it.
	 */
	public static final int ACCOUNT_OPTIONS_REQUEST_CODE = 951;
	/**
	 * Progress dialog used by the notifier updates; it is public and not assigned in this class,
	 * and onDestroy dismisses it when set.
	 */
	public ProgressDialog progress;
	/**
	 * Created only on devices that report NFC, so every use checks for null.
	 */
	private NfcHandler nfcHandler;
	/**
	 * Active account at creation; cleared when a newly added account becomes the selection.
	 */
	private Account initiallySelectedAccount = null;
	
	/**
	 * The Account instance that is the current active one.
	 */
	private Account selectedAccount = null;
	/**
	 * Name of the account most recently added through the add-account callback.
	 */
	private String lastMadeAccount = null;
	
	private int amountOfClicks = 0;

	/**
	 * Every AccountPreference created by createAccountPref; onStart replaces it with an empty list
	 * before rebuilding.
	 */
	private List<AccountPreference> checkList;

	/**
	 * One listener shared by all account entries, recreated on each rebuild.
	 */
	private AccountListener accountListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionbarTitleColorSetter.setTitle(this, R.string.title_preferences_activity);
		this.addPreferencesFromResource(R.xml.preferences);

		((App) this.getApplication()).branding.registerObserver(SettingsActivity.this);
		PlanonAccountManager accountManager = PlanonAccountManager.getInstance();
		this.initiallySelectedAccount = accountManager.getActiveAccount();
		this.selectedAccount = accountManager.getActiveAccount();
		// RESULT_OK is set up front so the caller receives it however this screen is left.
		this.setResult(Activity.RESULT_OK);

		// NFC init
		final PackageManager pm = getPackageManager();
		// Without NFC hardware no handler is built; when present it is created with the
		// "application/vnd.telesto" MIME type.
		if (pm.hasSystemFeature(PackageManager.FEATURE_NFC))
		{
			nfcHandler = new NfcHandler(this, "application/vnd.telesto");
		}
	}

	@Override
	protected void onPause()
	{
		// Foreground reading is switched off before super.onPause and on before super.onResume, so
		// it runs only while this screen is in front.
		if (nfcHandler != null)
		{
			nfcHandler.disableForegroundReading(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if (nfcHandler != null)
		{
			nfcHandler.enableForegroundReading();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Closes a dialog still showing so it does not outlive the activity window.
		if (progress != null)
		{
			progress.dismiss();
		}
		((App) this.getApplication()).branding.unregisterObserver(SettingsActivity.this);
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		XLog.debug("onStart");
		super.onStart();
		Preference clientVersion = this.findPreference(this.getString(R.string.key_preferences_version_client));
		Preference serverVersion = this.findPreference(this.getString(R.string.key_preferences_version_server));
		Preference interfaceVersion = this.findPreference(this.getString(R.string.key_preferences_version_interface));
		try
		{
			// The client version is this package's versionName; a failed lookup only prints the
			// stack trace and leaves the summary unchanged.
			clientVersion.setSummary(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		App app = (App) this.getApplication();

		// Server and interface versions show only once the app has stored them; otherwise their
		// summaries stay unchanged.
		if (app.appServerVersion != null)
		{
			serverVersion.setSummary(app.appServerVersion.version);
		}

		if (app.serverInterfaceVersion != null)
		{
			interfaceVersion.setSummary(app.serverInterfaceVersion.version);
		}
		checkList = new ArrayList<>(); 
		Log.d("checklist", String.valueOf(checkList));
		
		// Rebuilding in onStart means that returning from another screen shows any accounts added
		// or removed in the meantime.
		this.initAccountList();
	}

	private void initAccountList()
	{
		final PreferenceCategory accounts = (PreferenceCategory) this.findPreference(this.getString(R.string.key_preferences_group_accounts));
		// Existing entries are cleared first so repeated calls do not list an account twice.
		accounts.removeAll();

		boolean selected = false;
		accountListener = new AccountListener();

		for (Account account : PlanonAccountManager.getInstance().getAccountList())
		{
			// An entry counts as selected when its name matches selectedAccount; with no selection
			// none does.
			if(selectedAccount != null)
			{
				selected = selectedAccount.name.equals(account.name);
			} 
			else 
			{
				selected = false;
			}
			accounts.addPreference(this.createAccountPref(account, selected, accountListener));
		}
		
		Preference addAccount = this.findPreference(this.getString(R.string.key_preferences_accounts_add));
		addAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The result arrives in AccountManagerCallbackImpl, which rebuilds this list.
				PlanonAccountManager.getInstance().addAccount(SettingsActivity.this, new AccountManagerCallbackImpl());
				return true;
			}
		});
	}
	
	/**
	 * Wraps one account in an AccountPreference wired to the shared listener and records it in
	 * checkList.
	 */
	private AccountPreference createAccountPref(Account account, boolean checkable, AccountListener accountListener)
	{
		AccountPreference pref = new AccountPreference(this, PlanonAccountManager.getInstance(), account);
		pref.setOnAccountClickListener(accountListener);
		checkList.add(pref);
		return pref;
	}

	/**
	 * Listens to the clicks to any of the available account views.
	 */
	private class AccountListener implements AccountPreference.AccountClickListener
	{
		@Override
		public void onAccountEditClick(AccountPreference accountPreference, Account account)
		{
			// Opened for a result with ACCOUNT_OPTIONS_REQUEST_CODE, so a deletion reported back
			// finishes this screen in onActivityResult.
			Intent editAccountIntent = new Intent(SettingsActivity.this, AccountEditPreferenceActivity.class);
			editAccountIntent.putExtra("account", account);
			SettingsActivity.this.startActivityForResult(editAccountIntent, ACCOUNT_OPTIONS_REQUEST_CODE);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onAccountSelectClick(AccountPreference accountPreference, Account account)
		{
			// Choosing an inactive account switches to it at once.
			if(!PlanonAccountManager.getInstance().isActiveAccount(account))
			{
				setActiveAccountAndDoStartup(account);	
			}
			else
			{
				// For the account that is already active, the launching intent's
				// "key_master_extras" map decides. Its "key_last_activity_finished" entry is read
				// through toString, so a Boolean true or the string "true" both count as finished.
				// If the map is absent, nothing happens.
				HashMap<String, Object> extras = (HashMap<String, Object>) SettingsActivity.this.getIntent().getExtras().get("key_master_extras");
				
				if(extras != null)
				{
					boolean masterFinished = Boolean.parseBoolean(extras.get("key_last_activity_finished").toString());
					
					if(!masterFinished)
					{
						// The previous screen is still running, so going back returns to it
						// instead of restarting.
						SettingsActivity.this.onBackPressed();
					}
					else
					{
						setActiveAccountAndDoStartup(account);
					}
				}
				
			}
		}
	}
	
	/**
	 * Makes the account active, clears the stored cloud session, then opens the startup screen.
	 */
	private void setActiveAccountAndDoStartup(Account account)
	{
		PlanonAccountManager.getInstance().setActiveAccount(account);
		WebServiceData.getInstance().setCloudSession(null);
		((App) SettingsActivity.this.getApplication()).getNavigationFactory().goToStartup(SettingsActivity.this);
	}

	/**
	 * Callback instance for the response of the call to the "add account" dialog.
	 */
	private class AccountManagerCallbackImpl implements AccountManagerCallback<Bundle>
	{
		@Override
		public void run(AccountManagerFuture<Bundle> result)
		{
			Bundle bundle = null;
			// Check callback data
			try
			{
				// If the 'accountType' key is present, the addAccount process has succeeded.
				bundle = result.getResult();
				// Only a bundle containing "accountType" counts as a completed add; the new
				// account is then found by matching "authAccount" against the account names.
				if (bundle.containsKey("accountType"))
				{
					String accountProvider = bundle.getString("authAccount");
					for (Account a : PlanonAccountManager.getInstance().getAccountList())
					{
						if (a.name.equals(accountProvider))
						{

							// Selection moves to the new account and initiallySelectedAccount is
							// cleared.
							initiallySelectedAccount = null;
							selectedAccount = a;
							lastMadeAccount = a.name;

							break;
						}
					}

					// Runs whenever the add succeeded, even if no name matched, in which case the
					// selection is unchanged.
					initAccountList();
				}
			}
			catch (OperationCanceledException e)
			{
				e.printStackTrace();
			}
			catch (AuthenticatorException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataResult)
	{
		super.onActivityResult(requestCode, resultCode, dataResult);
		// Only RESULT_OK results from the account settings screen with "account_deleted" true
		// close this screen.
		if (requestCode == ACCOUNT_OPTIONS_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			if (dataResult.getBooleanExtra("account_deleted", false))
			{
				SettingsActivity.this.finish();
			}
		}
	}

	@Override
	public void brand(BrandingTheme brandingTheme, boolean recursive)
	{
		String actionBarColor = brandingTheme.colorMap.get("titleBarColor");
		IconInformation logo = brandingTheme.imageMap.get("appIcon");
		if (actionBarColor != null)
		{
			String hexString = actionBarColor.startsWith("#") ? actionBarColor.substring(1) : actionBarColor;
			// Same opacity mask as in AccountEditPreferenceActivity: "#336699" becomes 0xFF336699.
			getActionBar().setBackgroundDrawable(new ColorDrawable((int) Long.parseLong(hexString, 16) | (255 << 24)));
		}
		if (logo != null)
		{
			Bitmap actionBarIcon = ImageCacheUtils.getCachedImage(this, logo);
			if (actionBarIcon != null)
			{
				// The icon is set only on a cache hit.
				getActionBar().setIcon(new BitmapDrawable(actionBarIcon));
			}
		}
		else
		{
			// A theme without a logo hides the home icon; unbrand shows it again.
			getActionBar().setDisplayShowHomeEnabled(false);
		}
	}

	@Override
	public void unbrand()
	{
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarDefaultBackground)));
		getActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public void onError(String title, String message, Throwable error)
	{
		// Shows a cancelable dialog with the title and message whose OK button just closes it; the
		// Throwable is not displayed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	@Override
	public void onErrorPopup(String title, String message, Throwable error)
	{
		// Builds the same dialog as onError.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	@Override
	public void onInfo(String info)
	{
		// Uses the base context and a long toast.
		Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUpdate(String message)
	{
		// Updates the progress dialog, which must already be assigned when a notifier update
		// arrives.
		progress.setMessage(message);
	}

	@Override
	public void onUpdate(String title, String message)
	{
		progress.setTitle(title);
		progress.setMessage(message);
	}

	@Override
    public void onBackPressed() {
        // Calls super first, then applies the navigation factory's transition override for leaving
        // this screen.
        super.onBackPressed();
        App app = (App) this.getApplication();
        app.getNavigationFactory().overridePendingTransition(this);
    }
	
	/**
	 * Method to hide the Version number for when no accounts are connected. 
	 * therefore you can't get your version number.
	 */
	@SuppressWarnings("deprecation")
	private void hideInterfaceVersionAndServerVersion() {
		
		Preference serverVersion = this.findPreference(this.getString(R.string.key_preferences_version_server));
		Preference interfaceVersion = this.findPreference(this.getString(R.string.key_preferences_version_interface));
		
		// Returns without change while any account exists; only with none are the server and
		// interface summaries blanked.
		if(PlanonAccountManager.getInstance().getAccountList().length > 0) { 
			return;
		} else {
			serverVersion.setSummary("");
			interfaceVersion.setSummary("");
		}
	}
	
}
