/*
 * Tests flexible workspaces end to end. Each test starts a BackendServer, sets the claim-until
 * preference to 23:59 and switches NFC on. It then signs in as demo and reaches a workspace either
 * through the floor plan screen's free list (openFromList, then open) or by touching an app tag.
 * Results are checked on screen through host.texts() and toasts, and in the server's state, where
 * myClaims picks the current reservations of person P1 and only insists on exactly one. Because
 * claims start at the current time, end times are compared as HH:mm strings made by hhmm.
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import backend.BackendServer;
import backend.State;
import nl.quanobex.telesto.planonpa.activities.workplaces.FlexibleWorkspaceActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.FlexibleWorkspaceFloorplanActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.compat.CompatFlexibleWorkspaceFloorplanActivity;
import nl.quanobex.telesto.webservice.api.model.PnType;

/**
 * Flexible workspaces: the free-workspace floor plans and list, a workspace's day of claims, claiming, stopping,
 * show-up and the workspace's picture, through the app's screens against the backend stand-in. The app and the
 * stand-in both use this machine's clock, so the claims start now; a desk's code is read from an NFC tag.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspacesTest {

    private BackendServer server;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        // Claims run from now until the "claim until" time of the settings: late in the day for these tests.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_preferences_flex_claim_until", "23:59").commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Several tests read a workspace's code with touchAppTag, which needs NFC present and
        // enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void freeWorkspacesShowFloorDrawingsTheFreeListAndAnotherProperty() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(host.current().getString(R.string.text_homebutton_flexspaces));
        FlexibleWorkspaceFloorplanActivity plans = host.waitForScreen(FlexibleWorkspaceFloorplanActivity.class);
        host.waitFor("the floor drawing", () -> drawing(plans) != null);
        android.util.DisplayMetrics screen = plans.getResources().getDisplayMetrics();
        // The floor drawing's bitmap is sized to the display in landscape: its width is the larger
        // and its height the smaller screen dimension, e.g. a 1080x1920 display gives 1920x1080.
        assertEquals(Math.max(screen.widthPixels, screen.heightPixels), drawing(plans).getWidth());
        assertEquals(Math.min(screen.widthPixels, screen.heightPixels), drawing(plans).getHeight());

        // The list shows only free workspaces: 2.01 and 2.03 appear, while 2.02, which a colleague
        // has claimed in the server's data, does not.
        shadowOf(plans).clickMenuItem(R.id.menu_floorlistmap);
        host.waitFor("the free list", () -> host.texts().contains("Flex desk 2.03"));
        assertTrue(host.texts().contains("Flex desk 2.01"));
        assertFalse("claimed by a colleague", host.texts().contains("Flex desk 2.02"));

        shadowOf(plans).clickMenuItem(R.id.menu_propertylist);
        // The property menu opens a chooser dialog; picking Park Building reloads the list with
        // that property's workspaces.
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Park Building");
        host.waitFor("the other property's list", () -> host.texts().contains("Flex desk Park 1"));
        System.out.println(host.describe());
        host.tapRow("Flex desk Park 1");
        host.waitForScreen(FlexibleWorkspaceActivity.class);
        host.waitFor("the workspace", () -> host.texts().contains("Flex desk Park 1") && claimTile() != null);
    }

    @Test
    public void olderServersGetTheFloorDrawingsAlone() {
        server.setInterfaceVersion("1.1.7.0");
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(host.current().getString(R.string.text_homebutton_flexspaces));
        CompatFlexibleWorkspaceFloorplanActivity plans = host.waitForScreen(CompatFlexibleWorkspaceFloorplanActivity.class);
        host.waitFor("the floor drawing", () -> drawing(plans) != null);
        Bitmap ground = drawing(plans);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Every fourth pixel in each direction is sampled, and & 0xFFFFFF drops the alpha byte so
        // colours compare as plain RGB values.
        for (int x = 0; x < ground.getWidth(); x += 4) {
            for (int y = 0; y < ground.getHeight(); y += 4) {
                colours.add(ground.getPixel(x, y) & 0xFFFFFF);
            }
        }
        // The ground floor's workspace drawing: background, walls and grey rooms, none green (free) or red (in use).
        assertEquals(java.util.Set.of(0xF4F4F4, 0x455A64, 0xB0BEC5), colours);
    }

    @Test
    public void aWorkspaceCodeShowsItsHeaderAndTheDaysClaimsAndAnUnknownCodeItsError() {
        host.signIn(server.baseUrl(), "demo", "demo");
        // W999 names no workspace: the workspace screen still opens, and its message must end with
        // the text for error 120.
        host.touchAppTag(PnType.FlexibleWorkspace, "W999");
        FlexibleWorkspaceActivity missing = host.waitForScreen(FlexibleWorkspaceActivity.class);
        String error = host.waitForMessage();
        assertTrue(error, error.endsWith(missing.getString(R.string.text_pnerror_120)));

        host.touchAppTag(PnType.FlexibleWorkspace, "W202");
        // Reading W202 starts a new workspace screen, hence the check that the current screen is
        // no longer the first one.
        host.waitFor("the header and the colleague's claim", () -> host.current() != missing
                && host.texts().containsAll(List.of("Alex Jansen", "Flex desk 2.02", "Harbour Office, First floor")));
        // The colleague's claim does not fill the day, so a claim tile must still be offered after
        // it.
        assertTrue("free after the colleague's claim", claimTile() != null);
    }

    @Test
    public void tappingTheFreeTimeClaimsTheWorkspaceUntilTheDaysEnd() {
        FlexibleWorkspaceActivity desk = openFromList("Flex desk 2.01");
        // The tile claims from now until the claim-until time of 23:59 set in startServer.
        host.tap(claimTile());
        host.waitFor("the claim", () -> desk.getString(R.string.toast_claim_success).equals(ShadowToast.getTextOfLatestToast())
                && host.texts().contains("Dana Demo"));
        System.out.println(host.describe());
        // Once the claim holds, the End button appears among the texts so the user can stop it.
        assertTrue(host.texts().contains(desk.getString(R.string.text_button_end)));
        State.Reservation claim = only(myClaims());
        assertEquals("W201", claim.workspace);
        assertEquals("23:59", hhmm(claim.end));
    }

    @Test
    public void aLongPressOffersTheAllowedLengthsAndClaimsThePickedOne() {
        server.setInterfaceVersion("1.1.9.0"); // the plain claim, reserveWorkspace
        FlexibleWorkspaceActivity desk = openFromList("Flex desk 2.01");
        android.view.View tile = desk.findViewById(R.id.reserve_button_id);
        tile.performLongClick();
        AlertDialog lengths = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(desk.getString(R.string.title_dialog_reservation), shadowOf(lengths).getTitle().toString());
        // The dialog's items are turned into strings and printed; more than one length must be
        // offered.
        List<String> items = java.util.Arrays.stream(shadowOf(lengths).getItems()).map(Object::toString).collect(Collectors.toList());
        System.out.println(items);
        assertTrue(items.size() > 1);
        shadowOf(lengths).clickOnItem(0); // the shortest: 15 minutes
        host.waitFor("the claim", () -> desk.getString(R.string.toast_claim_success).equals(ShadowToast.getTextOfLatestToast())
                && host.texts().contains("Dana Demo"));
        State.Reservation claim = only(myClaims());
        // Start and end are in milliseconds, so dividing by 60_000 gives the length in minutes,
        // here 15.
        assertEquals(15, (claim.end - claim.start) / 60_000L);
    }

    @Test
    public void withAutoClaimOnReadingAFreeDesksCodeClaimsItUntilTheClaimUntilTime() {
        // The claim-until time is one hour from now, e.g. at 14:20 it is "15:20", so the claim's
        // end shows the auto claim used this setting rather than 23:59.
        String until = hhmm(System.currentTimeMillis() + 60 * 60_000L);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_preferences_flex_autoclaim", true)
                .putString("key_preferences_flex_claim_until", until).commit();
        host.signIn(server.baseUrl(), "demo", "demo");
        // W203 is free, and with auto claim on, reading its tag alone must claim it, with no tap.
        host.touchAppTag(PnType.FlexibleWorkspace, "W203");
        FlexibleWorkspaceActivity desk = host.waitForScreen(FlexibleWorkspaceActivity.class);
        host.waitFor("the claim", () -> host.texts().contains("Dana Demo"));
        System.out.println(host.describe());
        State.Reservation claim = only(myClaims());
        assertEquals("W203", claim.workspace);
        assertEquals(until, hhmm(claim.end));
    }

    @Test
    public void readingMyDesksCodeReportsMyArrivalAndEndStopsTheClaim() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.touchAppTag(PnType.FlexibleWorkspace, "W201");
        FlexibleWorkspaceActivity desk = host.waitForScreen(FlexibleWorkspaceActivity.class);
        host.waitFor("the free time", () -> claimTile() != null);
        host.tap(claimTile());
        // Tapping the tile of the desk whose tag was just read must give the show-up toast rather
        // than the claim toast, and set the reservation's showStatus to SHOWN_UP.
        host.waitFor("the arrival", () -> desk.getString(R.string.text_set_show).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SHOWN_UP", only(myClaims()).showStatus);
        ImageView show = desk.findViewById(R.id.show_image);
        // getCreatedFromResId reports which resource the show image's drawable came from, which
        // must be the showed icon.
        assertEquals(R.drawable.ic_noshow_showed, shadowOf(show.getDrawable()).getCreatedFromResId());

        host.waitFor("the agenda after the allowed times", () -> host.texts().contains(desk.getString(R.string.text_button_end)));
        host.tap(desk.getString(R.string.text_button_end));
        // Ending must show toast_claim_ended, bring the free tile back and drop the user's name;
        // myClaims then keeps nothing, since it only counts claims that end after now.
        host.waitFor("the end", () -> desk.getString(R.string.toast_claim_ended).equals(ShadowToast.getTextOfLatestToast())
                && claimTile() != null && !host.texts().contains("Dana Demo"));
        assertTrue(myClaims().isEmpty());
    }

    @Test
    public void aPictureFromTheGalleryReplacesTheWorkspacesPicture() throws Exception {
        FlexibleWorkspaceActivity desk = openFromList("Flex desk 2.01");
        desk.findViewById(R.id.image1).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The picture dialog's neutral button is the gallery choice; clicking it starts a chooser
        // intent, which nextStarted hands back.
        assertEquals(desk.getString(R.string.text_upload_library), chooser.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        chooser.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        Intent pick = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(desk.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // A 40x30 PNG is registered for a content URI and returned as the chooser's result, as a
        // gallery app would return a picked image.
        shadowOf(desk).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        host.waitFor("the upload", () -> desk.getString(R.string.toast_image_upload_successful).equals(ShadowToast.getTextOfLatestToast()));
        // A picture version above zero shows the server stored a new picture for W201.
        assertTrue(server.state().pictureVersion("FlexibleWorkspace", "W201") > 0);
    }

    // ------------------------------------------------------------------ rules

    /** Claim now with cancel-others: a first claim is made, a second one moves it, a colleague's claim blocks. */
    @Test
    public void claimNowAnswersClaimMadeCanceledClaimedOrClaimFound() throws Exception {
        FlexibleWorkspaceActivity first = openFromList("Flex desk 2.01");
        host.tap(claimTile());
        host.waitFor("claim made", () -> first.getString(R.string.toast_claim_success).equals(ShadowToast.getTextOfLatestToast()));
        back();

        FlexibleWorkspaceActivity second = open("Flex desk 2.03");
        host.tap(claimTile());
        // Claiming 2.03 while holding 2.01 cancels the old claim: the toast is
        // toast_cancelled_claimed and only the W203 claim remains.
        host.waitFor("canceled and claimed", () -> second.getString(R.string.toast_cancelled_claimed).equals(ShadowToast.getTextOfLatestToast())
                && host.texts().contains("Dana Demo"));
        assertEquals("W203", only(myClaims()).workspace);
        back();

        FlexibleWorkspaceActivity third = open("Flex desk 2.01");
        claimAs("sam", "sam-secret", "W201"); // a colleague claims the desk while the screen shows it free
        host.tap(claimTile());
        // The server already holds sam's claim, so the tap fails with the pexi error toast and the
        // user's claim stays on W203.
        host.waitFor("claim found", () -> third.getString(R.string.toast_pexi_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("W203", only(myClaims()).workspace);
    }

    // ------------------------------------------------------------------ helpers

    private FlexibleWorkspaceActivity openFromList(String name) {
        // Signs in, opens the floor plans and switches them to the free list; later workspaces in
        // the same session are reached with open alone.
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(host.current().getString(R.string.text_homebutton_flexspaces));
        FlexibleWorkspaceFloorplanActivity plans = host.waitForScreen(FlexibleWorkspaceFloorplanActivity.class);
        shadowOf(plans).clickMenuItem(R.id.menu_floorlistmap);
        return open(name);
    }

    /** Taps the workspace in the free list and waits for its free time. */
    private FlexibleWorkspaceActivity open(String name) {
        host.waitFor(name + " in the list", () -> host.texts().contains(name));
        host.tapRow(name);
        FlexibleWorkspaceActivity desk = host.waitForScreen(FlexibleWorkspaceActivity.class);
        host.waitFor("the free time", () -> host.texts().contains(name) && claimTile() != null);
        return desk;
    }

    private void back() {
        // Back returns from the workspace to the floor plan screen, which keeps showing the list,
        // so open can be called next.
        host.current().onBackPressed();
        host.waitForScreen(FlexibleWorkspaceFloorplanActivity.class);
    }

    /** The text of the free-time tile ("Claim until 23:59"), or null. */
    private String claimTile() {
        String claim = host.current().getString(R.string.text_claim_workspace_till);
        // The first text that starts with text_claim_workspace_till, or null while no free time is
        // drawn, so tests use it as a readiness check.
        return host.texts().stream().filter(t -> t.startsWith(claim)).findFirst().orElse(null);
    }

    private static void choose(AlertDialog dialog, String text) {
        android.widget.ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // A row matches by its string or, for SmallProperty rows, by an exact name; && binds
            // tighter than ||, so the name check applies only to SmallProperty items.
            if (String.valueOf(items.getItem(i)).contains(text)
                    || items.getItem(i) instanceof nl.quanobex.telesto.webservice.api.model.SmallProperty
                    && text.equals(((nl.quanobex.telesto.webservice.api.model.SmallProperty) items.getItem(i)).name)) {
                shadowOf(dialog).clickOnItem(i);
                AppHost.idle();
                return;
            }
        }
        // No row matched, so the test fails and names the text it looked for.
        throw new AssertionError("no " + text + " to choose");
    }

    private static Bitmap drawing(Activity plans) {
        ImageView view = plans.findViewById(R.id.floorplan);
        // Null while the screen has no floorplan view or its drawable is not yet a bitmap, which
        // the waits treat as not ready.
        return view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private List<State.Reservation> myClaims() {
        long now = System.currentTimeMillis();
        return server.state().reservations().stream()
                .filter(r -> r.workspace != null && "P1".equals(r.person) && r.end > now).collect(Collectors.toList());
    }

    private static State.Reservation only(List<State.Reservation> list) {
        // Fails unless exactly one claim is found, which catches a second claim or one left
        // behind.
        assertEquals(1, list.size());
        return list.get(0);
    }

    /** A colleague claims the workspace now through the backend's wire. */
    private void claimAs(String user, String password, String workspace) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "JSONrpc/FlexibleWorkspaceInformation").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The Basic auth value is Base64 of "user:password" in UTF-8.
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // For W201 the body is
        // {"id":1,"method":"reserveWorkspaceCancelOthers","args":["{\"id\":\"W201\"}",null,null]};
        // the first argument is a JSON object sent as a string.
        http.getOutputStream().write(("{\"id\":1,\"method\":\"reserveWorkspaceCancelOthers\",\"args\":[\"{\\\"id\\\":\\\"" + workspace
                + "\\\"}\",null,null]}").getBytes(StandardCharsets.UTF_8));
        String answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The answer must contain CLAIM_MADE, so the colleague's claim exists before the app's
        // tap.
        assertTrue(answer, answer.contains("CLAIM_MADE"));
    }

    private static String hhmm(long millis) {
        // Formats in the default time zone, the same zone the claim-until preference is compared
        // in, e.g. "23:59".
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }
}
