/*
 * Lets the user choose either a named preset configuration or a manual set of frequency plan, band
 * and three data rates for an IoT sensor, and saves that choice in the default shared preferences.
 * onCreate fills every spinner from one IoTConfigurationOptions instance and preselects the keys
 * read back from the same preference keys that the submit button writes. It then restores the
 * preset or manual radio state, which enables one group of controls and disables the other. The
 * copy-preset dialog loads a preset's values into the manual spinners. Submit requests the next
 * screen and saves all seven values.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;

public class IoTSensorOptionsActivity extends BasePlanonActivity {

    private Button btnSubmit;
    /**
     * Supplies the option lists for every spinner and the presets used by the copy dialog. One
     * instance serves the whole activity.
     */
    private IoTConfigurationOptions configOptions = new IoTConfigurationOptions();


    private void addItemsOnBand(String default_value) {
        initSpinner(R.id.band, configOptions.getBands(), default_value);
    }

    /**
     * Only the configuration list is built with a context. The other lists take none.
     */
    private void addItemsOnConfiguration(String default_value) {
        Spinner spinner = initSpinner(R.id.configuration, configOptions.getConfigOptions(this), default_value);

        spinner.setPromptId(R.string.text_configurations);
    }

    /**
     * The three data rate spinners share this method. Each gets the same getDataRates list but its
     * own preselected key.
     */
    private void addItemsOnDatarate(int spinner_id, String default_value) {
        initSpinner(spinner_id, configOptions.getDataRates(), default_value);
    }

    private void addItemsOnFrequency(String default_value) {
        initSpinner(R.id.frequency, configOptions.getFequencyPlans(), default_value);
    }

    private void addListenerOnButton() {

        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        // Navigation is requested before the values are saved, but the write still finishes inside
        // this handler, because apply() updates the in-memory preferences at once and writes to
        // disk in the background.
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                ((App) getApplication()).getNavigationFactory().goToSelectBurnSensorScreen(IoTSensorOptionsActivity.this, true);


                SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                // All spinners are saved whichever mode is active, so manual values survive a
                // switch back to preset. The state string tells readers, such as the type
                // selection screen, which set applies.
                sharedPreferencesEditor.putString("key_iot_sensor_configuration_state", getConfigState());
                // Each value stored is the KeyValue key, not the label the spinner shows.
                sharedPreferencesEditor.putString("key_iot_sensor_configuration", getSelectedItem(R.id.configuration));
                sharedPreferencesEditor.putString("key_iot_sensor_frequencyplan", getSelectedItem(R.id.frequency));
                sharedPreferencesEditor.putString("key_iot_sensor_band", getSelectedItem(R.id.band));
                sharedPreferencesEditor.putString("key_iot_sensor_drdefault", getSelectedItem(R.id.drdefault));
                sharedPreferencesEditor.putString("key_iot_sensor_drmax", getSelectedItem(R.id.drmax));
                sharedPreferencesEditor.putString("key_iot_sensor_drmin", getSelectedItem(R.id.drmin));
                sharedPreferencesEditor.apply();
            }
        });

        final Button buttonCopyPreset = (Button) findViewById(R.id.btnCopyPreset);
        buttonCopyPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(IoTSensorOptionsActivity.this);
                // This local list shadows the field, so inside this listener the field is reached
                // through IoTSensorOptionsActivity.this.
                final List<KeyValue> configOptions = IoTSensorOptionsActivity.this.configOptions.getConfigOptions(getApplicationContext());

                // Labels come from KeyValue.toString() in list order, so the dialog's which index
                // maps straight back into configOptions.
                CharSequence items[] = new CharSequence[configOptions.size()];

                int i = 0;
                for (KeyValue keyValue : configOptions) {
                    items[i++] = keyValue.toString();
                }

                alertDialog.setTitle(getString(R.string.text_configurations));
                alertDialog.setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Only the manual spinners change. The radio state and the configuration
                        // spinner keep their current values.
                        setManualPreset(configOptions.get(which).getKey());
                    }
                });

                alertDialog.create().show();
            }
        });


    }

    private void addListenerOnRadioButton() {
        // Click listeners fire only on user taps, not on setChecked. For that reason
        // setConfigState calls setManualState itself.
        RadioButton rbPreset = (RadioButton) findViewById(R.id.radio_preset_configuration);
        rbPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setManualState(false);
            }
        });
        RadioButton rbManual = (RadioButton) findViewById(R.id.radio_manual);
        rbManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setManualState(true);
            }
        });
    }

    /**
     * Yields one of the two state strings that setConfigState and the type selection screen
     * compare against.
     */
    private String getConfigState() {
        boolean isManualChecked = ((RadioButton) findViewById(R.id.radio_manual)).isChecked();

        return isManualChecked ? "MANUAL" : "PRESET";
    }

    /**
     * Returns the index of the first option whose key equals option, or -1 for null, empty or
     * unmatched input. For example, keys [x, y, z] with option "y" give 1.
     */
    private int getKeyIndex(List<KeyValue> options, String option) {
        if (option == null || option.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < options.size(); i++) {
            if (option.equals(options.get(i).getKey())) {
                return i;
            }
        }

        return -1;
    }

    private String getSelectedItem(int spinner_id) {
        Spinner spinner_view = ((Spinner) findViewById(spinner_id));
        // The cast holds because initSpinner fills every spinner with KeyValue items.
        KeyValue selectedItem = (KeyValue) spinner_view.getSelectedItem();

        return selectedItem.getKey();
    }

    /**
     * Returns the spinner so that callers can configure it further, as the configuration spinner
     * does with its prompt.
     */
    private Spinner initSpinner(int spinner_id, List<KeyValue> options, String selectedOption) {
        Spinner spinner = (Spinner) findViewById(spinner_id);
        ArrayAdapter<KeyValue> adapter = new ArrayAdapter<KeyValue>(this,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // If the stored key is missing or unknown, index is -1 and the spinner keeps its default
        // first entry.
        int index = getKeyIndex(options, selectedOption);

        if (index > -1) {
            spinner.setSelection(index);
        }

        return spinner;
    }

    private void setConfigState(String configState) {
        RadioButton radioManual = (RadioButton) findViewById(R.id.radio_manual);
        RadioButton radioPreset = (RadioButton) findViewById(R.id.radio_preset_configuration);

        // Any value other than exactly "MANUAL", including null on first launch, selects preset
        // mode.
        boolean isPreset = !"MANUAL".equals(configState);

        radioManual.setChecked(!isPreset);
        radioPreset.setChecked(isPreset);
        setManualState(!isPreset);

    }

    private void setManualPreset(String key) {
        // An unknown key yields no preset and leaves every spinner unchanged.
        IoTConfigurationSet preset = this.configOptions.getPreset(key);

        if (preset != null) {
            setSelectedItem(R.id.frequency, preset.getFrequencyPlan());
            setSelectedItem(R.id.band, preset.getBand());
            setSelectedItem(R.id.drdefault, preset.getDrDefault());
            setSelectedItem(R.id.drmax, preset.getDrMax());
            setSelectedItem(R.id.drmin, preset.getDrMin());
        }
    }

    /**
     * The configuration spinner is enabled only in preset mode. The manual labels, the five manual
     * spinners and the copy button are enabled only in manual mode. No values are cleared.
     */
    private void setManualState(boolean setToManualConfig) {

        setViewState(R.id.configuration, !setToManualConfig);
        setViewState(R.id.lblSubBand, setToManualConfig);
        setViewState(R.id.band, setToManualConfig);
        setViewState(R.id.lblFrequency, setToManualConfig);
        setViewState(R.id.frequency, setToManualConfig);
        setViewState(R.id.lblDrDefault, setToManualConfig);
        setViewState(R.id.drdefault, setToManualConfig);
        setViewState(R.id.lblDrMax, setToManualConfig);
        setViewState(R.id.drmax, setToManualConfig);
        setViewState(R.id.lblDrMin, setToManualConfig);
        setViewState(R.id.drmin, setToManualConfig);
        setViewState(R.id.btnCopyPreset, setToManualConfig);
    }

    private void setSelectedItem(int spinner_id, String key) {
        View spinnerView = findViewById(spinner_id);

        // A missing view or one that is not a Spinner makes this a no-op.
        if (spinnerView instanceof Spinner) {
            Spinner spinner = (Spinner) spinnerView;

            // A null key resets to the first entry. A non-null key with no match leaves the
            // selection as it was.
            if (key == null) {
                spinner.setSelection(0);
            } else {
                SpinnerAdapter adapter = spinner.getAdapter();

                for (int i = 0; i < adapter.getCount(); i++) {
                    KeyValue option = (KeyValue) adapter.getItem(i);

                    if (key.equals(option.getKey())) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    private void setViewState(int view_id, boolean state) {
        View view = findViewById(view_id);

        view.setEnabled(state);

        if (view instanceof Button) {
            Button button = (Button) view;

            button.setEnabled(state);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iot_configure_sensor);

        ActionbarTitleColorSetter.setTitle(this, "Configurable sensor options");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // A key never saved reads as null, which leaves that spinner on its first entry. Spinners
        // are filled before setConfigState so the enable states apply to populated views.
        addItemsOnConfiguration(sharedPreferences.getString("key_iot_sensor_configuration", null));
        addItemsOnFrequency(sharedPreferences.getString("key_iot_sensor_frequencyplan", null));
        addItemsOnBand(sharedPreferences.getString("key_iot_sensor_band", null));
        addItemsOnDatarate(R.id.drdefault, sharedPreferences.getString("key_iot_sensor_drdefault", null));
        addItemsOnDatarate(R.id.drmax, sharedPreferences.getString("key_iot_sensor_drmax", null));
        addItemsOnDatarate(R.id.drmin, sharedPreferences.getString("key_iot_sensor_drmin", null));
        setConfigState(sharedPreferences.getString("key_iot_sensor_configuration_state", null));
        addListenerOnButton();
        addListenerOnRadioButton();
    }
}
