/*
 * Drives the persons screens from Home through AppHost against a BackendServer: search, a person's
 * details, contact rows, editing one's own details and changing the profile picture. The helpers
 * chain sign-in, navigation and waits, and each returns the screen ready for use: openSearch,
 * openPerson and openCard for others' details, and openOwnDetails and openEdit for one's own.
 * Other apps are played by reading the intents the app starts or by answering them with
 * receiveResult or returnResult. Results are checked on screen, in toasts, on the clipboard and in
 * the server's person records.
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import nl.quanobex.telesto.planonpa.activities.main.HomeActivity;
import nl.quanobex.telesto.planonpa.activities.persons.EditPersonalDetailsActivity;
import nl.quanobex.telesto.planonpa.activities.persons.PersonDetailsActivity;
import nl.quanobex.telesto.planonpa.activities.persons.SearchPersonActivity;
import nl.quanobex.telesto.planonpa.activities.scanners.BarcodeScannerActivity;
import nl.quanobex.telesto.planonpa.activities.scanners.DedicatedQrCodeScannerActivity;
import nl.quanobex.telesto.planonpa.models.MostUsedPersonMap;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ScanResult;

/**
 * Persons: search, a person's details, contacting a person, editing my details and changing my picture, through the
 * app's screens from Home against the backend stand-in. The test plays the other programs: the dialer, SMS, mail and
 * map apps (the intents the app starts), the gallery (its answer) and the scanner screen's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonsTest {

    private BackendServer server;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        // Scanner screens in these tests use the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void searchShowsCardsAndTappedPersonsBecomeRecent() {
        openSearch();
        search("berg");
        host.waitFor("the result card", () -> host.texts().contains("Sam van den Berg"));
        openCard("Sam van den Berg");
        host.current().onBackPressed();
        SearchPersonActivity screen = host.waitForScreen(SearchPersonActivity.class);
        // Only the one person opened goes into the recent grid; names() joins the grid's names
        // with ", ".
        assertEquals("Sam van den Berg", names(screen, R.id.most_recent_grid));
        System.out.println(host.describe());
    }

    @Test
    public void detailsShowCardFloorPlanAndAvailability() {
        openPerson("jansen", "Alex Jansen");
        PersonDetailsActivity details = (PersonDetailsActivity) host.current();
        ImageView plan = details.findViewById(R.id.floorplan);
        // Waits for both the floor name and a decoded plan bitmap before measuring it.
        host.waitFor("floor and plan", () -> host.texts().contains("Ground floor") && plan.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) plan.getDrawable()).getBitmap().getHeight());
        ImageView photo = details.findViewById(R.id.image1);
        host.waitFor("the downloaded photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(1, 1) == 0xFF7B4AD9);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Head of facilities", "+31 6 0000 0301", "alex.jansen@example.org")));
        // The location icon is identified by the resource it was created from.
        assertEquals(R.drawable.ic_workathome_driving_gray,
                shadowOf(((ImageView) details.findViewById(R.id.location_image)).getDrawable()).getCreatedFromResId());
        System.out.println(host.describe());
    }

    @Test
    public void contactRowsStartDialerSmsMailAndMapsAndLongPressCopies() {
        // Set on the server before the screen loads, so the address row is shown.
        server.state().person("P4").address = "Harbour Street 4, Rotterdam";
        openPerson("visser", "Robin Visser");
        Activity details = host.current();
        ShadowActivity shadow = shadowOf(details);
        host.tap("+31 10 000 0401");
        // intent() prints the action and data. Dial keeps the raw number, while sms, mailto and
        // geo percent-encode theirs; for example, @ becomes %40.
        assertEquals("android.intent.action.DIAL tel:+31 10 000 0401", intent(shadow.getNextStartedActivity()));
        details.findViewById(R.id.button1).performClick();
        assertEquals("android.intent.action.VIEW sms:%2B31%2010%20000%200401", intent(shadow.getNextStartedActivity()));
        host.tap("robin.visser@example.org");
        assertEquals("android.intent.action.SENDTO mailto:robin.visser%40example.org", intent(shadow.getNextStartedActivity()));
        host.tap("Harbour Street 4, Rotterdam");
        assertEquals("android.intent.action.VIEW geo:0,0?q=Harbour%20Street%204%2C%20Rotterdam", intent(shadow.getNextStartedActivity()));

        ((ViewGroup) details.findViewById(R.id.phone_container)).getChildAt(0).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+31 10 000 0401", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(details.getString(R.string.text_phone_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editMyDetailsSavesPhoneAndScannedWorkplace() throws Exception {
        EditPersonalDetailsActivity edit = openEdit();
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Work", "Mobile")));
        host.type(R.id.phone_edit, "+31 10 999 0101");
        edit.findViewById(R.id.btn_scan).performClick();
        // Leaving the scanner with back delivers no result, and the edit screen must stay open.
        host.waitForScreen(DedicatedQrCodeScannerActivity.class).onBackPressed();
        host.returnResult();
        assertFalse(edit.isFinishing());
        // Encodes R203 the way the app's own codes are built, then scans it as the new workplace.
        scanWorkplace(ScanResult.encode((short) 4, "R203").getEncodedString());
        assertTrue(host.texts().contains(edit.getString(R.string.text_edit_location_changed)));
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // Saving closes the screen once the server has answered.
        host.waitFor("the screen to close", edit::isFinishing);
        assertEquals(edit.getString(R.string.text_edit_profile_saved), ShadowToast.getTextOfLatestToast());
        // The phone typed into phone_edit is stored under the key worknumber.
        assertEquals("+31 10 999 0101", server.state().person("P1").phones.get("worknumber"));
        assertEquals("R203", server.state().person("P1").workplace);
    }

    @Test
    public void pictureFromTheGalleryReplacesMyPhoto() throws Exception {
        PersonDetailsActivity details = openOwnDetails();
        details.findViewById(R.id.image1).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the library option, as the asset test checks by its text.
        chooser.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        Intent pick = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        // The gallery answers with the picked picture's address; Robolectric's MediaStore gives its image (100×100).
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        String done = details.getString(R.string.toast_image_upload_successful);
        host.waitFor("the upload", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        // After the upload, the server counts P1's picture as version 2.
        assertEquals(2, server.state().pictureVersion("Person", "P1"));
        details.onBackPressed();
        // Back on Home, the profile image must show the new picture, 100 pixels wide.
        ImageView mine = host.waitForScreen(HomeActivity.class).findViewById(R.id.person_image);
        host.waitFor("the new photo on Home", () -> mine.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) mine.getDrawable()).getBitmap().getWidth() == 100);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void searchStartsOnlyAfterTheMinimumAndThePauseAndShowsNoResults() {
        openSearch();
        SearchPersonActivity screen = (SearchPersonActivity) host.current();
        search("be");
        // search("be") has already paused a full second, so two characters do not start a search.
        assertEquals(View.GONE, screen.findViewById(R.id.search_progress).getVisibility());
        host.type(R.id.search, "ber");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.GONE, screen.findViewById(R.id.search_progress).getVisibility());
        // The extra 100 ms after the 900 ms makes a full second's pause on "ber", and the search
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.waitFor("the result", () -> names(screen, R.id.search_grid).equals("Sam van den Berg"));

        search("nobody");
        host.waitFor("no results", () -> screen.findViewById(R.id.no_results).isShown());
        // No results leave the grid empty and show the no_results view.
        assertEquals("", names(screen, R.id.search_grid));
    }

    /** A cleared search that is typed again and sent with the search key is searched again. */
    @Test
    public void theSameTextSentAgainAfterClearingShowsItsResultAgain() {
        openSearch();
        SearchPersonActivity screen = (SearchPersonActivity) host.current();
        search("berg");
        host.waitFor("the result", () -> names(screen, R.id.search_grid).equals("Sam van den Berg"));
        // Clearing empties the grid; the same text typed again and sent with the search key must
        // search again.
        screen.findViewById(R.id.search_clear).performClick();
        assertEquals("", names(screen, R.id.search_grid));
        host.type(R.id.search, "berg");
        ((EditText) screen.findViewById(R.id.search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.waitFor("the result again", () -> names(screen, R.id.search_grid).equals("Sam van den Berg"));
    }

    @Test
    public void mostOpenedPersonsComeFirstAndAreKeptForTheAccount() {
        host.signIn(server.baseUrl(), "demo", "demo");
        // Both maps are built on the signed-in screen's context.
        MostUsedPersonMap opened = new MostUsedPersonMap(host.current());
        Person alex = new Person("P3", "Jansen", "Alex", null, null, null, null, null, null, null, null, null);
        Person sam = new Person("P2", "Berg", "Sam", "van den", null, null, null, null, null, null, null, null);
        opened.add(alex);
        opened.add(sam);
        // Sam is added twice and Alex once, so Sam has the higher count and comes first.
        opened.add(sam);
        opened.serialize();

        // A fresh instance reads back what serialize() stored.
        MostUsedPersonMap saved = new MostUsedPersonMap(host.current());
        saved.deserialize();
        // Asks for the top two.
        Person[] order = saved.getList(2);
        assertEquals("P2", order[0].uniqueID);
        assertEquals("P3", order[1].uniqueID);
    }

    @Test
    public void privatePersonShowsNoFloorPlan() {
        openPerson("visser", "Robin Visser");
        Activity details = host.current();
        // A private person shows the notice text instead of the floor plan.
        host.waitFor("the private notice", () -> details.findViewById(R.id.floorplan_private_text).isShown());
        assertEquals(View.GONE, details.findViewById(R.id.floorplan).getVisibility());
    }

    @Test
    public void aScannedUnknownPersonCodeShowsItsError() throws Exception {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(host.current().getString(R.string.text_homebutton_scanner));
        host.waitForScreen(BarcodeScannerActivity.class);
        // An unknown person id in an app code opens the details screen, which reports the error.
        host.showToCamera(ScanResult.encode(PnType.Person.typeID, "P99").getEncodedString());
        Activity details = host.waitForScreen(PersonDetailsActivity.class);
        // endsWith allows text before the error message.
        assertTrue(host.waitForMessage().endsWith(details.getString(R.string.text_pnerror_124)));
    }

    @Test
    public void invalidPhoneAndMailAreMarkedAndBlockSaving() {
        EditPersonalDetailsActivity edit = openEdit();
        // Fields are found by their current text, as the form has no separate ids for them.
        EditText mobile = field(edit, "+31 6 0000 0101");
        EditText mail = field(edit, "dana.demo@example.org");
        mobile.requestFocus();
        mobile.setText("call me");
        mail.requestFocus();
        mail.setText("dana@");
        mobile.requestFocus();
        assertEquals(edit.getString(R.string.text_error_invalid_phone), String.valueOf(mobile.getError()));
        assertEquals(edit.getString(R.string.text_error_invalid_email), String.valueOf(mail.getError()));
        // Saving with marked fields shows a toast and keeps the screen open.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertEquals(edit.getString(R.string.text_save_with_errors), ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());

        // Valid values clear both errors.
        mobile.setText("+31 6 1234 5678");
        mail.setText("dana@example.org");
        assertEquals(null, mobile.getError());
        assertEquals(null, mail.getError());
    }

    @Test
    public void scannedWorkplaceMustBeARoomCode() throws Exception {
        EditPersonalDetailsActivity edit = openEdit();
        // A scanned code of a different type and a string that is not an app code each give their
        // own toast, and the workplace stays Office 1.01.
        scanWorkplace(ScanResult.encode((short) 2, "P2").getEncodedString());
        assertEquals(edit.getString(R.string.text_error_not_a_space), ShadowToast.getTextOfLatestToast());
        scanWorkplace("not a code of the app");
        assertEquals(edit.getString(R.string.text_error_invalid_code), ShadowToast.getTextOfLatestToast());
        assertTrue(host.texts().contains("Office 1.01"));
    }

    // ------------------------------------------------------------------ helpers

    private void openSearch() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(host.current().getString(R.string.text_homebutton_people));
        host.waitForScreen(SearchPersonActivity.class);
    }

    /** Types the text and pauses, as a person does before the search starts. */
    private void search(String text) {
        host.type(R.id.search, text);
        // One second, the pause the search waits for after typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void openPerson(String query, String name) {
        openSearch();
        search(query);
        host.waitFor(name, () -> host.texts().contains(name));
        openCard(name);
    }

    /**
     * Taps a person's card: the search screen records the person and redraws its recent grid while the details screen
     * opens, then the details of the person show.
     */
    private void openCard(String name) {
        // A person taps a card after the screen's one-second guard against double taps has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The recent grid's first child is kept so a redraw can be detected by its replacement.
        ViewGroup recent = host.current().findViewById(R.id.most_recent_grid);
        View before = recent.getChildAt(0);
        host.tap(name);
        // Polls for up to 10 seconds until the grid is redrawn and lists the name, idling the main
        // looper between checks. For "Dana Demo" it goes straight to the details, and after the
        // deadline it moves on without failing.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!name.equals("Dana Demo") && (recent.getChildAt(0) == before || !names(host.current(), R.id.most_recent_grid).contains(name))
                && System.nanoTime() < end) {
            AppHost.idle();
            Thread.yield();
        }
        host.waitForScreen(PersonDetailsActivity.class);
        // text1 on the details screen holds the person's name.
        host.waitFor(name + "'s details", () -> name.equals(((TextView) host.current().findViewById(R.id.text1)).getText().toString()));
    }

    private PersonDetailsActivity openOwnDetails() {
        host.signIn(server.baseUrl(), "demo", "demo");
        // Home's profile image opens a dialog whose edit button leads to the own details screen.
        host.current().findViewById(R.id.person_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit_person).performClick();
        PersonDetailsActivity details = host.waitForScreen(PersonDetailsActivity.class);
        host.waitFor("my details", () -> host.texts().contains("Ground floor"));
        return details;
    }

    private EditPersonalDetailsActivity openEdit() {
        PersonDetailsActivity details = openOwnDetails();
        // The options menu may not exist yet, and menu_edit shows only later, so both are awaited
        // before clicking.
        host.waitFor("the edit menu", () -> shadowOf(details).getOptionsMenu() != null
                && shadowOf(details).getOptionsMenu().findItem(R.id.menu_edit).isVisible());
        shadowOf(details).clickMenuItem(R.id.menu_edit);
        EditPersonalDetailsActivity edit = host.waitForScreen(EditPersonalDetailsActivity.class);
        host.waitFor("the form", () -> host.texts().contains("Office 1.01"));
        return edit;
    }

    /** Taps the workplace's scan button; the room-code scanner sees the code and its answer comes back. */
    private void scanWorkplace(String code) throws Exception {
        host.current().findViewById(R.id.btn_scan).performClick();
        host.waitForScreen(DedicatedQrCodeScannerActivity.class);
        host.showToCamera(code);
        // Hands the scanner's result back to the edit screen.
        host.returnResult();
    }

    private static EditText field(Activity screen, String text) {
        // Breadth-first walk of the window's views; the first EditText whose text matches wins,
        // otherwise an AssertionError.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(screen.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof EditText && text.equals(((EditText) v).getText().toString())) {
                return (EditText) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("No field '" + text + "'");
    }

    private static String names(Activity screen, int grid) {
        StringBuilder out = new StringBuilder();
        ViewGroup g = screen.findViewById(grid);
        for (int i = 0; i < g.getChildCount(); i++) {
            // An empty grid gives "", which tests use to assert that no results are shown.
            out.append(i == 0 ? "" : ", ").append(((TextView) g.getChildAt(i).findViewById(R.id.text1)).getText());
        }
        return out.toString();
    }

    private static String intent(Intent intent) {
        // Data that is null prints as "null".
        return intent.getAction() + " " + intent.getData();
    }
}
