package nl.quanobex.telesto.planonpa.activities.scanners;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.Charset;

import nl.quanobex.android.barcodescanner.IScanResultListener;
import nl.quanobex.android.barcodescanner.view.BarcodeScannerView;
import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnTypeNotDefinedException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.GenericTypeObject;
import nl.quanobex.telesto.webservice.api.model.MobileSettings;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ScanResult;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Scans a QR code or barcode and opens the object it names. A code in the app's own format (see
 * {@link ScanResult#decode(String)}) opens directly; any other code is looked up through the
 * ScanDataGrab web service, unless the CUSTOM_BARCODES use case is disabled.
 */
public class BarcodeScannerActivity extends BasePlanonActivity implements IScanResultListener
{
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Pause before scanning again after a code that opened nothing, so the same code is not
	 * reported again at once.
	 */
	private static final int RESCAN_DELAY = 2000;

	protected BarcodeScannerView scanner;
	private View scanProgress;

	// True while a custom barcode is being looked up; codes scanned meanwhile are ignored.
	private boolean evaluating = false;
	private boolean permissionRequested = false;
	private boolean resumed = false;

	private final Handler rescanHandler = new Handler();
	private final Runnable rescan = new Runnable()
	{
		@Override
		public void run()
		{
			if (scanner != null && !evaluating)
			{
				scanner.restartScanMode();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcodescanner);
		ActionbarTitleColorSetter.setTitle(this, R.string.title_scanner);

		scanProgress = findViewById(R.id.scanProgress);
		showScanProgress(false);
	}

	@Override
	protected void onResume()
	{
		resumed = true;
		startCamera();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		resumed = false;
		// A pending rescan is dropped; the camera is opened again, scanning, on resume.
		rescanHandler.removeCallbacks(rescan);
		stopCamera();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == App.cameraPermission)
		{
			permissionRequested = false;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Usually onResume follows and opens the camera.
				if (resumed)
				{
					openCamera();
				}
			}
			else
			{
				// Without the camera there is nothing to do here: back to the previous screen.
				finish();
			}
		}
	}

	/**
	 * The scanner is already open, so shaking the phone here does not open another one.
	 */
	@Override
	public boolean isShakeEventEnabled()
	{
		return false;
	}

	@Override
	public void onScanResult(String result)
	{
		if (evaluating)
		{
			return;
		}
		if (scanner != null)
		{
			// One code at a time: scanning resumes only when the code opened nothing.
			scanner.stopScanMode();
		}

		XLog.debug("Scanned code: " + result);

		ScanResult scanResult = result != null ? ScanResult.decode(result) : null;
		if (scanResult != null)
		{
			openScannedObject(scanResult);
		}
		else if (result != null && result.length() > 0 && isCustomBarcodeEnabled())
		{
			lookUpCustomBarcode(result);
		}
		else
		{
			rejectCode();
		}
	}

	/**
	 * Opens the screen of the object the code names (asset, person, room; a task opens My
	 * incidents). Codes that open nothing leave this screen scanning again after a pause.
	 */
	private void openScannedObject(ScanResult scanResult)
	{
		PnType type;
		try
		{
			type = PnType.getCodeFromShort(scanResult.type);
		}
		catch (PnTypeNotDefinedException e)
		{
			rejectCode();
			return;
		}

		String json = JsonObjectSerializer.toJson(new GenericTypeObject(scanResult.code, type));
		((App) getApplication()).getNavigationFactory().openScreenFromGenericTypeObject(this, json, true);

		// When a screen opened, this one pauses and the rescan is dropped.
		scheduleRescan();
	}

	/**
	 * Asks the backend which object a code that is not in the app's format stands for.
	 */
	private void lookUpCustomBarcode(String code)
	{
		evaluating = true;
		disableExternalInputs();
		showScanProgress(true);
		progress.setMessage(getString(R.string.text_progress_custom_barcode));
		progress.show();

		Task<ScanResult> task = WebserviceProvider.getInstance().scandataWebservice.getScanResult(code.getBytes(UTF_8));
		TaskManager.getInstance().startTask(task, new ITaskResultCallback<ScanResult>()
		{
			@Override
			public void onComplete(ScanResult result)
			{
				endLookUp();
				if (result == null || result.code == null)
				{
					rejectCode();
				}
				else
				{
					openScannedObject(result);
				}
			}

			@Override
			public void onError(Throwable t, boolean handledLocally)
			{
				endLookUp();
				if (!handledLocally && t instanceof PnResponseException)
				{
					final PnExceptionLocalizer<PnResponseException> loc = new PnExceptionLocalizer<PnResponseException>(BarcodeScannerActivity.this.getBaseContext(), PnResponseException.class);
					Notifier.errorPopup(null, loc.getLocalizedString((PnResponseException) t), t);
				}
				scheduleRescan();
			}
		});
	}

	private void endLookUp()
	{
		evaluating = false;
		showScanProgress(false);
		dismissProgress();
		enableExternalInputs();
	}

	private void rejectCode()
	{
		Notifier.info(getString(R.string.text_error_code_not_supported));
		scheduleRescan();
	}

	private void scheduleRescan()
	{
		rescanHandler.removeCallbacks(rescan);
		rescanHandler.postDelayed(rescan, RESCAN_DELAY);
	}

	/**
	 * @return false when the server disabled the lookup of codes that are not in the app's format.
	 */
	private boolean isCustomBarcodeEnabled()
	{
		App app = (App) getApplication();
		return app.mobileSettings == null
				|| app.mobileSettings.listOfDisabledUsecases == null
				|| !app.mobileSettings.listOfDisabledUsecases.contains(MobileSettings.USE_CUSTOM_BARCODES);
	}

	private void showScanProgress(boolean show)
	{
		if (scanProgress != null)
		{
			scanProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void startCamera()
	{
		if (isFinishing())
		{
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// Asked once; the answer arrives in onRequestPermissionsResult.
			if (!permissionRequested)
			{
				permissionRequested = true;
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, App.cameraPermission);
			}
		}
		else
		{
			openCamera();
		}
	}

	private void openCamera()
	{
		ViewGroup container = (ViewGroup) findViewById(R.id.barcodeScannerContainer);
		container.removeAllViews();

		scanner = new BarcodeScannerView(this);
		// Results are routed by this screen, which restarts scanning itself when a code opened
		// nothing.
		scanner.setAutoRestartScanMode(false);
		scanner.setVibrateTime(50);
		scanner.setOnScanResultListener(this);
		container.addView(scanner);
	}

	private void stopCamera()
	{
		if (scanner == null)
		{
			return;
		}
		scanner.releaseCamera();
		scanner = null;
		((ViewGroup) findViewById(R.id.barcodeScannerContainer)).removeAllViews();
	}
}
