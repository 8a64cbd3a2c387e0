/*
 * Drives the app through AppHost against a BackendServer started fresh for every test. Each test
 * signs in or launches the app and walks to a scanner screen. It then feeds that screen a code
 * through host.showToCamera, host.touchAppTag or a tag intent, and waits for the screen, text or
 * toast the app answers with. startServer must run first because it also registers a back camera,
 * grants the camera permission, adds an accelerometer and switches NFC on; stopServer ends the
 * server afterwards. The checksum test calls ScanResult.decode directly on strings built with the
 * crc and hex helpers, with no screens involved.
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;

import backend.BackendServer;
import nl.quanobex.telesto.planonpa.activities.assets.AssetActivity;
import nl.quanobex.telesto.planonpa.activities.login.LoginChoiceActivity;
import nl.quanobex.telesto.planonpa.activities.login.QrScanLoginActivity;
import nl.quanobex.telesto.planonpa.activities.login.UserPassLoginActivity;
import nl.quanobex.telesto.planonpa.activities.main.HomeActivity;
import nl.quanobex.telesto.planonpa.activities.scanners.BarcodeScannerActivity;
import nl.quanobex.telesto.planonpa.activities.scanners.QrToNfcWriterActivity;
import nl.quanobex.telesto.planonpa.activities.settings.SettingsActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.RoomActivity;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ScanResult;

/**
 * Scanning codes with the camera, shake to scan, NFC tags and the QR sign-in, through the app's screens against the
 * backend stand-in. The test plays the camera (a preview frame holding a QR code), the NFC reader and the accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    private BackendServer server;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests build every address from
        // server.baseUrl() instead of a fixed one.
        server = BackendServer.start(0);
        // The device: a back camera the user lets the app use, an accelerometer and NFC switched on.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered with the back-facing info built above, giving the scanner
        // screens a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Granting CAMERA up front makes the app's permission checks pass, so the scanner screens
        // open without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // shake() later looks up this accelerometer with getDefaultSensor and sends its events to
        // the app's listeners.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NFC must be both present as a feature and enabled; readingAnAppTagOpensTheRoomItNames
        // checks that the home screen then holds foreground reading.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scanningAnAssetCodeOpensTheAsset() throws Exception {
        openScanner();
        // ScanResult.encode builds the app's own checksummed code string for type Asset and code
        // A1001, and the asset screen must show its name from the server.
        host.showToCamera(ScanResult.encode(PnType.Asset.typeID, "A1001").getEncodedString());
        host.waitForScreen(AssetActivity.class);
        host.waitFor("the asset", () -> host.texts().contains("Laptop LT-1001"));
        System.out.println(host.describe());
    }

    @Test
    public void scanningACustomBarcodeOpensWhatTheBackendNames() throws Exception {
        openScanner();
        // A plain string without the app's checksum layout is not decoded locally; the app is
        // expected to look it up on the backend, which answers with a room here.
        host.showToCamera("ROOM-ORION");
        host.waitForScreen(RoomActivity.class);
        host.waitFor("the room", () -> host.texts().contains("Meeting room Orion"));
        System.out.println(host.describe());
    }

    @Test
    public void scanningACodeOfATypeWithoutAScreenSaysItIsNotSupported() throws Exception {
        openScanner();
        // A Property code decodes but has no screen, so the scanner must stay in front and show
        // the not-supported toast instead of starting anything.
        host.showToCamera(ScanResult.encode(PnType.Property.typeID, "B1").getEncodedString());
        host.waitFor("the message", () -> host.current().getString(R.string.text_error_code_not_supported)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.current() instanceof BarcodeScannerActivity);
    }

    @Test
    public void shakingThePhoneOpensTheScannerWhenSwitchedOn() throws Exception {
        HomeActivity home = host.signIn(server.baseUrl(), "demo", "demo");
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = host.waitForScreen(SettingsActivity.class);
        // Tapping the shake-scan preference switches it on; back then returns to Home, where the
        // shake must start the barcode scanner.
        tapPreference(settings, R.string.key_preferences_general_shakescan);
        settings.onBackPressed();
        host.waitForScreen(HomeActivity.class);
        shake();
        host.waitForScreen(BarcodeScannerActivity.class);
    }

    @Test
    public void readingAnAppTagOpensTheRoomItNames() {
        HomeActivity home = host.signIn(server.baseUrl(), "demo", "demo");
        // The home screen must be the activity holding NFC foreground reading, since the tag
        // touched next is expected to reach it.
        assertTrue("foreground reading", shadowOf(NfcAdapter.getDefaultAdapter(home)).getEnabledActivity() == home);
        host.touchAppTag(PnType.Room, "R103");
        host.waitForScreen(RoomActivity.class);
        host.waitFor("the room", () -> host.texts().contains("Meeting room Orion"));
    }

    @Test
    public void aScannedCodeIsWrittenToTheTagTouchedNext() throws Exception {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(host.current().getString(R.string.text_homebutton_burn_nfc));
        QrToNfcWriterActivity writer = host.waitForScreen(QrToNfcWriterActivity.class);
        String code = ScanResult.encode(PnType.Room.typeID, "R103").getEncodedString();
        host.showToCamera(code);
        // The writer shows the scanned code in a dialog while it waits for a tag, and the message
        // must equal the code string exactly.
        host.waitFor("the write dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(code, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A tag that offers neither NDEF nor NDEF formatting: the writer reports it and scans again.
        Intent touched = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        touched.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        host.newIntent(touched);
        assertEquals("Tag doesn't support NDEF", ShadowToast.getTextOfLatestToast());
        // The dialog closes on the failed write, and the next wait expects it to open again for
        // another attempt.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        host.waitFor("the write dialog again", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The tag starts out holding a text record "old"; the written record is looked for as the
        // first record of the second message in the returned list.
        List<NdefMessage> tag = host.touchWritableTag(new NdefMessage(NdefRecord.createTextRecord("en", "old")));
        assertEquals(writer.getString(R.string.toast_nfc_written), ShadowToast.getTextOfLatestToast());
        NdefRecord written = tag.get(1).getRecords()[0];
        // The record's type is App.NFC_MIMETYPE and its payload is the same encoded string the
        // camera saw, as bytes.
        assertEquals(App.NFC_MIMETYPE, new String(written.getType()));
        assertEquals(code, new String(written.getPayload()));
    }

    @Test
    public void aTwoWayCodeSignsInAndReachesHome() throws Exception {
        host.launch();
        // btn_2way_signin leads to the QR sign-in screen, which reads sign-in codes rather than
        // item codes.
        host.waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_2way_signin).performClick();
        host.waitForScreen(QrScanLoginActivity.class);
        // server.twoWayCode builds a sign-in code for the demo account; reading it signs in with
        // no form, and Home must show the account's name.
        host.showToCamera(server.twoWayCode("demo"));
        host.waitForScreen(HomeActivity.class);
        host.waitFor("own name", () -> host.texts().contains("Dana Demo"));
        System.out.println(host.describe());
    }

    @Test
    public void aCodeHoldingAServerAddressOpensTheAddressSignIn() throws Exception {
        host.launch();
        host.waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_2way_signin).performClick();
        host.waitForScreen(QrScanLoginActivity.class);
        // A bare server address is not a full sign-in code: the app opens the username and
        // password form with the domain field filled with that address.
        host.showToCamera(server.baseUrl());
        UserPassLoginActivity form = host.waitForScreen(UserPassLoginActivity.class);
        assertEquals(server.baseUrl(), form.<EditText>findViewById(R.id.domain).getText().toString());
    }

    @Test
    public void theAppsCodesCarryAChecksumOverTypeAndCode() {
        // The layout traced from these cases is eight uppercase hex digits of the CRC32 over
        // "Telesto" + type id + code, then the type as four digits, then the code. Changing the
        // code to R104 or the type to 0001 no longer matches the checksum, and decode returns
        // null.
        ScanResult room = ScanResult.decode(hex(crc("Telesto4R103")) + "0004R103");
        assertEquals(PnType.Room.typeID, room.type);
        assertEquals("R103", room.code);
        // Zeros placed before the checksum are accepted and the code still decodes to R103.
        assertEquals("R103", ScanResult.decode("00000000" + hex(crc("Telesto4R103")) + "0004R103").code);
        assertNull(ScanResult.decode(hex(crc("Telesto4R103")) + "0004R104"));
        assertNull(ScanResult.decode(hex(crc("Telesto4R103")) + "0001R103"));
        // A string with no checksum, and a plain text like ROOM-ORION, both decode to null rather
        // than throwing.
        assertNull(ScanResult.decode("0004R103"));
        assertNull(ScanResult.decode("ROOM-ORION"));
    }

    @Test
    public void aTwoWayCodeWithoutItsThreePartsIsRejected() throws Exception {
        host.launch();
        host.waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_2way_signin).performClick();
        host.waitForScreen(QrScanLoginActivity.class);
        // The payload is Base64 of the server address and two more fields joined by '@', the first
        // of them a single space. The app must reject it with the invalid-code toast and stay on
        // the QR sign-in screen.
        host.showToCamera(Base64.getEncoder().encodeToString((server.baseUrl() + "@ @ZGVtbw==").getBytes()));
        host.waitFor("the message", () -> host.current().getString(R.string.text_error_invalid_code)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.current() instanceof QrScanLoginActivity);
    }

    /**
     * Signs in as demo, taps the Home tile labelled text_homebutton_scanner and waits for the
     * barcode scanner; the scanner tests all start from here.
     */
    private void openScanner() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(host.current().getString(R.string.text_homebutton_scanner));
        host.waitForScreen(BarcodeScannerActivity.class);
    }

    /** Taps the preference with the given key in the settings list. */
    private static void tapPreference(SettingsActivity settings, int key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are compared by identity with the preference found for the key's string,
            // walking the root adapter in display order.
            if (items.getItem(i) == settings.findPreference(settings.getString(key))) {
                // Only the position i carries meaning here; parent and view are passed as null.
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // No row matched the key, so the test fails and names the key's string.
        throw new AssertionError("no preference " + settings.getString(key));
    }

    /** Plays the accelerometer: the phone at rest, then jerked sideways. */
    private static void shake() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The first reading is gravity alone on z (9.8); the second adds 30 on x with the same z,
        // a sudden sideways jump the app must take as a shake.
        for (float[] values : new float[][]{{0f, 0f, 9.8f}, {30f, 0f, 9.8f}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(values).setTimestamp(System.nanoTime()).build());
        }
        AppHost.idle();
    }

    private static long crc(String text) {
        CRC32 crc = new CRC32();
        // The inputs are ASCII, so getBytes gives the same bytes whatever the platform charset.
        crc.update(text.getBytes());
        return crc.getValue();
    }

    private static String hex(long value) {
        // %08X pads to eight uppercase hex digits; a CRC32 value is below 2^32, so the result is
        // always exactly eight characters, e.g. 255 gives 000000FF.
        return String.format("%08X", value);
    }
}
