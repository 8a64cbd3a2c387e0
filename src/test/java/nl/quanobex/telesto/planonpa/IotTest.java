/*
 * Runs IoT sensor onboarding through AppHost against a BackendServer, on a device set up in
 * start() with NFC present and on and the camera permission granted. The radio configuration is
 * passed between screens through the default SharedPreferences. Tests read those preferences after
 * the options screen, or set them beforehand so that Add sensor goes straight to the sensor type.
 * The screen tests check dialogs, toasts, the NDEF messages written to the tag and the sensors the
 * server stores. The last two tests call SensorFactory.tryDecodeByData directly on text-record
 * payloads from tag(), and read the decoded content as key/value pairs through lines().
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.State;
import nl.quanobex.telesto.planonpa.activities.iot.IoTSensorOptionsActivity;
import nl.quanobex.telesto.planonpa.activities.iot.IoTTypeSelectActivity;
import nl.quanobex.telesto.planonpa.activities.iot.IotLocationModelActivity;
import nl.quanobex.telesto.planonpa.activities.iot.sensors.ElsysSensor;
import nl.quanobex.telesto.planonpa.activities.iot.sensors.SensorFactory;
import nl.quanobex.telesto.planonpa.activities.scanners.QrToNfcWriterActivity;
import nl.quanobex.telesto.webservice.IoT.api.location.LocationModel;

/**
 * IoT sensor onboarding from Home's "Add sensor" tile against the backend stand-in: the radio configuration, the
 * sensor type, the location's QR code and the sensor's NFC tag, which the app writes and then registers. The camera
 * frame and the tag are the hosts the test plays.
 */
@RunWith(RobolectricTestRunner.class)
public class IotTest {

