/*
 * Shows the stored sensor configuration and a list of sensor types fetched from the IoT web
 * service, then routes the chosen type onward. onCreate starts a version request, and its callback
 * records the version on success or null on failure, marks the service initialized, and only then
 * loads the connectors. Each connector is expanded into one row per definition it offers. Tapping
 * a row stores the choice in IoTDataHolder and passes it as JSON to the location model screen.
 * Network errors produce no popup until the version check has finished.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.activities.iot.adapters.IoTConnectorsListAdapter;
import nl.quanobex.telesto.planonpa.activities.scanners.WriteMode;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.webservice.IoT.api.model.ConnectorSelectorResult;
import nl.quanobex.telesto.webservice.IoT.api.model.SensorDefinitionRenderModel;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.async.Task;

public class IoTTypeSelectActivity extends BasePlanonActivity {

    /**
     * Stays false until VersionCheckerCallback runs. onErrorPopup reads it to drop network errors
     * raised during startup.
     */
    private boolean serviceInitialized;

    /**
     * Builds the label as the selected-configuration text, then ": ", then either the manual text
     * or the preset name looked up by its stored key.
     */
    private String getConfiguration() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String configState = sharedPreferences.getString("key_iot_sensor_configuration_state", null);
        String configuration = getString(R.string.text_selected_configuration) + ": ";

        if ("MANUAL".equals(configState)) {
            configuration += getString(R.string.text_manual);
        } else {
            String default_config = sharedPreferences.getString("key_iot_sensor_configuration", null);
            // A new options object is created on each call only to resolve the preset key to its
            // display name.
            IoTConfigurationOptions configOptions = new IoTConfigurationOptions();
            configuration += configOptions.getConfigOption(this, default_config);
        }

        return configuration;
    }

    /**
     * The list and the error views are null-checked separately. The image and text are hidden only
     * when both exist.
     */
    private void hideErrorImageAndText() {
        ImageView image = (ImageView) findViewById(R.id.error_image);
        TextView text = (TextView) findViewById(R.id.error_message_iot);
        ListView listOfSensorTypes = (ListView) findViewById(R.id.listOfAvailableSensorsTypes);

        if (listOfSensorTypes != null) {
            listOfSensorTypes.setVisibility(View.VISIBLE);
        }

        if (image != null && text != null) {
            image.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    private void loadConnectors() {
        // Holds the activity for the nested callbacks below, where this would refer to the
        // callback object.
        final IoTTypeSelectActivity that = this;
        final ListView listOfSensorTypes = (ListView) findViewById(R.id.listOfAvailableSensorsTypes);
        // The list is made visible again before each fetch, because an earlier failure may have
        // hidden it.
        hideErrorImageAndText();

        this.progress.setMessage(this.getString(R.string.text_progress_retrieving_data));
        this.progress.show();

        Task<ConnectorSelectorResult> task = WebserviceProvider.getInstance().burnSensorsWebservice.getConnectorsForInstance();

        TaskManager.getInstance().startTask("Retrieving available sensors",
                task,
                new ITaskResultCallback<ConnectorSelectorResult>() {
                    @Override
                    public void onComplete(ConnectorSelectorResult result) {
                        that.progress.dismiss();

                        ArrayList<SensorDefinitionRenderModel> sensorDefinitions = new ArrayList<>();
                        // Flattens connectors into rows. For example, two connectors offering 3
                        // and 2 definitions give 5 rows, in connector order and then definition
                        // order.
                        for (int i = 0; i < result.getConnectorList().size(); i++) {
                            for (int j = 0; j < result.getConnectorList().get(i).getToChooseFrom().size(); j++) {
                                sensorDefinitions.add(new SensorDefinitionRenderModel(
                                        result.getConnectorList().get(i),
                                        result.getConnectorList().get(i).getToChooseFrom().get(j)));
                            }
                        }

                        final IoTConnectorsListAdapter adapter = new IoTConnectorsListAdapter(that, sensorDefinitions);
                        listOfSensorTypes.setAdapter(adapter);
                        listOfSensorTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> arg0, View arg1,
                                                    int position, long arg3) {
                                HashMap<String, Object> routeBundle = new HashMap<>();

                                SensorDefinitionRenderModel selectedItem = (SensorDefinitionRenderModel) adapter.getItem(position);

                                // Rows from the same connector share that connector object, so the
                                // latest tap overwrites any earlier chosen definition on it. This
                                // happens before serializing, so both copies carry the choice.
                                selectedItem.getPoint().setChosenMeasurementPointDefinition(selectedItem.getDefinition());

                                // The choice travels two ways: as JSON in the route bundle and as
                                // the live object in IoTDataHolder, which the location model
                                // screen reads.
                                routeBundle.put("key_iot_object", JsonObjectSerializer.toJson(selectedItem));

                                IoTDataHolder.getInstance().setSensorDefinitionRenderModel(selectedItem);

                                routeBundle.put("key_write_mode", JsonObjectSerializer.toJson(WriteMode.SENSOR_WRITE_MODE));

                                ((App) getApplication()).getNavigationFactory().goToIoTLocationModel(that, true, routeBundle);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable throwable, boolean callStackReset) {
                        // Swaps the list for the error views, then shows a popup subject to the
                        // filter in onErrorPopup.
                        that.showErrorImageAndText();

                        that.onErrorPopup(that.getString(R.string.text_title_base_error), throwable.getMessage(), throwable);
                    }
                });
    }

    private void showErrorImageAndText() {
        ImageView image = (ImageView) findViewById(R.id.error_image);
        TextView text = (TextView) findViewById(R.id.error_message_iot);
        ListView listOfSensorTypes = (ListView) findViewById(R.id.listOfAvailableSensorsTypes);

        if (listOfSensorTypes != null) {
            listOfSensorTypes.setVisibility(View.GONE);
        }

        if (image != null && text != null) {
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iot_type_select);
        ActionbarTitleColorSetter.setTitle(this, getString(R.string.text_title_select_mpdef));

        // Connectors are not loaded here. VersionCheckerCallback loads them once this request
        // ends, whether it succeeds or fails.
        Task<String> versionTask = WebserviceProvider.getInstance().burnSensorsWebservice.getVersion();

        TaskManager.getInstance().startTask("Checking IoT service versions",
                versionTask,
                new VersionCheckerCallback());

        TextView selectedConfiguration = (TextView) findViewById(R.id.lblSelectedConfiguration);
        selectedConfiguration.setText(getConfiguration());

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((App) getApplication()).getNavigationFactory()
                        .goToSelectSensorOptionsScreen(IoTTypeSelectActivity.this, true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu_myassets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onErrorPopup(String title, String message, Throwable throwable) {
        // Before initialization, only a PnNetworkException is suppressed and every other error is
        // shown. After initialization, all errors are shown.
        if (serviceInitialized || !(throwable instanceof PnNetworkException)) {
            super.onErrorPopup(title, message, throwable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh reloads the connectors without repeating the version check.
        if (id == R.id.menu_refresh) {
            loadConnectors();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both outcomes set serviceInitialized before calling loadConnectors, so any network error
     * from that fetch produces a popup.
     */
    private class VersionCheckerCallback implements ITaskResultCallback<String> {

        public void onComplete(String result) {
            serviceInitialized = true;
            WebserviceProvider.getInstance().burnSensorsWebservice.setVersion(result);
            loadConnectors();
        }

        public void onError(Throwable throwable, boolean callStackReset) {
            serviceInitialized = true;
            WebserviceProvider.getInstance().burnSensorsWebservice.setVersion(null);
            loadConnectors();
        }
    }
}
