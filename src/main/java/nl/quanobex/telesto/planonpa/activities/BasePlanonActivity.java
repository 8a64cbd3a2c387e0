package nl.quanobex.telesto.planonpa.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.ShakeController;
import nl.quanobex.telesto.planonpa.controllers.nfc.NfcHandler;
import nl.quanobex.telesto.planonpa.models.IBrandable;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Foreground;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnTypeNotDefinedException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.api.model.GenericTypeObject;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ScanResult;

/**
 * Base class of the app's screens. It owns the progress and error dialogs, shows the
 * {@link Notifier} messages of the screen in front, applies the branding theme to the action
 * bar, keeps the navigation back stack up to date, and handles the "external inputs": NFC tags
 * of the app and shaking the phone to open the scanner.
 */
public abstract class BasePlanonActivity extends Activity
		implements Notifier.OnNotifyListener, NfcHandler.OnNfcReadResultListener, IBrandable, Foreground.Listener {

	/**
	 * Progress dialog of the screen, created in onCreate and cancelable. Its text follows
	 * {@link #onUpdate(String)}.
	 */
	public ProgressDialog progress;

	/**
	 * The last error dialog. Never null after onCreate: an unshown one is created there. Its OK
	 * button cancels it, so cancel listeners run.
	 */
	public AlertDialog alertDialog;

	/**
	 * Reads NFC tags while the screen is in front and external inputs are enabled. A subclass may
	 * replace it after super.onCreate; it then resolves its own NFC intents.
	 */
	protected NfcHandler nfcHandler;

	private App app;
	/**
	 * The handler created in onCreate, to know whether a subclass replaced {@link #nfcHandler}.
	 */
	private NfcHandler defaultNfcHandler;
	private ShakeController shakeController;
	private boolean resumed = false;
	private boolean externalInputsEnabled = true;
	private boolean overrideNfcResolver = false;
	private boolean forceRelogin = false;

	/**
	 * Builds a cancelable error dialog whose OK button cancels it.
	 */
	private AlertDialog createAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	/**
	 * Replaces {@link #alertDialog} by a new one with the given text and shows it.
	 */
	private void showAlertDialog(String title, String message) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = createAlertDialog(title, message);
		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Turns NFC reading and the shake sensor on, if the screen is in front and external inputs
	 * are enabled.
	 */
	private void startExternalInputs() {
		if (!resumed || !externalInputsEnabled) {
			return;
		}
		if (nfcHandler != null) {
			nfcHandler.enableForegroundReading();
		}
		if (isShakeEventEnabled()) {
			SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
			if (accelerometer != null) {
				sensorManager.registerListener(shakeController, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	/**
	 * Turns NFC reading and the shake sensor off. NFC dispatch can only be changed while the
	 * screen is in front; when it is not, it is off already.
	 */
	private void stopExternalInputs() {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			sensorManager.unregisterListener(shakeController);
		}
		if (resumed && nfcHandler != null) {
			nfcHandler.disableForegroundReading(this);
		}
	}

	/**
	 * Applies the theme's title bar color to the action bar and colors the title. A null theme
	 * restores the default look through {@link #unbrand()}. Only the action bar is touched, so
	 * this may run before the content view is set.
	 *
	 * @param theme   the brand colors and images, or null
	 * @param animate not used
	 */
	@Override
	public void brand(BrandingTheme theme, boolean animate) {
		if (theme == null) {
			unbrand();
			return;
		}
		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}
		String hexColor = theme.colorMap != null ? theme.colorMap.get("titleBarColor") : null;
		if (hexColor != null) {
			if (hexColor.startsWith("#")) {
				hexColor = hexColor.substring(1);
			}
			try {
				actionBar.setBackgroundDrawable(new ColorDrawable(0xFF000000 | (int) Long.parseLong(hexColor, 16)));
			} catch (NumberFormatException e) {
				// Not a hex color: keep the current background.
			}
		}
		if (actionBar.getTitle() != null) {
			// Sets the title again so it gets the theme's title text color.
			ActionbarTitleColorSetter.setTitle(this, actionBar.getTitle().toString());
		}
	}

	/**
	 * Restores the default action bar color and title color.
	 */
	@Override
	public void unbrand() {
		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarDefaultBackground)));
		if (actionBar.getTitle() != null) {
			ActionbarTitleColorSetter.setTitle(this, actionBar.getTitle().toString());
		}
	}

	/**
	 * Stops NFC reading and shake-to-scan, for instance while a task or dialog is running.
	 */
	public void disableExternalInputs() {
		stopExternalInputs();
		externalInputsEnabled = false;
	}

	/**
	 * Dismisses the progress dialog if it is showing.
	 */
	public void disableProgressIfEnabled() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Dismisses the progress dialog.
	 */
	public void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Resumes NFC reading and shake-to-scan (effective while the screen is in front).
	 */
	public void enableExternalInputs() {
		externalInputsEnabled = true;
		startExternalInputs();
	}

	/**
	 * @return true while a password check runs, so start-up errors keep the account active.
	 */
	public boolean getForceRelogin() {
		return forceRelogin;
	}

	/**
	 * Opens the scanner; called by the {@link ShakeController} when the phone is shaken.
	 */
	public void handleShakeEvent() {
		app.getNavigationFactory().goToBarcodeScannerScreen(this);
	}

	/**
	 * @return whether "shake to scan" is switched on in the preferences (off by default).
	 */
	public boolean isShakeEventEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.key_preferences_general_shakescan), false);
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Foreground.Listener#onBecameBackground()
	 */
	@Override
	public void onBecameBackground() {
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Foreground.Listener#onBecameForeground()
	 */
	@Override
	public void onBecameForeground() {
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplication();

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage(getString(R.string.text_please_wait));
		alertDialog = createAlertDialog(null, null);

		nfcHandler = new NfcHandler(this, App.NFC_MIMETYPE);
		defaultNfcHandler = nfcHandler;
		shakeController = new ShakeController(this, this);

		// Messages of tasks started during onCreate already go to this screen.
		Notifier.setOnNotifyListener(this);
		app.getNavigationFactory().addActivityToBackStack(this);
		Foreground.get().addListener(this);
		app.branding.registerObserver(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		app.branding.unregisterObserver(this);
		Foreground.get().removeListener(this);
		app.getNavigationFactory().removeActivityFromBackStack(this);
		disableProgressIfEnabled();
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Notifier.OnNotifyListener#onError(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void onError(String title, String message, Throwable cause) {
		showAlertDialog(title, message);
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Notifier.OnNotifyListener#onErrorPopup(java.lang.String, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void onErrorPopup(String title, String message, Throwable cause) {
		showAlertDialog(title, message);
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Notifier.OnNotifyListener#onInfo(java.lang.String)
	 */
	@Override
	public void onInfo(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A subclass that overrides the resolver or installed its own handler resolves the intent
		// itself, so it is not resolved twice.
		if (!overrideNfcResolver && nfcHandler != null && nfcHandler == defaultNfcHandler) {
			nfcHandler.resolveIntent(intent);
		}
	}

	/**
	 * Opens the object named by the tag: the payload has the format of the app's QR codes.
	 *
	 * @param contents Contents of the detected NFC tag
	 */
	@Override
	public void onNfcReadResult(String contents) {
		ScanResult scanResult = contents != null ? ScanResult.decode(contents) : null;
		if (scanResult == null) {
			Notifier.info(getString(R.string.text_error_invalid_code));
			return;
		}

		PnType type;
		try {
			type = PnType.getCodeFromShort(scanResult.type);
		} catch (PnTypeNotDefinedException e) {
			Notifier.info(getString(R.string.text_error_code_not_supported));
			return;
		}
		GenericTypeObject gto = new GenericTypeObject(scanResult.code, type);
		app.getNavigationFactory().openScreenFromGenericTypeObject(this, JsonObjectSerializer.toJson(gto), true);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Results arrive in onActivityResult before onResume; their messages go to this screen.
		Notifier.setOnNotifyListener(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		stopExternalInputs();
		resumed = false;
		Notifier.setOnNotifyListener(null);
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		Notifier.setOnNotifyListener(this);
		app.getNavigationFactory().setContext(this);
		if (nfcHandler != null) {
			nfcHandler.setOnReadResultListener(this);
		}
		startExternalInputs();
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Notifier.OnNotifyListener#onUpdate(java.lang.String)
	 */
	@Override
	public void onUpdate(String message) {
		progress.setMessage(message);
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.planonpa.utilities.Notifier.OnNotifyListener#onUpdate(java.lang.String, java.lang.String)
	 */
	@Override
	public void onUpdate(String title, String message) {
		progress.setTitle(title);
		progress.setMessage(message);
	}

	/**
	 * Marks that a password check is running (true) or done (false).
	 */
	public void setForceRelogin(boolean forceRelogin) {
		this.forceRelogin = forceRelogin;
	}

	/**
	 * With true, NFC intents are not resolved here and tags do not open screens; the subclass
	 * handles them itself.
	 */
	protected void setOverrideNfcResolver(boolean overrideNfcResolver) {
		this.overrideNfcResolver = overrideNfcResolver;
	}
}
