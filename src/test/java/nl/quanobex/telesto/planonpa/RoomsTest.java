/*
 * Robolectric tests that drive the app's room screens against a backend server started before and
 * stopped after each test. Each test signs in through AppHost, reaches a screen by tapping a home
 * button, touching a room tag or tapping a row of the free-room list, and then polls with waitFor
 * until texts, toasts or dialogs appear. Checks read both the screen and the server's recorded
 * state. Shared steps live in the helpers: openRoom walks to a room, longPressFreeSlot and pick
 * drive the duration dialog, and mine filters the server's reservations to "P1" in one room,
 * sorted by start. Because text resolves strings through the current activity, it only works once
 * a screen is shown.
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import backend.State;
import nl.quanobex.telesto.planonpa.activities.reservations.MyReservationsActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.FloorplanActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.RoomActivity;
import nl.quanobex.telesto.planonpa.activities.workplaces.compat.CompatFloorplanActivity;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.Reservation;

/**
 * Rooms through the app's screens against the backend stand-in: a room's details and agenda, meet now, extend and
 * end, show-up, incident reports, the room's picture, the free-room floor plans and my reservations. The test plays
 * the NFC reader (a touched room tag) and the gallery (it answers with a picture).
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    /**
     * Set afresh before each test by startServer; tests read its state() to see what the app sent.
     */
    private BackendServer server;
    /**
     * JUnit builds a new test instance per test method, so each test drives its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        // baseUrl() of the started server is the address every test signs in to.
        server = BackendServer.start(0);
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so reservations, tasks and pictures made in one test do
        // not reach the next.
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void aTouchedRoomTagShowsTheRoomItsIncidentAndTheDaysAgenda() {
        host.signIn(server.baseUrl(), "demo", "demo");
        // Plays a touch of the room tag for R103, which opens RoomActivity without going through
        // the free-room list.
        host.touchAppTag(PnType.Room, "R103");
        host.waitForScreen(RoomActivity.class);
        // The room, its open incident (which replaces the description once it arrives) and the day's agenda.
        host.waitFor("the room, its incident and agenda", () -> host.texts().containsAll(List.of("Meeting room Orion",
                "Harbour Office, Ground floor", "8", "Too warm or cold", "Sam van den Berg", "Dana Demo",
                text(R.string.text_button_meetnow))));
    }

    @Test
    public void meetNowReservesTheWholeFreeSlot() {
        // Lyra is room R104, as the later mine("R104") checks show.
        openRoom("Meeting room Lyra");
        host.tap(text(R.string.text_button_meetnow));
        host.waitFor("my meeting", () -> host.texts().contains("Dana Demo"));
        assertEquals(text(R.string.toast_reservation_success), ShadowToast.getTextOfLatestToast());
        // mine sorts by start, so get(0) is demo's earliest reservation in R104, here the one meet
        // now made.
        State.Reservation whole = mine("R104").get(0);
        assertTrue(whole.end - whole.start > 7 * 3600_000L); // to the end of the agenda, now + 8 h
    }

    @Test
    public void myRunningMeetingIsExtendedAndEnded() {
        openRoom("Meeting room Lyra");
        // The first offered duration is 15 minutes; the list continues so that index 2 is 1 hour.
        assertEquals("15 minutes", longPressFreeSlot()[0]);
        pick(2); // 1 hour
        host.waitFor("my meeting", () -> host.texts().contains(text(R.string.text_button_end_meeting)));
        // Kept as the base for both extensions: the tap adds 15 minutes, and the dialog later adds
        // 1 hour more.
        long end = mine("R104").get(0).end;

        // A plain tap extends by a fixed 15 minutes, so the new end is end + 900,000 ms.
        host.tap(text(R.string.text_button_extend_meeting));
        host.waitFor("the extension", () -> text(R.string.toast_extend_reservation_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(end + 15 * 60_000L, mine("R104").get(0).end);

        // Formats the expected end with the device's own time format, so the tile check holds for
        // both 12 and 24 hour settings.
        String extended = android.text.format.DateFormat.getTimeFormat(host.current()).format(new Date(end + 15 * 60_000L));
        host.waitFor("my extended tile", () -> host.texts().toString().contains(" - " + extended));
        View extend = host.current().findViewById(R.id.btn_extend);
        // A long press offers durations to choose from instead of the fixed quarter hour.
        extend.performLongClick();
        AppHost.idle();
        assertEquals("[30 minutes, 1 hour, 90 minutes, 2 hours]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // Index 1 is "1 hour"; the total then becomes 15 + 60 = 75 minutes past the first end,
        // i.e. end + 4,500,000 ms.
        pick(1);
        host.waitFor("the second extension", () -> mine("R104").get(0).end == end + 75 * 60_000L);

        // Waits for the tile to be bound again after the extension before its end button is
        // tapped.
        host.waitFor("my tile", () -> host.texts().contains(text(R.string.text_button_end_meeting)));
        host.tap(text(R.string.text_button_end_meeting));
        host.waitFor("the end", () -> text(R.string.toast_reservation_ended).equals(ShadowToast.getTextOfLatestToast()));
        host.waitFor("the free room", () -> host.texts().contains(text(R.string.text_button_meetnow)));
        // Accepts either outcome of ending: the reservation is gone, or its end has been moved to
        // no later than now.
        assertTrue(mine("R104").isEmpty() || mine("R104").get(0).end <= System.currentTimeMillis());
    }

    @Test
    public void touchingTheTagOfTheRoomIReservedReportsThatIShowedUp() {
        openRoom("Meeting room Lyra");
        // The offered durations are not needed here; pick(2) again chooses 1 hour.
        longPressFreeSlot();
        pick(2);
        host.waitFor("my meeting", () -> host.texts().contains("Dana Demo"));
        // Touches the tag of the room that now holds demo's meeting, which the app treats as
        // showing up.
        host.touchAppTag(PnType.Room, "R104");
        host.waitFor("the show-up", () -> text(R.string.text_set_show).equals(ShadowToast.getTextOfLatestToast()));
        // The show-up must be recorded on the server, not only shown as a toast.
        assertEquals("SHOWN_UP", mine("R104").get(0).showStatus);
    }

    @Test
    public void anIncidentIsReportedWithItsComment() {
        openRoom("Meeting room Lyra");
        // Tapping an incident type row opens a dialog with a comment field.
        host.tapRow("The projector does not work");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.report_comment)).setText("No picture at all");
        // The positive button sends the report with the comment typed above.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("the report", () -> text(R.string.text_send_report_successful).equals(ShadowToast.getTextOfLatestToast()));
        host.waitFor("the incident", () -> host.texts().contains("Projector broken"));
        // Writes host.describe() to standard output; it asserts nothing.
        System.out.println(host.describe());
        // last() takes the final entry of the server's tasks, which this check expects to be the
        // report just sent.
        assertEquals("No picture at all", last(server.state().tasks()).comment);
    }

    @Test
    public void aPictureFromTheGalleryReplacesTheRoomsPicture() throws Exception {
        RoomActivity room = openRoom("Meeting room Lyra");
        // Tapping the picture opens a dialog whose neutral button starts a chooser.
        room.findViewById(R.id.image1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        // nextStarted returns the intent the activity started; the same intent is needed below so
        // receiveResult matches the request.
        Intent pick = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 40 by 30 pixel PNG in memory as the gallery's answer.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/9");
        // Registers the PNG under the uri, so the activity's content resolver reads these bytes
        // when it opens it.
        shadowOf(room.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the uri as data, as a gallery would after a pick.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        host.waitFor("the upload", () -> text(R.string.toast_image_upload_successful).equals(ShadowToast.getTextOfLatestToast()));
        // Version 1 for Room R104 means exactly one upload reached the server.
        assertEquals(1, server.state().pictureVersion("Room", "R104"));
    }

    @Test
    public void freeRoomsShowTheFloorPlansThenTheListOfFreeRooms() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(text(R.string.text_homebutton_free_rooms));
        FloorplanActivity plans = host.waitForScreen(FloorplanActivity.class);
        // drawn counts floor plan images holding a bitmap, so 2 means both floors' drawings
        // arrived.
        host.waitFor("the drawings", () -> drawn(plans) == 2);
        assertTrue(host.texts().containsAll(List.of("Ground floor", "First floor")));
        // This menu item switches from the plans to the list of free rooms.
        shadowOf(plans).clickMenuItem(R.id.menu_floorlistmap);
        host.waitFor("the free rooms", () -> host.texts().contains("Meeting room Lyra"));
        System.out.println(host.describe());
        assertTrue(host.texts().contains("Board room"));
        assertFalse(host.texts().contains("Meeting room Orion")); // in use now
        host.tapRow("Board room");
        host.waitForScreen(RoomActivity.class);
        host.waitFor("the room", () -> host.texts().contains("Large board room"));
    }

    @Test
    public void anOldServerShowsTheFloorPlansOnly() {
        // An older interface version makes the app open CompatFloorplanActivity instead of
        // FloorplanActivity.
        server.setInterfaceVersion("1.1.7.0");
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(text(R.string.text_homebutton_free_rooms));
        CompatFloorplanActivity plans = host.waitForScreen(CompatFloorplanActivity.class);
        host.waitFor("the drawings", () -> drawn(plans) == 2);
        assertTrue(host.texts().containsAll(List.of("Ground floor", "First floor")));
    }

    @Test
    public void myReservationsCountDownToTheSoonestAndOpenItsRoom() {
        openMyReservations();
        System.out.println(host.describe());
        TextView countdown = host.current().findViewById(R.id.text_now);
        // The regex allows "2h" or, once a little time has passed, a value such as "1h 59m".
        assertTrue(countdown.isShown() && countdown.getText().toString().matches("1h \\d+m|2h")); // starts in two hours
        host.tapRow("Meeting room Orion");
        host.waitForScreen(RoomActivity.class);
        host.waitFor("the room", () -> host.texts().contains("Sam van den Berg"));
    }

    @Test
    public void theRowThatCountedDownShowsNowOnceItsReservationHasBegun() {
        openMyReservations();
        // Row 0 is the reservation that counts down, the soonest one.
        ListView list = host.current().findViewById(R.id.list);
        // The clock passes the start of the row that counts down, then the list's minute refresh binds it again.
        ((Reservation) list.getItemAtPosition(0)).scheduledBegin.setTime(System.currentTimeMillis() - 60_000L);
        // Advancing the main looper by one minute fires the list's minute refresh, which binds the
        // changed row again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        host.waitFor("the running row", () -> text(R.string.text_now).equals(
                ((TextView) host.current().findViewById(R.id.text_now)).getText().toString()));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void anUnknownRoomShowsTheErrorOfItsCode() {
        host.signIn(server.baseUrl(), "demo", "demo");
        // R999 is not a room on the server; the message must contain the text for error code 119.
        host.touchAppTag(PnType.Room, "R999");
        host.waitForScreen(RoomActivity.class);
        assertTrue(host.waitForMessage().contains(text(R.string.text_pnerror_119)));
    }

    @Test
    public void freeSlotsFillTheGapsAndATapReservesTheGapWhole() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.touchAppTag(PnType.Room, "R103");
        host.waitForScreen(RoomActivity.class);
        host.waitFor("the agenda", () -> host.texts().contains("Sam van den Berg"));
        // Tiles are read in child order: a free gap carries the id reserve_button_id, and any
        // other tile is named by its text1.
        ViewGroup agenda = host.current().findViewById(R.id.reservation_container);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < agenda.getChildCount(); i++) {
            View tile = agenda.getChildAt(i);
            TextView name = tile.findViewById(R.id.text1);
            tiles.add(tile.getId() == R.id.reserve_button_id ? "free" : name.getText().toString());
        }
        // Sam's meeting, the gap after it, demo's meeting, then the gap to the end of the agenda.
        assertEquals("[Sam van den Berg, free, Dana Demo, free]", tiles.toString());

        // findViewById returns the first matching child, which is the gap between Sam's meeting
        // and demo's.
        agenda.findViewById(R.id.reserve_button_id).performClick();
        host.waitFor("the reservation", () -> mine("R103").size() == 2);
        // get(0) is taken as Sam's reservation, the first one on the server.
        List<State.Reservation> rooms = server.state().reservations();
        assertEquals(rooms.get(0).end, mine("R103").get(0).start); // from Sam's end ...
        assertEquals(mine("R103").get(1).start, mine("R103").get(0).end); // ... to my next meeting
    }

    @Test
    public void allowedTimesEndBeforeTheNextReservation() {
        openRoom("Board room");
        // The last offered duration is the longest that the dialog allows.
        String[] durations = longPressFreeSlot();
        System.out.println(Arrays.toString(durations));
        pick(durations.length - 1);
        host.waitFor("my meeting", () -> !mine("R203").isEmpty());
        // Index 2 is taken as Alex's reservation in the board room, which follows the free slot.
        State.Reservation alex = server.state().reservations().get(2);
        assertTrue(mine("R203").get(0).end <= alex.start);
    }

    @Test
    public void onlyMyMeetingsCanBeEndedOrCancelledAndExtendedWhenTheTimeAfterIsFree() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.touchAppTag(PnType.Room, "R103");
        host.waitForScreen(RoomActivity.class);
        host.waitFor("the agenda", () -> host.texts().contains("Sam van den Berg"));
        View sams = tileOf("Sam van den Berg");
        View mine = tileOf("Dana Demo");
        // Sam's tile may lack the extend button or hide it; either way passes.
        assertFalse(sams.findViewById(R.id.btn_extend) != null && sams.findViewById(R.id.btn_extend).isShown());
        // Demo's meeting has not begun yet, so its end button reads as cancel.
        assertEquals(text(R.string.text_button_cancel_meeting), ((TextView) mine.findViewById(R.id.btn_end)).getText().toString());
        assertTrue(mine.findViewById(R.id.btn_extend).isShown());

        // Reserves the whole gap, so the new meeting ends where demo's next one starts.
        host.current().findViewById(R.id.reserve_button_id).performClick(); // the gap up to my meeting
        host.waitFor("the gap reserved", () -> mine("R103").size() == 2);
        // Waits until two tiles carry demo's name: the new one and the later one.
        host.waitFor("the new tile", () -> host.texts().stream().filter("Dana Demo"::equals).count() == 2);
        // tileOf returns the first match, the new meeting, whose end meets the next meeting, so it
        // cannot be extended.
        View before = tileOf("Dana Demo");
        assertFalse(before.findViewById(R.id.btn_extend).isShown());
    }

    @Test
    public void thePropertyPickerListsTheMostRecentlyPickedFirst() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(text(R.string.text_homebutton_free_rooms));
        FloorplanActivity plans = host.waitForScreen(FloorplanActivity.class);
        host.waitFor("the drawings", () -> drawn(plans) == 2);
        // Before any pick, the picker lists the properties in this order.
        assertEquals("[Harbour Office, Park Building]", properties(plans));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The rows are divider, Harbour Office, Park Building, so index 2 picks Park Building,
        // which has one drawn floor.
        shadowOf(picker).clickOnItem(2); // the divider comes first while nothing was picked
        host.waitFor("the park's floor", () -> drawn(plans) == 1);
        assertEquals("[Park Building, Harbour Office]", properties(plans));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in and opens my reservations, whose soonest is demo's meeting in Orion. */
    private void openMyReservations() {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(text(R.string.text_homebutton_mymeetings));
        host.waitForScreen(MyReservationsActivity.class);
        host.waitFor("my reservation", () -> host.texts().contains("Meeting room Orion"));
    }

    /**
     * Reaches a room through the free-room list; the room must be free now, or the wait for meet
     * now below times out.
     */
    private RoomActivity openRoom(String name) {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.tap(text(R.string.text_homebutton_free_rooms));
        FloorplanActivity plans = host.waitForScreen(FloorplanActivity.class);
        host.waitFor("the floors", () -> host.texts().contains("Ground floor"));
        shadowOf(plans).clickMenuItem(R.id.menu_floorlistmap);
        host.waitFor("the free rooms", () -> host.texts().contains(name));
        host.tapRow(name);
        RoomActivity room = host.waitForScreen(RoomActivity.class);
        // Meet now showing means the agenda has loaded and the room is free at this moment.
        host.waitFor("the agenda", () -> host.texts().contains(text(R.string.text_button_meetnow)));
        return room;
    }

    /** Long-presses the first free slot; returns the durations that the dialog offers. */
    private String[] longPressFreeSlot() {
        // The agenda loads asynchronously, so the free slot may not exist yet.
        host.waitFor("a free slot", () -> host.current().findViewById(R.id.reserve_button_id) != null);
        host.current().findViewById(R.id.reserve_button_id).performLongClick();
        // Lets the duration dialog show before the latest dialog is read.
        AppHost.idle();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Converts the items to plain strings so callers can compare them with equals.
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i].toString();
        }
        return out;
    }

    private void pick(int index) {
        // Idling runs the work the click starts, such as the reservation request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        AppHost.idle();
    }

    /** The names that the property picker lists, the divider left out. */
    /** Opens the property picker and reads its names; until the properties arrived it is empty, and is opened again. */
    private String properties(FloorplanActivity plans) {
        // Each poll reopens the picker and reads it; a picker that is still empty is dismissed so
        // the next poll opens a fresh one.
        List<String> names = new ArrayList<>();
        host.waitFor("the properties", () -> {
            shadowOf(plans).clickMenuItem(R.id.menu_propertylist);
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            names.clear();
            for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
                // Builds each row from the adapter, so rows that are not laid out on screen are
                // read too.
                View row = picker.getListView().getAdapter().getView(i, null, picker.getListView());
                // Rows that are not TextViews, such as the divider, are skipped.
                if (row instanceof TextView) {
                    names.add(((TextView) row).getText().toString());
                }
            }
            if (names.isEmpty()) {
                picker.dismiss();
            }
            return !names.isEmpty();
        });
        return names.toString();
    }

    /** The floor pages whose drawing arrived. */
    private static int drawn(Activity plans) {
        int count = 0;
        // all flattens the whole view tree under the decor view, parents before their children.
        for (View page : all(plans.getWindow().getDecorView(), new ArrayList<>())) {
            // instanceof is false for a null drawable, so a page only counts once its bitmap has
            // been set.
            if (page.getId() == R.id.floorplan && ((ImageView) page).getDrawable() instanceof BitmapDrawable) {
                count++;
            }
        }
        return count;
    }

    private static List<View> all(View view, List<View> out) {
        // Adds the view before its children, so the list is in depth-first order.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private View tileOf(String name) {
        ViewGroup agenda = host.current().findViewById(R.id.reservation_container);
        for (int i = 0; i < agenda.getChildCount(); i++) {
            TextView title = agenda.getChildAt(i).findViewById(R.id.text1);
            // Children without a text1, such as some free gaps, are skipped; contentEquals
            // compares with the CharSequence directly.
            if (title != null && name.contentEquals(title.getText())) {
                return agenda.getChildAt(i);
            }
        }
        // The screen description in the error shows which tiles were present instead.
        throw new AssertionError("No tile of " + name + " on " + host.describe());
    }

    /** My reservations of the room on the server, soonest first. */
    private List<State.Reservation> mine(String room) {
        List<State.Reservation> out = new ArrayList<>();
        for (State.Reservation r : server.state().reservations()) {
            // Only reservations whose person is "P1" count as mine.
            if ("P1".equals(r.person) && room.equals(r.room)) {
                out.add(r);
            }
        }
        // Sorted by start ascending, so index 0 is the soonest.
        out.sort((a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, which fails the test.
        return list.get(list.size() - 1);
    }

    private String text(int id) {
        // Resolves the string through the current activity, so a screen must be shown.
        return host.current().getString(id);
    }
}
