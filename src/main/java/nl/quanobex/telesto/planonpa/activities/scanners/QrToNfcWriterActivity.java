/*
 * Writes data onto NFC tags in one of two modes chosen by the launching intent. In normal mode the
 * camera scans a barcode, its text is shown in a dialog and handed to NfcHandler for writing, and
 * onNfcWriteResult closes the dialog. In sensor mode the camera stays off and each tag read
 * arrives through onNfcReadResult into onSensorNfcResult. That path decodes the sensor, may ask
 * before re-registering it, and writes an NDEF text record carrying the location's application
 * keys back onto the tag. After a successful write it registers the sensor on the measurement
 * point through the webservice and reloads the sensor list; selectedLocationModel,
 * measurementPoint, burnEnabled and devEUItoReregister hold the state these steps share.
 */
package nl.quanobex.telesto.planonpa.activities.scanners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nl.quanobex.android.barcodescanner.IScanResultListener;
import nl.quanobex.android.barcodescanner.view.BarcodeScannerView;
import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.activities.iot.IIoTNfcListener;
import nl.quanobex.telesto.planonpa.activities.iot.IoTDataHolder;
import nl.quanobex.telesto.planonpa.activities.iot.adapters.IoTSensorsListAdapter;
import nl.quanobex.telesto.planonpa.activities.iot.sensors.ElsysSensor;
import nl.quanobex.telesto.planonpa.activities.iot.sensors.SensorFactory;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.controllers.nfc.NfcHandler;
import nl.quanobex.telesto.planonpa.models.IBrandable;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.IoT.api.location.LocationModel;
import nl.quanobex.telesto.webservice.IoT.api.location.MeasurementPoint;
import nl.quanobex.telesto.webservice.IoT.api.location.SensorModel;
import nl.quanobex.telesto.webservice.IoT.api.location.SensorPlaceResultModel;
import nl.quanobex.telesto.webservice.IoT.api.model.SensorDefinitionRenderModel;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.BrandingTheme;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Scan a QR, anything really will do. Write it onto an NFC card.
 */
