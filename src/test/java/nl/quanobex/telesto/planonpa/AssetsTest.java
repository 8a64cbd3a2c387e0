/*
 * Drives the app's asset, incident and action screens through AppHost against a BackendServer
 * started fresh for each test, and checks both what the screens show (host.texts(), toasts,
 * dialogs) and what the server recorded (tasks and picture versions). Each test signs in anew;
 * openMyAssets and openLaptop chain the sign-in, the tile tap, the screen wait and a content wait,
 * so later steps act on a loaded screen. Camera and gallery are answered by handing a result to
 * the intent the app started. restartWith swaps the server's data file for tests that need other
 * data, while removeAsset edits the running server's state in place.
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.State;
import nl.quanobex.telesto.planonpa.activities.actions.MyActionsActivity;
import nl.quanobex.telesto.planonpa.activities.assets.AssetActivity;
import nl.quanobex.telesto.planonpa.activities.assets.MyAssetsActivity;
import nl.quanobex.telesto.planonpa.activities.incidents.MyIncidentsActivity;

/**
 * My assets, an asset with its incidents and actions, an asset's picture, my incidents and my actions, through the
 * app's screens against the backend stand-in. The test plays the camera (it hands over the photo the app asked for)
 * and the gallery (it answers with a picture file). The screen is tall enough to show a whole list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AssetsTest {

    /**
     * Not final because restartWith replaces the server; stopServer then stops whichever instance
     * is current.
     */
    private BackendServer server;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; baseUrl() later yields the address that signIn
        // uses.
        server = BackendServer.start(0);
        // A camera the app may use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void myAssetsListsEachCategoryWithItsCountAndARowOpensTheAsset() {
        openMyAssets();
        // Read once so every index below refers to the same snapshot of the screen's texts, in
        // screen order.
        List<String> texts = host.texts();
        System.out.println(host.describe());
        // Each category shows its header and then its count, followed by a name and a type for
        // each asset. For example, IT equipment holds two assets, so ten texts cover both
        // categories.
        assertEquals(List.of("IT equipment", "(2)", "Laptop LT-1001", "Laptop", "Monitor MN-1002", "Monitor",
                "Furniture", "(1)", "Desk chair CH-2001", "Chair"), texts.subList(0, 10));

        host.tapRow("Laptop LT-1001");
        host.waitForScreen(AssetActivity.class);
        // The asset screen fills in after loading, so the check goes through waitFor with a label
        // instead of a single assertion.
        host.waitFor("the asset, its incident and actions", () -> host.texts().containsAll(List.of("Laptop LT-1001", "Laptop",
                "14 inch laptop", "Slow - Laptop LT-1001", "In progress", "The device does not work", "The device is slow",
                "Please move this item")));
    }

    @Test
    public void reportOnAnAssetWithACommentAndAPhotoListsTheNewIncident() throws Exception {
        AssetActivity asset = openLaptop();
        // Tapping an action row opens the report dialog, which getLatestAlertDialog then returns.
        host.tapRow("The device does not work");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // This starts the camera intent; takePhoto must come right after because it reads the next
        // started intent.
        dialog.findViewById(R.id.report_image).performClick();
        takePhoto(asset);
        ((EditText) dialog.findViewById(R.id.report_comment)).setText("Screen stays black");
        // The positive button sends the report with its comment and photo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        host.waitFor("the new incident", () -> host.texts().contains("Broken - Laptop LT-1001"));
        System.out.println(host.describe());
        assertEquals(asset.getString(R.string.text_send_report_successful), ShadowToast.getTextOfLatestToast());
        // last() takes the final task in the list, so this relies on the server appending new
        // tasks at the end.
        State.Task report = last(server.state().tasks());
        assertEquals("AC-IT-BROKEN", report.action);
        assertEquals("A1001", report.objectId);
        assertEquals("Screen stays black", report.comment);
        // Version 1 for the new report's id means exactly one picture was stored against it.
        assertEquals(1, server.state().pictureVersion("Report", report.id));
        // The progress dialog must be gone once the report has been sent.
        assertFalse(asset.progress.isShowing());
    }

    @Test
    public void changeAnAssetsPictureFromTheGallery() throws Exception {
        AssetActivity asset = openLaptop();
        // Tapping the picture opens a chooser dialog; its neutral button is the library option,
        // which the next assertion checks by text.
        asset.findViewById(R.id.image1).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(asset.getString(R.string.text_upload_library), chooser.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        chooser.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the queued main-looper work so the chooser intent has been started before
        // nextStarted reads it.
        AppHost.idle();

        Intent pick = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // A real decodable JPEG file in the cache dir, so that the app can read it through a file
        // URI.
        File picture = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg"));
        shadowOf(asset).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        host.waitFor("the upload", () -> asset.getString(R.string.toast_image_upload_successful).equals(ShadowToast.getTextOfLatestToast()));
        // After the upload, the server counts the asset's picture as version 2.
        assertEquals(2, server.state().pictureVersion("Asset", "A1001"));
    }

    @Test
    public void myIncidentsListsThreeSectionsAndARowOpensTheAssetBehindIt() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap("My incidents");
        MyIncidentsActivity incidents = host.waitForScreen(MyIncidentsActivity.class);
        host.waitFor("the incidents", () -> host.texts().contains("Slow - Laptop LT-1001"));
        System.out.println(host.describe());
        List<String> texts = host.texts();
        // Each section is laid out as header, count and first incident name. With one incident per
        // section, each section takes six texts, so the sections start at 0, 6 and 12.
        assertEquals(List.of(incidents.getString(R.string.text_header_open_incidents), "(1)", "Lost my key card - Dana Demo"), texts.subList(0, 3));
        assertEquals(List.of(incidents.getString(R.string.text_header_inprogress_incidents), "(1)", "Slow - Laptop LT-1001"), texts.subList(6, 9));
        assertEquals(List.of(incidents.getString(R.string.text_header_closed_incidents), "(1)", "Damaged - Desk chair CH-2001"), texts.subList(12, 15));

        // An incident row opens the asset screen of the object behind it.
        host.tapRow("Slow - Laptop LT-1001");
        host.waitForScreen(AssetActivity.class);
        host.waitFor("the asset", () -> host.texts().contains("14 inch laptop"));
        System.out.println(host.describe());
    }

    @Test
    public void myActionsListsEveryCategoryAndSendsAReport() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap("My actions");
        MyActionsActivity actions = host.waitForScreen(MyActionsActivity.class);
        host.waitFor("the actions", () -> host.texts().contains("Ask for an ergonomic desk check"));
        System.out.println(host.describe());
        assertEquals(List.of("Requests", "Block and replace my key card", "Request a parking permit", "Well-being",
                "Ask for an ergonomic desk check"), host.texts().subList(0, 5));

        host.tapRow("Block and replace my key card");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.report_comment)).setText("Lost it on the train");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        host.waitFor("the sent report", () -> actions.getString(R.string.text_send_report_successful).equals(ShadowToast.getTextOfLatestToast()));
        State.Task report = last(server.state().tasks());
        assertEquals("AC-ME-KEY", report.action);
        assertEquals("P1", report.objectId);
        assertEquals("Lost it on the train", report.comment);

        // Finishing the actions screen and following returns to Home, so the My incidents tile can
        // be tapped.
        host.current().finish();
        host.follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Home's tiles take one tap a second
        host.tap("My incidents");
        host.waitForScreen(MyIncidentsActivity.class);
        host.waitFor("the new open incident", () -> host.texts().contains("Lost it on the train"));
        // next(..., 1) reads the count right after the open-incidents header; the report just sent
        // raises it from (1) to (2).
        assertEquals("(2)", next(host.texts(), actions.getString(R.string.text_header_open_incidents), 1));
    }

    // ------------------------------------------------------------------ rules

    /** A FORCED action keeps its dialog open, with an error on the comment, until there is a comment. */
    @Test
    public void aForcedActionNeedsAComment() {
        AssetActivity asset = openLaptop();
        // Baseline count, so the final assertion proves no task reached the server.
        int before = server.state().tasks().size();
        host.tapRow("The device does not work");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressed with the comment still empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(dialog.isShowing());
        assertEquals(asset.getString(R.string.text_error_reportdialog_comment),
                ((EditText) dialog.findViewById(R.id.report_comment)).getError().toString());
        assertEquals(before, server.state().tasks().size());
    }

    /** My assets without any asset shows the empty text instead of sections. */
    @Test
    public void myAssetsWithoutAssetsShowsTheEmptyText() throws Exception {
        // Removes every "owner": "P1", entry from the data file, so the demo user owns no asset;
        // restartWith first asserts that the text occurs.
        restartWith("\"owner\": \"P1\", ", "");
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap("My assets");
        MyAssetsActivity assets = host.waitForScreen(MyAssetsActivity.class);
        host.waitFor("the empty text", () -> host.texts().contains(assets.getString(R.string.text_no_assets)));
        assertFalse(assets.progress.isShowing());
    }

    /** The asset screen lists at most three incidents, then how many more there are. */
    @Test
    public void anAssetShowsAtMostThreeIncidentsAndHowManyMore() throws Exception {
        StringBuilder more = new StringBuilder();
        // Builds four open incidents X1 to X4 on A1001, reported by P2, with beginMinutes -1 to
        // -4, so X1 is the most recent.
        for (int i = 1; i <= 4; i++) {
            more.append("{\"id\": \"X").append(i).append("\", \"name\": \"Extra ").append(i).append("\", \"reporter\": \"P2\", ")
                    .append("\"objectType\": \"Asset\", \"objectId\": \"A1001\", \"status\": \"open\", \"beginMinutes\": -").append(i).append("},\n");
        }
        // Inserted at the start of the tasks array, each followed by a comma, so the existing
        // first task stays valid JSON after them.
        restartWith("\"tasks\": [\n", "\"tasks\": [\n" + more);
        openLaptop();
        // A1001 now has five incidents: the four extras plus Slow. Three are listed and the label
        // counts 5 − 3 = 2. The assertions expect the three begun 1, 2 and 3 minutes ago, so newer
        // incidents come first.
        host.waitFor("the incidents", () -> host.texts().contains("and 2 more..."));
        List<String> texts = host.texts();
        System.out.println(host.describe());
        assertTrue(texts.containsAll(List.of("Extra 1 - Laptop LT-1001", "Extra 2 - Laptop LT-1001", "Extra 3 - Laptop LT-1001")));
        assertFalse(texts.contains("Extra 4 - Laptop LT-1001"));
        assertFalse(texts.contains("Slow - Laptop LT-1001"));
    }

    /** An incident's age counts from its end when it has one, else from its start; the asset screen counts from the report. */
    @Test
    public void anIncidentsAgeCountsFromItsEndElseItsStart() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap("My incidents");
        host.waitForScreen(MyIncidentsActivity.class);
        host.waitFor("the incidents", () -> host.texts().contains("Slow - Laptop LT-1001"));
        List<String> texts = host.texts();
        // On My incidents, an incident's age is two places after its name; on the asset screen it
        // is one place after (see below).
        assertEquals("1 hour ago", next(texts, "Lost my key card - Dana Demo", 2));
        assertEquals("2 days ago", next(texts, "Slow - Laptop LT-1001", 2));
        assertEquals("5 days ago", next(texts, "Damaged - Desk chair CH-2001", 2)); // ended 5 days ago, begun 7

        host.tapRow("Slow - Laptop LT-1001");
        host.waitForScreen(AssetActivity.class);
        host.waitFor("the asset's incident", () -> host.texts().contains("Slow - Laptop LT-1001"));
        assertEquals("2 days ago", next(host.texts(), "Slow - Laptop LT-1001", 1));
    }

    /**
     * An asset gone from the server: opened by its code (My assets) the error popup and image, no progress left; opened
     * by its object (My incidents) the notice in the progress dialog, no error image.
     */
    @Test
    public void anAssetThatIsGoneShowsTheErrorByCodeAndByObject() throws Exception {
        openMyAssets();
        // Removed after the list has loaded, so the row is still shown while the server no longer
        // knows the asset.
        removeAsset("A1001");
        host.tapRow("Laptop LT-1001");
        AssetActivity byCode = host.waitForScreen(AssetActivity.class);
        // waitForMessage returns the text of the popup the screen shows.
        assertEquals(byCode.getString(R.string.text_error_asset_not_exist), host.waitForMessage());
        host.waitFor("the error image", () -> byCode.findViewById(R.id.error_image).isShown());
        assertFalse(byCode.progress.isShowing());

        // Two finishes, for the asset screen and then My assets, lead back to Home.
        host.current().finish();
        host.follow();
        host.current().finish();
        host.follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Home's tiles take one tap a second
        host.tap("My incidents");
        host.waitForScreen(MyIncidentsActivity.class);
        // With the asset gone, the incident is labelled with the object id A1001 instead of the
        // asset's name.
        host.waitFor("the incidents", () -> host.texts().contains("Slow - A1001"));
        host.tapRow("Slow - A1001");
        AssetActivity byObject = host.waitForScreen(AssetActivity.class);
        String notice = byObject.getString(R.string.text_error_asset_not_exist);
        // Here the notice is the progress dialog's message, and that dialog stays showing.
        host.waitFor("the notice", () -> byObject.progress.isShowing()
                && notice.equals(String.valueOf(shadowOf(byObject.progress).getMessage())));
        assertFalse(byObject.findViewById(R.id.error_image).isShown());
    }

    // ------------------------------------------------------------------ helpers

    private MyAssetsActivity openMyAssets() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap("My assets");
        MyAssetsActivity assets = host.waitForScreen(MyAssetsActivity.class);
        host.waitFor("my assets", () -> host.texts().contains("Laptop LT-1001"));
        return assets;
    }

    /**
     * Waits for an action row, so callers can tap actions right away.
     */
    private AssetActivity openLaptop() {
        openMyAssets();
        host.tapRow("Laptop LT-1001");
        AssetActivity asset = host.waitForScreen(AssetActivity.class);
        host.waitFor("the asset's actions", () -> host.texts().contains("The device does not work"));
        return asset;
    }

    /** Plays the camera: the app asked for a photo at EXTRA_OUTPUT; the photo is there to read, and the camera returns. */
    private void takePhoto(Activity activity) throws Exception {
        // The app passes the photo's destination in EXTRA_OUTPUT, so the result carries no data
        // and the photo is read from that URI.
        Intent capture = AppHost.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = Files.readAllBytes(jpeg(File.createTempFile("photo", ".jpg")).toPath());
        // Any later read of the output URI through the content resolver yields these bytes, as if
        // the camera had written them.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo));
        // Null data matches a capture that wrote to EXTRA_OUTPUT; idle() then lets the app read
        // and attach the photo.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        AppHost.idle();
    }

    private static File jpeg(File file) throws Exception {
        // A black 64×48 image; TYPE_INT_RGB has no alpha channel, which the JDK's JPEG writer
        // expects.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Someone removes the asset on the server. */
    @SuppressWarnings("unchecked")
    private void removeAsset(String id) throws Exception {
        // State keeps its assets in a private field, so reflection is used to reach it; removing
        // an absent id changes nothing.
        Field assets = State.class.getDeclaredField("assets");
        assets.setAccessible(true);
        ((Map<String, ?>) assets.get(server.state())).remove(id);
    }

    /** Restarts the stand-in with its data file changed. */
    private void restartWith(String from, String to) throws Exception {
        // The path is resolved against the working directory the tests run from.
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        assertTrue(data.contains(from));
        Path file = Files.createTempFile("assets", ".json");
        Files.write(file, data.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The new server gets a new port, so callers must sign in only after restartWith so that
        // baseUrl() points at it.
        server.stop();
        server = BackendServer.start(0, file);
    }

    /** The text shown n places after the given one. */
    private static String next(List<String> texts, String text, int n) {
        // If text is absent, indexOf gives -1 and the element read is the one at n − 1.
        return texts.get(texts.indexOf(text) + n);
    }

    private static State.Task last(List<State.Task> tasks) {
        // Throws when the list is empty.
        return tasks.get(tasks.size() - 1);
    }
}
