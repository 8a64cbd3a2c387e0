package nl.quanobex.telesto.planonpa.activities.scanners;

import android.content.Intent;
import android.os.Bundle;

/**
 * Scans one code for the screen that started it for a result: RESULT_OK with the scanned text as
 * the String extra "result", or RESULT_CANCELED when the user goes back or refuses the camera.
 * The text is returned as scanned; the caller decodes and checks it. The camera is handled as in
 * {@link BarcodeScannerActivity}.
 */
public class DedicatedQrCodeScannerActivity extends BarcodeScannerActivity
{
	private static final String EXTRA_RESULT = "result";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Going back without a scan cancels.
		setResult(RESULT_CANCELED);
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
}
