/*
 * Launch screen that applies any stored branding theme and sets up the webservice, data and task
 * singletons with itself as context. It then hands control to the app's navigation factory to run
 * startup. While startup runs, a progress dialog is shown if an account is active. Cancelling that
 * dialog cancels all tasks and switches the layout to a retry state, whose button restarts startup
 * through navigation. Errors reported through the notifier end the account session and clear the
 * theme unless a forced relogin is pending, and cancelling the error dialog leads to settings.
 */
package nl.quanobex.telesto.planonpa.activities.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.Foreground;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;

/**
 * Class to start up app.
 *
 */
public class StartupActivity extends BasePlanonActivity implements Notifier.OnNotifyListener {
	/**
	 * Application instance, assigned in onCreate before doAppStartup runs; the error callbacks and
	 * startup rely on it being set.
	 */
	private App app;
	/**
	 * Null until onCreateOptionsMenu runs, which is why both retry-screen methods check it before
	 * toggling the settings item.
	 */
	private Menu menu;

	/**
	 * Hide the retry screen.
	 */
	private void hideRetryScreen() {
		// Reverses showRetryScreen: the main_loader view is hidden, the settings item is hidden
		// and the branding container is shown again.
		findViewById(R.id.main_loader).setVisibility(View.GONE);
		if (menu != null) {
			menu.findItem(R.id.menu_settings).setVisible(false);
		}
		findViewById(R.id.container_branding).setVisibility(View.VISIBLE);
	}

	/**
	 * Cancels all running tasks and shows the retry screen
	 * when the progress dialog is cancelled.
	 */
	private void setOnCancelListener() {
		// Installed on every startup run, so cancelling the progress dialog stops all TaskManager
		// tasks and switches to the retry layout.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TaskManager.getInstance().cancelAllTasks();
				showRetryScreen();
			}
		});
	}

	/**
	 * Startup up function of the app.
	 */
	public void doAppStartup() {
		// The progress dialog is only shown when an account is active; with no account, startup
		// proceeds without it.
		if (PlanonAccountManager.getInstance().getActiveAccount() != null) { // Active account
			progress.show();
		}

		setOnCancelListener();
		// The factory is reset before startUp, so each run, including a retry, begins from a fresh
		// navigation factory.
		app.resetNavigationFactory();
		app.getNavigationFactory().startUp(this, true);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);

		// Branding stored on the account under "THEMING" is applied before any startup work; with
		// nothing stored, the default look stays.
		Object theme = PlanonAccountManager.getInstance().getObjectDataFromAccount("THEMING",
					BrandingTheme.class);
		if (theme != null) {
			brand((BrandingTheme) theme, true);
		}

		if (getIntent().getExtras() != null) {
			Object objectExtras = getIntent().getExtras().get("key_master_extras");
			if (objectExtras != null) {
				HashMap<String, Object> bundle = (HashMap<String, Object>) objectExtras;
				// Only a value other than "true" removes this activity from the Foreground
				// listeners. Boolean.parseBoolean is true only for "true" in any case, so a
				// Boolean false or the string "false" both remove it, while a missing key leaves
				// the listener in place.
				if (bundle.containsKey("key_add_listener")) {
					if (!Boolean.parseBoolean(bundle.get("key_add_listener").toString())) {
						Foreground.get().removeListener(this);
					}
				}
			}
		}

		// These singletons receive this activity as context before doAppStartup, which stays the
		// last step of onCreate.
		app = (App) getApplication();
		WebserviceProvider.createInstance(this);
		WebServiceData.getInstance().setContext(this);
		TaskManager.createInstance(this);

		doAppStartup();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the retry-screen methods can show or hide the settings item later.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.activity_menu_startup, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Notifier.OnNotifyListener#onError(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void onError(String version, String message, Throwable aException) {
		super.onError(version, message, aException);

		// Without a forced relogin, the account is kept but its session is ended and the theme
		// cleared; with one, the error dialog opened by the superclass is dismissed.
		if (!getForceRelogin()) {
			// Keep the Account but not the Account session.
			PlanonAccountManager.getInstance()
				.deactivateAllAccounts();
			app.branding.setTheme(null);
		} else {
			alertDialog.dismiss();
		}
		// Go to Settings-page when error occurs, but only if error message gets dismissed.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface aDialog) {
					app.getNavigationFactory().goToSettings(StartupActivity.this, false);
			}
		});
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Notifier.OnNotifyListener#onErrorPopup(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void onErrorPopup(String version, String message, Throwable aException) {
		// Same handling as onError, used for errors reported as popups.
		super.onErrorPopup(version, message, aException);

		if (!getForceRelogin()) {
			// Keep the Account but not the Account session.
			PlanonAccountManager.getInstance()
				.deactivateAllAccounts();
			app.branding.setTheme(null);
		} else {
			alertDialog.dismiss();
		}
		// Go to Settings-page when error occurs, but only if error message gets dismissed.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface aDialog) {
					app.getNavigationFactory().goToSettings(StartupActivity.this, false);
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				((App) getApplication())
					.getNavigationFactory().goToSettings(StartupActivity.this, false);
				break;
			default:
				break;
		}

		// Every item is reported as handled, including unknown ones.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * OnClick for Retry button.
	 *
	 * @param view current view
	 */
	public void onTapToRetryClick(View view) {
		// The retry layout is hidden first, so the branding view is visible while navigation
		// restarts startup.
		hideRetryScreen();
		((App) getApplication()).getNavigationFactory().goToStartup(this);
	}

	/**
	 * Show retry screen.
	 */
	public void showRetryScreen() {
		// Retry state: the main_loader view is shown, the settings item is made available and the
		// branding container is hidden.
		findViewById(R.id.main_loader).setVisibility(View.VISIBLE);
		if (this.menu != null) {
			this.menu.findItem(R.id.menu_settings).setVisible(true);
		}
		findViewById(R.id.container_branding).setVisibility(View.GONE);
	}
}
