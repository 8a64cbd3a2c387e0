package nl.quanobex.telesto.planonpa.activities.scanners;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import nl.quanobex.android.barcodescanner.IScanResultListener;
import nl.quanobex.android.barcodescanner.view.BarcodeScannerView;
import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;

/**
 * Scans one code for the screen that started it for a result: RESULT_OK with the scanned text as
 * the String extra "result", or RESULT_CANCELED when the user goes back or refuses the camera.
 * The text is returned as scanned; the caller decodes and checks it.
 */
public class DedicatedQrCodeScannerActivity extends BasePlanonActivity implements IScanResultListener
{
	private static final String EXTRA_RESULT = "result";

	private BarcodeScannerView scanner;
	private boolean permissionRequested = false;
	private boolean resumed = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcodescanner);
		ActionbarTitleColorSetter.setTitle(this, R.string.title_scanner);

		View scanProgress = findViewById(R.id.scanProgress);
		if (scanProgress != null)
		{
			scanProgress.setVisibility(View.GONE);
		}

		// Going back without a scan cancels.
		setResult(RESULT_CANCELED);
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
				if (resumed)
				{
					openCamera();
				}
			}
			else
			{
				setResult(RESULT_CANCELED);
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
		if (isFinishing())
		{
			return;
		}
		if (scanner != null)
		{
			scanner.stopScanMode();
		}

		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, result);
		setResult(RESULT_OK, data);
		finish();
	}

	private void startCamera()
	{
		if (isFinishing())
		{
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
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
		// One result ends this screen, so the scanner never restarts by itself.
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