public class QrToNfcWriterActivity extends BasePlanonActivity
        implements IScanResultListener, NfcHandler.OnNfcReadResultListener, NfcHandler.OnNfcWriteResultListener, IBrandable, IIoTNfcListener
{
	/**
	 * MIME type given to the NfcHandler created in onCreate.
	 */
	private final static String MIMETYPE = "application/vnd.telesto";
	private final static String IOT_MIMETYPE = "*/*";
	/**
	 * Created by openCamera and set back to null by stopCamera, so each resume builds a fresh
	 * scanner view.
	 */
	private BarcodeScannerView scanner;

	private AlertDialog measurementPointAlertDialog;
	private LocationModel selectedLocationModel;
	private MeasurementPoint measurementPoint;
	private SensorDefinitionRenderModel sensorDefinitionRenderModel = null;
	/**
	 * Set when a scanned text is handed to the NFC writer and cleared when the write result comes
	 * back.
	 */
	private boolean isInWriteMode = false;
	private AlertDialog nfcWriteDialog;

	/**
	 * Starts as normal mode and may be replaced in onCreate from the launch extras; in sensor mode
	 * the camera and barcode methods return at once.
	 */
	private WriteMode writeMode = WriteMode.NORMAL_WRITE_MODE;
	/**
	 * Last intent delivered to onNewIntent; its EXTRA_TAG is the tag that writeNFCSensor writes
	 * to.
	 */
	private Intent nfcIntent;
	/**
	 * A sensor whose AppEUI is null or equals this constant is written without asking the user to
	 * confirm a re-registration.
	 */
	private static final String IOT_DEFAULT_LORA_APPLICATION = "0000000000000000";
	/**
	 * DevEUI the user has agreed to re-register, so a later read of the same sensor skips the
	 * question; cleared once the backend reports success or a move.
	 */
	private String devEUItoReregister;
    /**
     * Follows the NFC toggle; while false, tag reads in sensor mode only show a toast.
     */
    private boolean burnEnabled = true;
	/**
	 * Re-registration question, dismissed when the next tag is read so only one is open at a time.
	 */
	private Dialog moveDialog;
	private SensorModel sensormodel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeDebugLogger();

		setContentView(R.layout.activity_nfcburner);
		ActionbarTitleColorSetter.setTitle(this, R.string.text_homebutton_burn_nfc);

		nfcHandler = new NfcHandler(this, MIMETYPE);
		// The extras are read further down, so writeMode still holds its initial NORMAL value here
		// and the write listener is registered in both modes.
		if (writeMode == WriteMode.NORMAL_WRITE_MODE) {
			nfcHandler.setOnNfcWriteResultListener(this);
		}

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Check and fetch write mode
			Object extra = extras.get("key_master_extras");
			if(extra != null) {
				// The extra must be a HashMap<String, Object>; any other type makes this cast
				// throw ClassCastException.
				HashMap<String, Object> additionalVars = (HashMap<String, Object>) extra;
				if (additionalVars.containsKey("key_write_mode")) {
					// The mode is stored as JSON text, so the map value is turned back into a
					// string and deserialized into the enum.
					writeMode = JsonObjectSerializer.fromJson(additionalVars.get("key_write_mode").toString(), WriteMode.class);
				}

				if (writeMode == WriteMode.SENSOR_WRITE_MODE) {
					setOverrideNfcResolver(true);
					// Replaces the layout set above with the sensor layout before any of its views
					// are looked up.
					setContentView(R.layout.activity_iot_sensor_nfcburner);
					ActionbarTitleColorSetter.setTitle(this, getString(R.string.text_homebutton_burn_sensor));

					((App)getApplication()).ioTScannerObservable.subscribe(this);

					sensorDefinitionRenderModel = IoTDataHolder.getInstance().getSensorDefinitionRenderModel();

					// Both location and measurement point are expected in the map; a missing
					// location fails on the next line when its space is read.
					selectedLocationModel = (LocationModel) additionalVars.get("key_iot_location");
					measurementPoint = (MeasurementPoint) additionalVars.get("key_iot_mp");
					((TextView) findViewById(R.id.currentroom)).setText(selectedLocationModel.getSpace());

					((TextView) findViewById(R.id.location)).setText(getLocationTypeAsString(selectedLocationModel.getLocationType()) + ": ");
					((TextView) findViewById(R.id.currentMPLocation)).setText(getMPLocation(selectedLocationModel));
					((TextView) findViewById(R.id.currentmp)).setText(measurementPoint.getCode());
					((ToggleButton) findViewById(R.id.toggleNFC)).setChecked(burnEnabled);
					((ToggleButton) findViewById(R.id.toggleNFC)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							burnEnabled = isChecked;
							if (isChecked)
								Toast.makeText(QrToNfcWriterActivity.this, R.string.text_toast_nfc_enabled, Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(QrToNfcWriterActivity.this, R.string.text_toast_nfc_disabled, Toast.LENGTH_SHORT).show();
						}
					});
					// Fills the sensor list for the chosen measurement point as soon as the screen
					// opens.
					loadSensorList();
				}
			}
		}
        // RESULT_OK with an empty intent is set on every creation, whatever mode is chosen.
        setResult(RESULT_OK,new Intent());
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((App)getApplication()).ioTScannerObservable.unsubscribe(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Saved before resolveIntent so that onNfcReadResult can pass on the intent carrying this
		// tag.
		nfcIntent = intent;
		super.onNewIntent(intent);
		nfcHandler.resolveIntent(intent);
	}

	@Override
	public void onNfcReadResult(String result) {
		// Every read result is treated as sensor data and goes through the location, measurement
		// point and toggle checks there.
		onSensorNfcResult(result, nfcIntent);
	}

	@Override
	public void onScanResult(String result) {
		if (writeMode == WriteMode.SENSOR_WRITE_MODE) return;
		// The lock checkbox decides whether the written tag is secured.
		boolean securedTag = ((CheckBox) findViewById(R.id.lock_chip)).isChecked();

		isInWriteMode = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(QrToNfcWriterActivity.this);
		builder.setTitle(R.string.text_nfc_touch_to_write);
		builder.setMessage(result);
		// Scanning does not restart by itself, so cancelling the dialog both stops the pending
		// write and restarts scan mode.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				nfcHandler.stopWriting();
				scanner.restartScanMode();
			}
		});
		nfcWriteDialog = builder.create();
		nfcWriteDialog.show();

		// The write is armed only after the dialog is shown, so the user sees the prompt before a
		// tag is touched.
		nfcHandler.startWriting(result, securedTag, this);
	}

	private void openCamera() {
		FrameLayout container = (FrameLayout)findViewById(R.id.camera_container);
		container.removeAllViews();

		scanner = new BarcodeScannerView(this);
		// With auto restart off, the scanner stops after one result until restartScanMode is
		// called.
		scanner.setAutoRestartScanMode(false);
		scanner.setVibrateTime(50);

		scanner.setOnScanResultListener(this);
		container.addView(scanner);
	}

	private void startCamera() {
		if (writeMode == WriteMode.SENSOR_WRITE_MODE) return;
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1 is the one handled in onRequestPermissionsResult, where the camera is
			// opened once permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
		} else {
			openCamera();
		}
	}

	private void stopCamera() {
		if (writeMode == WriteMode.SENSOR_WRITE_MODE) return;
		if(scanner != null) {
			scanner.releaseCamera();
			scanner = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array means the request was interrupted, and that counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCamera();
				} else {
					// Without camera permission, go back to the main screen.
					((App)getApplication()).getNavigationFactory().goToMainScreen(this, false);
				}
				break;
		}
	}

	@Override
	public void onNfcWriteResult(NfcHandler.NfcWriteException e) {
		// A null exception means the write succeeded; otherwise its message is shown.
		if (e == null) {
			// Success
			Notifier.info(getString(R.string.toast_nfc_written));
		} else {
			Notifier.info(e.getMessage());
		}
		if (nfcWriteDialog != null) {
			// Cancelling also runs the dialog's cancel listener, which stops writing and restarts
			// the scanner for the next code.
			nfcWriteDialog.cancel();
		}
		isInWriteMode = false;
	}

	/**
	 * Brand the screen with given theme information.
	 *
	 * @param theme   Branding information to apply to screen.
	 * @param animate Animate while branding?
	 */
	@Override
	public void brand(BrandingTheme theme, boolean animate) {
		String hexColor = theme.colorMap.get("titleBarColor");
		if (hexColor != null) {
			if (hexColor.startsWith("#")) {
				hexColor = hexColor.substring(1); // remove the # because Integer cannot handle it.
			}
			// For example "#1A2B3C" becomes "1A2B3C", which parses to 0x1A2B3C; OR-ing in
			// 0xFF000000 gives the opaque colour 0xFF1A2B3C. Parsing as a long lets eight-digit
			// values through, but their alpha is still forced to FF. Text that is not hex throws
			// NumberFormatException.
			getActionBar().setBackgroundDrawable(new ColorDrawable(0xFF000000 | (int) Long.parseLong(hexColor, 16)));
		}
		ActionbarTitleColorSetter.setTitle(this, R.string.title_burn_nfc);
		getActionBar().setDisplayShowHomeEnabled(false);
	}

	/**
	 * Undo the branding change and revert back to previous state.
	 */
	@Override
	public void unbrand() {
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbarDefaultBackground)));
		getActionBar().setDisplayShowHomeEnabled(true);
	}



	/**
	 * ********************* IoT
	 */


	private String getLocationTypeAsString(int locationType){
		// Falls back to the generic location header when the type matches none of the three known
		// kinds.
		int stringid = R.string.text_header_location;

		if (LocationModel.BOOKABLE_ROOM == locationType)
			stringid = R.string.text_bookable_room;
		else if (LocationModel.BOOKABLE_WORKPLACE == locationType)
			stringid = R.string.text_bookable_workplace;
		else if (LocationModel.NON_BOOKABLE_ROOM == locationType)
			stringid = R.string.text_non_bookable_room;

		return getString(stringid);
	}

	private String getMPLocation(LocationModel location){
		int locationType = location.getLocationType();
		// Non-bookable rooms are shown by their space, while every other type is shown by its
		// reservation unit.
		if (LocationModel.NON_BOOKABLE_ROOM == locationType) {
			return location.getSpace();
		} else {
			return location.getReservationUnit();
		}
	}

	@Override
	protected void onPause() {
		// Releases the camera and NFC foreground dispatch before the activity pauses, and onResume
		// takes them back in the opposite order.
		stopCamera();
		nfcHandler.disableForegroundReading(this);
		super.onPause();
	}

	@Override
    protected void onResume() {
		startCamera();
		nfcHandler.enableForegroundReading();
		super.onResume();
    }

	@Override
	public void onSensorNfcResult(String sensorcode, Intent intent) {
		// All three conditions must hold; otherwise only one toast is shown, checked in the order
		// toggle, location, measurement point.
		if (selectedLocationModel != null && measurementPoint != null && burnEnabled) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

			if (moveDialog != null && moveDialog.isShowing()) moveDialog.dismiss();

			// Get valid sensor from sensor library
			ElsysSensor sensor = SensorFactory.tryDecodeByData(sensorcode, selectedLocationModel, sharedPreferences);
			if (sensor == null) {
				Toast.makeText(getBaseContext(), R.string.text_unsupported_sensor, Toast.LENGTH_LONG).show();
			} else {
				// A sensor the user already agreed to re-register is written without asking again.
				if (sensor.getDevEUI().equals(devEUItoReregister)) {
					writeNFCSensor(sensor, intent);
				} else {
					String appEUI = sensor.getAppEUI();
					if (appEUI == null || IOT_DEFAULT_LORA_APPLICATION.equals(appEUI))
						writeNFCSensor(sensor, intent);
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(QrToNfcWriterActivity.this);
						builder.setTitle(R.string.text_ask_reregister);
						builder.setMessage(String.format(getString(R.string.text_sensor_already_registered), sensor.getDevEUI()));
						// The confirmed write uses the tag from the intent captured at read time,
						// so the tag must still be in range when the user taps confirm or the
						// write fails with the error popup.
						builder.setPositiveButton(R.string.text_confirm_reregister, (dialog, which) -> {
							devEUItoReregister = sensor.getDevEUI();
							writeNFCSensor(sensor, intent);
						});
						// Declining leaves devEUItoReregister unchanged and writes nothing.
						builder.setNegativeButton(R.string.text_button_cancel, (dialog, which) -> {});
						moveDialog = builder.create();
						moveDialog.show();
					}
				}
			}
		} else if(!burnEnabled){
			Toast.makeText(getBaseContext(), R.string.text_please_enable_nfc, Toast.LENGTH_LONG).show();
		}
		else if (selectedLocationModel == null){
			Toast.makeText(getBaseContext(), R.string.text_scan_a_location_first, Toast.LENGTH_LONG).show();
		}
		else if (measurementPoint == null){
			Toast.makeText(getBaseContext(), R.string.text_select_measurement_point_first, Toast.LENGTH_LONG).show();
		}
	}

	public void writeNFCSensor(ElsysSensor sensor, Intent intent){

		// The location's AppEUI and AppKey are set on the sensor first, so both the tag content
		// and the backend data carry them.
		sensor.setAppEUIandAppKey(selectedLocationModel.getAppEUI(), selectedLocationModel.getAppKey());

		SensorModel sensormodel = new SensorModel();
		// The returned array must have at least five entries, or the copies below throw
		// ArrayIndexOutOfBoundsException.
		String[] sensorstring = sensor.getSensorDataForPlanon();

		sensormodel.customOne = sensorstring[0];
		sensormodel.customTwo = sensorstring[1];
		sensormodel.customThree = sensorstring[2];
		sensormodel.customFour = sensorstring[3];
		sensormodel.customFive = sensorstring[4];

		// An empty or null second value stops the process with the write-failure popup, before
		// anything is written or sent.
		if (sensormodel.customTwo != null && !sensormodel.customTwo.equals("")) {

			this.sensormodel = sensormodel;

			// One English text record in UTF-8 holding the sensor's content.
			NdefRecord[] records = { createTextRecord(sensor.getContent(), Locale.ENGLISH, true)};
			NdefMessage message = new NdefMessage(records);
			// Null when the intent did not come from a tag scan; that case shows the write-failure
			// popup.
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (tagFromIntent != null) {
				Ndef ndef = Ndef.get(tagFromIntent);
				try {
					// Connect, write and close run in order; on failure the tag is closed and no
					// backend call is made.
					ndef.connect();
					ndef.writeNdefMessage(message);
					ndef.close();
				} catch (IOException | FormatException e) {
					// The tag is closed on failure too, and an error while closing is ignored so
					// the popup is still shown.
					try {
						ndef.close();
					} catch (IOException ignored) {
					}
					onErrorPopup(getString(R.string.text_title_base_error), getString(R.string.text_sensor_write_failure), null);
					return;
				}

				// The backend is contacted only after the tag write has succeeded.
				sendWrittenDataToIoTBackend(measurementPoint, sensormodel);

			}
			else {
				onErrorPopup(getString(R.string.text_title_base_error), getString(R.string.text_sensor_write_failure), null);
			}
		}
		else {
			onErrorPopup(getString(R.string.text_title_base_error), getString(R.string.text_sensor_write_failure), null);
		}
	}

	private void sendWrittenDataToIoTBackend(final MeasurementPoint currentMeasurementPoint, SensorModel sensorModel) {
		// The write dialog is hidden while the progress dialog is shown and shown again when the
		// sync completes.
		if (nfcWriteDialog != null) nfcWriteDialog.hide();
		progress.setMessage(getString(R.string.text_sync_sensor));
		progress.show();
		Task<SensorPlaceResultModel> task = WebserviceProvider.getInstance().burnSensorsWebservice.addSensorToMeasurementPoint(currentMeasurementPoint, sensorModel);
		TaskManager.getInstance().startTask(getString(R.string.text_progress_sync_sensor), task, new ITaskResultCallback<SensorPlaceResultModel>() {
			@Override
			public void onComplete(SensorPlaceResultModel result) {
				// The list is reloaded whatever the outcome, so it matches the backend state.
				loadSensorList();
				progress.dismiss();
				if (nfcWriteDialog != null) nfcWriteDialog.show();

				// Both a new registration and a move count as success and clear
				// devEUItoReregister, so the next re-registration of that sensor is asked again.
				if (result.isWasSuccessful()){
					devEUItoReregister = null;
					Toast.makeText(getBaseContext(), R.string.text_sync_success, Toast.LENGTH_LONG).show();
				} else if(result.isMovedSuccessful()){
					devEUItoReregister = null;
					Toast.makeText(getBaseContext(), R.string.text_sync_moved_success, Toast.LENGTH_LONG).show();
				} else {
					onErrorPopup(getString(R.string.text_title_base_error), getString(R.string.text_sensor_success_sync_failure), null);
					if (nfcWriteDialog != null){
						nfcWriteDialog.dismiss();
						// The selection is cleared only when a write dialog exists, so the next
						// tag read asks for a location first.
						resetSelectedData();
					}
				}
			}

			@Override
			public void onError(Throwable throwable, boolean wasHandled) {
				progress.dismiss();
				onErrorPopup(getString(R.string.text_title_base_error), getString(R.string.text_sensor_success_sync_failure), throwable);
				if (nfcWriteDialog != null){
					nfcWriteDialog.dismiss();
					resetSelectedData();
				}
			}
		});
	}

	private void loadSensorList(){
		// Loads the sensors on the current measurement point; each completion replaces the list
		// adapter with a new one.
		Task<List<SensorModel>> task = WebserviceProvider.getInstance().burnSensorsWebservice.getSensorsByMp(measurementPoint);
		TaskManager.getInstance().startTask(getString(R.string.text_retrieving_sensors), task, new ITaskResultCallback<List<SensorModel>>() {
			@Override
			public void onComplete(List<SensorModel> result) {
				ListView sensorListView = (ListView)findViewById(R.id.sensorids);
				IoTSensorsListAdapter listAdapter = new IoTSensorsListAdapter(QrToNfcWriterActivity.this, result);
				sensorListView.setAdapter(listAdapter);
			}

			@Override
			public void onError(Throwable throwable, boolean wasHandled) {
				Toast.makeText(QrToNfcWriterActivity.this, R.string.text_failed_to_load_sensors, Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * Builds an NFC Forum Text record payload: a status byte whose bit 7 gives the encoding (0 for
	 * UTF-8, 1 for UTF-16) and whose low bits give the language code length, then the language
	 * code, then the text. For example, with Locale.ENGLISH and "abc" in UTF-8, the language is
	 * "en", the status byte is 0x02 and the data is the six bytes 0x02 'e' 'n' 'a' 'b' 'c'.
	 */
	private NdefRecord createTextRecord(String string, Locale locale, boolean encodeUTF8) {
		Log.d("Payload IoT NFC", string);
		byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
		Charset utfEncoding = encodeUTF8 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
		byte[] textBytes = string.getBytes(utfEncoding);
		int utfBit = encodeUTF8 ? 0 : (1 << 7);
		char statusByte = (char) (utfBit + langBytes.length);
		byte[] data = new byte[1 + langBytes.length + textBytes.length];
		data[0] = (byte) statusByte;
		System.arraycopy(langBytes, 0, data, 1, langBytes.length);
		System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
		// Well-known TNF with the Text RTD type and an empty id.
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
}

	private void initializeDebugLogger() {
		// Debug logging is on only when the app is built with the debuggable flag.
		XLog.setDebuggable((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		XLog.setSpecificTag("planonpa_debug");
		XLog.enableTaskRunningtimeLogging("planonpa_task_time", 2000, 10000);
	}

	/**
	 * Restarts scanning and clears location and measurement point, so onSensorNfcResult rejects
	 * tags until a new selection is made.
	 */
	private void resetSelectedData() {
		scanner.restartScanMode();
		selectedLocationModel = null;
		measurementPoint = null;
	}
}
