/*
 * Scans a location QR code with the camera and asks the IoT web service for that location's
 * measurement points for the sensor chosen earlier. It moves on once one point is picked. The
 * camera is opened in onResume, after a permission request if needed, and released in onPause. A
 * scan stops scanning and starts a lookup: no location restarts the camera, a single point goes
 * straight on, and other counts open a chooser whose cancel paths reset the selection and restart
 * the camera. The chosen location and point are added to the route bundle received from the
 * previous screen and passed to the writer screen.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import nl.quanobex.android.barcodescanner.IScanResultListener;
import nl.quanobex.android.barcodescanner.view.BarcodeScannerView;
import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.activities.iot.adapters.IoTMeasurementPointsListAdapter;
import nl.quanobex.telesto.planonpa.activities.scanners.WriteMode;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.webservice.IoT.api.location.LocationModel;
import nl.quanobex.telesto.webservice.IoT.api.location.MeasurementPoint;
import nl.quanobex.telesto.webservice.IoT.api.model.ConnectorData;
import nl.quanobex.telesto.webservice.IoT.api.model.SensorDefinitionRenderModel;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.async.Task;

public class IotLocationModelActivity extends BasePlanonActivity implements IScanResultListener {
    /**
     * These three fields are set during onScanResult. resetSelectedData clears the location and
     * point.
     */
    private LocationModel selectedLocationModel;
    private MeasurementPoint measurementPoint;
    private SensorDefinitionRenderModel sensorDefinitionRenderModel;
    private BarcodeScannerView scanner;

    private void goToLocationModelActivity() {
        // Reuses the map from the intent extras under "key_master_extras". The location and point
        // are put in as objects, while the write mode is put in as JSON.
        HashMap<String, Object> routeBundle = (HashMap<String, Object>) this.getIntent().getExtras().get("key_master_extras");

        routeBundle.put("key_write_mode", JsonObjectSerializer.toJson(WriteMode.SENSOR_WRITE_MODE));
        routeBundle.put("key_iot_location", selectedLocationModel);
        routeBundle.put("key_iot_mp", measurementPoint);

        ((App) getApplication()).getNavigationFactory().goToQrToNFCWriterScreen(this, true, routeBundle);
    }

    private void openCamera() {
        FrameLayout frame = (FrameLayout) findViewById(R.id.camera);

        // Clears any earlier scanner view so the frame holds only the new scanner.
        frame.removeAllViews();

        //Instantiate BarcodeScannerView class
        scanner = new BarcodeScannerView(this);

        //Do not restart scanning automatically when a scan is completed
        scanner.setAutoRestartScanMode(false);

        scanner.setVibrateTime(50);

        //Register this activity as scan result listener
        scanner.setOnScanResultListener(this);

        //Add barcode scanner view in layout
        frame.addView(scanner);
    }

    private void resetSelectedData() {
        selectedLocationModel = null;
        measurementPoint = null;
    }

    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the case in onRequestPermissionsResult, which opens the
            // camera once access is granted.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1);
        } else {
            openCamera();
        }
    }

    private void stopCamera() {
        // The null guard lets stopCamera be called repeatedly, for example from onPause after a
        // failed lookup.
        if (scanner == null) {
            return;
        }

        //Release camera resource to be used by other applications
        scanner.releaseCamera();

        //Make scanner to null
        scanner = null;

        FrameLayout frame = (FrameLayout) findViewById(R.id.camera);
        frame.removeAllViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iot_locationmodel);
        ActionbarTitleColorSetter.setTitle(this, "Location model");

        Bundle extras = this.getIntent().getExtras();
        TextView info = (TextView) findViewById(R.id.info);

        info.setText(R.string.text_qrscan_location);
    }

    @Override
    protected void onPause() {
        // The camera is released before the activity pauses so other apps can use it.
        stopCamera();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial and navigates to the main screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    ((App) getApplication()).getNavigationFactory().goToMainScreen(this, false);
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        startCamera();

        super.onResume();
    }

    @Override
    public void onScanResult(String result) {
        Log.d("IoT", result);

        // Reads the sensor definition that the type selection screen stored before navigating
        // here.
        sensorDefinitionRenderModel = IoTDataHolder.getInstance().getSensorDefinitionRenderModel();
        ConnectorData point = sensorDefinitionRenderModel.getPoint();

        this.progress.setMessage(this.getString(R.string.text_progress_retrieving_data));
        this.progress.show();
        // Scanning stops so no further results arrive while this lookup runs.
        scanner.stopScanMode();

        Task<LocationModel> task = WebserviceProvider.getInstance().burnSensorsWebservice.getLocationMeasurementPointsByQRCode(point, result);

        TaskManager.getInstance().startTask("Retrieving location data", task, new ITaskResultCallback<LocationModel>() {
            public void onComplete(LocationModel result) {
                progress.dismiss();
                selectedLocationModel = result;

                // An unknown code restarts scanning with a fresh scanner view and a message.
                if (selectedLocationModel == null) {
                    startCamera();

                    Toast.makeText(getBaseContext(), R.string.text_location_does_not_exist, Toast.LENGTH_LONG).show();
                    return;
                }

                stopCamera();

                // Exactly one point skips the chooser. Any other count, including zero, opens the
                // dialog.
                if (selectedLocationModel.getListOfMeasurementPoints().length == 1) {
                    measurementPoint = selectedLocationModel.getListOfMeasurementPoints()[0];

                    goToLocationModelActivity();
                    return;
                }

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(IotLocationModelActivity.this);
                alertDialog.setTitle(R.string.text_select_measurementpoint);
                final IoTMeasurementPointsListAdapter listAdapter = new IoTMeasurementPointsListAdapter(IotLocationModelActivity.this, selectedLocationModel.getListOfMeasurementPoints());

                alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSelectedData();
                        startCamera();
                    }
                });

                alertDialog.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same array that listAdapter displays.
                        measurementPoint = selectedLocationModel.getListOfMeasurementPoints()[which];

                        goToLocationModelActivity();
                    }
                });

                // Cancelling by back or an outside touch clears the selection and, like the
                // cancel button, restarts the camera.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetSelectedData();
                        startCamera();
                    }
                });

                alertDialog.show();
            }

            @Override
            public void onError(Throwable throwable, boolean callStackReset) {
                Toast.makeText(getBaseContext(), "Error: " + throwable.getMessage(), Toast.LENGTH_LONG).show();

                progress.dismiss();

                // The camera is reopened after an error so the user can scan again.
                resetSelectedData();
                // The current scanner is released before a new one is created, so the camera can
                // be opened again.
                stopCamera();
                startCamera();
            }
        });
    }
}