    private BackendServer server;
    private final AppHost host = new AppHost();
    /**
     * The same default preferences the app reads and writes, so tests can both preset and inspect
     * the configuration.
     */
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        server = BackendServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The device has NFC, switched on, and the camera permission was given.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Enabled after the NFC feature flag is set, so the adapter the app looks up is present
        // and switched on.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstUseChoosesTheRadioConfigurationThenTheSensorType() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap("Add sensor");
        host.waitForScreen(IoTSensorOptionsActivity.class);
        // Manual, then Copy a preset, opens the Configurations list; Continue stores the choice
        // and moves to the type selection.
        host.tap("Manual");
        host.tap("Copy a preset");
        shadowOf(dialogs("Configurations").get(0)).clickOnItem(1); // US
        host.tap("Continue");
        host.waitForScreen(IoTTypeSelectActivity.class);
        host.waitFor("the configuration", () -> host.texts().contains("Selected configuration: Manual"));
        System.out.println(host.describe());
        // Manual state with the copied preset's values, read from the six preference keys the
        // options screen writes.
        assertEquals(Arrays.asList("MANUAL", "5", "1", "3", "3", "1"), Arrays.asList(
                prefs.getString("key_iot_sensor_configuration_state", null), prefs.getString("key_iot_sensor_frequencyplan", null),
                prefs.getString("key_iot_sensor_band", null), prefs.getString("key_iot_sensor_drdefault", null),
                prefs.getString("key_iot_sensor_drmax", null), prefs.getString("key_iot_sensor_drmin", null)));
    }

    @Test
    public void sensorTypesAreListedPerConnectorAndEditReopensTheOptions() {
        host.signIn(server.baseUrl(), "demo", "demo");
        // A preset already chosen makes Add sensor skip the options screen; the first test, with
        // no preferences, lands on it.
        prefs.edit().putString("key_iot_sensor_configuration_state", "PRESET").putString("key_iot_sensor_configuration", "US").apply();
        host.tap("Add sensor");
        host.waitForScreen(IoTTypeSelectActivity.class);
        host.waitFor("the sensor types", () -> host.texts().containsAll(Arrays.asList(
                "Selected configuration: US", "Elsys ERS", "Elsys ERS Desk", "Elsys ERS Grid", "LORA-EU")));
        System.out.println(host.describe());
        // The Configurations entry reopens the options screen, which shows the current US choice.
        host.tap("Configurations");
        host.waitForScreen(IoTSensorOptionsActivity.class);
        assertTrue(host.describe(), host.texts().contains("US"));
    }

    @Test
    public void theLocationQrCodeGivesItsMeasurementPoints() throws Exception {
        openLocationScan("Elsys ERS Grid");
        // An unknown location code yields only a toast, and the same scanner stays open for the
        // next code.
        host.showToCamera("LOC-NOWHERE");
        host.waitFor("the unknown location", () -> "This location does not exist.".equals(ShadowToast.getTextOfLatestToast()));
        host.showToCamera("LOC-R103");
        // Exactly one dialog with this title, so the single valid scan opened one choice.
        host.waitFor("the measurement point choice", () -> dialogs("Select a measurement point").size() == 1);
        AlertDialog choice = dialogs("Select a measurement point").get(0);
        ListAdapter points = choice.getListView().getAdapter();
        // A null convertView makes the adapter inflate a fresh row to read the texts from.
        View row = points.getView(0, null, choice.getListView());
        assertEquals(Arrays.asList("Measurement point: Ceiling", "Code: MP-R103-1", "Measurement point: Table"), Arrays.asList(
                text(row, R.id.measurementPointName), text(row, R.id.measurementPointCode),
                text(points.getView(1, null, choice.getListView()), R.id.measurementPointName)));
        // Choosing the first point opens the writer for that point.
        shadowOf(choice).clickOnItem(0);
        host.waitForScreen(QrToNfcWriterActivity.class);
        host.waitFor("the sensors on the point", () -> host.texts().containsAll(Arrays.asList(
                "Meeting room Orion", "Bookable room: ", "MR-ORION", "MP-R103-1", "elsys_ERS", "A81758FFFE000103")));
        System.out.println(host.describe());
    }

    @Test
    public void aTappedSensorIsWrittenAndRegisteredOnTheMeasurementPoint() throws Exception {
        openWriter();
        // The tag starts with one text record holding the sensor's own settings; the returned list
        // holds the tag's messages.
        List<NdefMessage> tag = host.touchWritableTag(sensorTag("sensor:ers\ndeveui:A81758FFFE000777\nfw:2.1\n"));
        host.waitFor("the registration", () -> "The sensor has been registered.".equals(ShadowToast.getTextOfLatestToast()));
        host.waitFor("the reloaded list", () -> host.texts().containsAll(Arrays.asList("elsys_ERS", "A81758FFFE000777")));
        assertEquals(2, tag.size());
        // The second message carries what the app wrote. substring(3) skips the text record's
        // status byte and the "en" language code.
        Map<String, String> written = lines(new String(tag.get(1).getRecords()[0].getPayload()).substring(3));
        // Lower-cased so the comparison ignores the case in which the app writes the DevEUI.
        assertEquals("a81758fffe000777", written.get("deveui").toLowerCase());
        // Finds the stored sensor by its DevEUI in customTwo; get() throws if the registration
        // created none.
        State.Sensor sensor = server.state().sensors().stream().filter(x -> "A81758FFFE000777".equals(x.customTwo)).findFirst().get();
        // The point comes from the scanned location, and customThree holds the location's app key.
        assertArrayEquals(new String[] {"MP-R101-1", "lora", "00112233445566778899AABBCCDD0101", null, "elsys_ERS"},
                new String[] {sensor.point, sensor.customOne, sensor.customThree, sensor.customFour, sensor.customFive});
    }

    @Test
    public void aSensorRegisteredElsewhereAsksOnceThenMovesHere() throws Exception {
        openWriter();
        // This DevEUI is already on MP-R103-1 (see the location test), so registering it here
        // triggers the question.
        List<NdefMessage> tag = host.touchWritableTag(sensorTag("sensor:ers\ndeveui:A81758FFFE000103\nappeui:70B3D57ED0000103\nfw:2.1\n"));
        List<AlertDialog> asked = dialogs("Sensor already registered");
        assertEquals(1, asked.size());
        AlertDialog ask = asked.get(0);
        assertEquals("Sensor A81758FFFE000103 is already registered elsewhere. Do you want to register it here?",
                shadowOf(ask).getMessage().toString());
        // The positive answer moves the sensor, which is confirmed by a toast and the reloaded
        // list.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("the move", () -> "The sensor has been moved to this measurement point.".equals(ShadowToast.getTextOfLatestToast()));
        host.waitFor("the reloaded list", () -> host.texts().contains("A81758FFFE000103"));
        assertEquals(2, tag.size());
    }

    @Test
    public void elsysTagsAreParsedOnlyForKnownTypesWithADevEui() {
        LocationModel location = new LocationModel();
        Map<String, String> types = new HashMap<>();
        types.put("ers", "elsys_ERS");
        types.put("ersdesk", "elsys_ERSdesk");
        types.put("ersgrid", "elsys_ERSgrid");
        // erseye and ers15eye decode to the same type as ersgrid.
        types.put("erseye", "elsys_ERSgrid");
        types.put("ers15eye", "elsys_ERSgrid");
        for (Map.Entry<String, String> type : types.entrySet()) {
            // The capitalised keys and the space after "DevEUI:" still decode, and getDevEUI
            // returns the value without the space.
            ElsysSensor sensor = SensorFactory.tryDecodeByData(tag("Sensor:" + type.getKey() + "\nDevEUI: A81758FFFE000001"), location, prefs);
            // Index 4 of the Planon data is the type; the type key is the failure message, so a
            // failing entry is named.
            assertEquals(type.getKey(), type.getValue(), sensor.getSensorDataForPlanon()[4]);
            assertEquals("A81758FFFE000001", sensor.getDevEUI());
        }
        // Cases that decode to null: a bare string without the record header, an unknown type, a
        // DevEUI of 14 hex digits instead of 16, no sensor key, and an empty payload.
        assertNull(SensorFactory.tryDecodeByData("sensor:ers\ndeveui:A81758FFFE000001", location, prefs)); // no text record header
        assertNull(SensorFactory.tryDecodeByData(tag("sensor:ers2\ndeveui:A81758FFFE000001"), location, prefs));
        assertNull(SensorFactory.tryDecodeByData(tag("sensor:ers\ndeveui:A81758FFFE0001"), location, prefs));
        assertNull(SensorFactory.tryDecodeByData(tag("type:sensor\ndeveui:A81758FFFE000001"), location, prefs));
        assertNull(SensorFactory.tryDecodeByData("", location, prefs));
    }

    @Test
    public void elsysSettingsComeFromDefaultsAndTheChosenConfiguration() {
        LocationModel location = new LocationModel();
        // No configuration chosen: the EU preset; the plan only for firmware 2 and up.
        Map<String, String> eu = settings(tag("sensor:ers\ndeveui:A81758FFFE000001\nfw:2.0\npirper:9\nappeui:1"), location);
        // The EU preset sets the plan, since firmware 2.0 is at least 2, but no subband.
        assertEquals("3", eu.get("plan"));
        assertFalse(eu.containsKey("subband"));
        assertEquals(Arrays.asList("5", "5", "3"), Arrays.asList(eu.get("drdef"), eu.get("drmax"), eu.get("drmin")));
        // Defaults replace the tag's values; for example, the tag's pirper 9 comes out as 1.
        assertEquals(Arrays.asList("2", "1", "true", "600", "1", "1", "1", "1", "1", "1"), Arrays.asList(eu.get("pircfg"),
                eu.get("pirper"), eu.get("ota"), eu.get("splper"), eu.get("tempper"), eu.get("rhper"), eu.get("lightper"),
                eu.get("co2per"), eu.get("sendper"), eu.get("vddper")));
        assertTrue(eu.containsKey("wtime"));
        assertFalse(eu.containsKey("eyeper"));
        // Firmware 1.9 is below 2, so no plan is written.
        assertFalse(settings(tag("sensor:ers\ndeveui:A81758FFFE000001\nfw:1.9"), location).containsKey("plan"));

        // Only the configuration name is set, with no state, yet the US values apply.
        prefs.edit().putString("key_iot_sensor_configuration", "US").apply();
        Map<String, String> us = settings(tag("sensor:ersgrid\ndeveui:A81758FFFE000001\nfw:3"), location);
        // eyeper appears for the grid type, unlike the ers result above.
        assertEquals(Arrays.asList("5", "1", "3", "3", "1", "600000"), Arrays.asList(us.get("plan"), us.get("subband"),
                us.get("drdef"), us.get("drmax"), us.get("drmin"), us.get("eyeper")));

        // Manual: empty choices leave what the tag holds.
        prefs.edit().putString("key_iot_sensor_configuration_state", "MANUAL").putString("key_iot_sensor_frequencyplan", "8")
                .putString("key_iot_sensor_band", "2").putString("key_iot_sensor_drdefault", "4")
                .putString("key_iot_sensor_drmax", "").remove("key_iot_sensor_drmin").apply();
        // The tag holds drmax 6 and drmin 0. With drmax stored as empty and drmin removed, both
        // keep the tag's values, while plan, subband and drdef come from the manual choice.
        Map<String, String> manual = settings(tag("sensor:ers\ndeveui:A81758FFFE000001\nfw:2\ndrmax:6\ndrmin:0"), location);
        assertEquals(Arrays.asList("8", "2", "4", "6", "0"), Arrays.asList(manual.get("plan"), manual.get("subband"),
                manual.get("drdef"), manual.get("drmax"), manual.get("drmin")));

        // The location's keys replace the tag's, and the app key goes to the backend.
        location.setAppKey("00112233445566778899AABBCCDD0101");
        // The tag's all-zero appeui is replaced by the location's keys through setAppEUIandAppKey.
        ElsysSensor sensor = SensorFactory.tryDecodeByData(tag("sensor:ersdesk\ndeveui:A81758FFFE000001\nappeui:0000000000000000"), location, prefs);
        sensor.setAppEUIandAppKey("709D80B46C86B710", location.getAppKey());
        assertEquals("709D80B46C86B710", lines(sensor.getContent()).get("appeui"));
        assertEquals("00112233445566778899AABBCCDD0101", lines(sensor.getContent()).get("appkey"));
        // Same order as the registered sensor's customOne to customFive: the app key comes from
        // the location and the fourth entry is null.
        assertArrayEquals(new String[] {"lora", "A81758FFFE000001", "00112233445566778899AABBCCDD0101", null, "elsys_ERSdesk"},
                sensor.getSensorDataForPlanon());
    }

    /** Signs in and goes from Home's tile through a chosen EU preset and the sensor type to the location scan. */
    private void openLocationScan(String sensorType) {
        host.signIn(server.baseUrl(), "demo", "demo");
        // A preset EU choice, so Add sensor opens the type list directly.
        prefs.edit().putString("key_iot_sensor_configuration_state", "PRESET").putString("key_iot_sensor_configuration", "EU").apply();
        host.tap("Add sensor");
        host.waitForScreen(IoTTypeSelectActivity.class);
        host.waitFor("the sensor types", () -> host.texts().contains(sensorType));
        host.tapRow(sensorType);
        host.waitForScreen(IotLocationModelActivity.class);
    }

    /** Opens the sensor writer for the single measurement point of office 1.01. */
    private void openWriter() throws Exception {
        openLocationScan("Elsys ERS");
        // LOC-R101 has one measurement point, so no choice dialog comes up and the writer opens at
        // once.
        host.showToCamera("LOC-R101");
        host.waitForScreen(QrToNfcWriterActivity.class);
        host.waitFor("the location", () -> host.texts().containsAll(Arrays.asList("Office 1.01", "Non-bookable room: ", "MP-R101-1")));
    }

    /** A sensor's tag: one text record. */
    private static NdefMessage sensorTag(String text) {
        return new NdefMessage(NdefRecord.createTextRecord("en", text));
    }

    /** The shown dialogs with the title. */
    private static List<AlertDialog> dialogs(String title) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", so only dialogs with the exact
            // title match.
            if (dialog instanceof AlertDialog && title.contentEquals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A text record's payload as the NFC reader hands it on: status byte 2, "en", then the text. */
    private static String tag(String text) {
        // Decodes the bytes with the platform charset, keeping the status byte and "en" before the
        // text as the decoder expects.
        return new String(NdefRecord.createTextRecord("en", text).getPayload());
    }

    private Map<String, String> settings(String payload, LocationModel location) {
        // Used only with tags that decode; a null result would throw here.
        return lines(SensorFactory.tryDecodeByData(payload, location, prefs).getContent());
    }

    private static Map<String, String> lines(String content) {
        Map<String, String> map = new HashMap<>();
        for (String line : content.split("\n")) {
            // Splits at the first colon only, so values keep any later colons. Keys are
            // lower-cased, and a line without a colon throws.
            String[] pair = line.split(":", 2);
            map.put(pair[0].toLowerCase(), pair[1]);
        }
        return map;
    }
}
