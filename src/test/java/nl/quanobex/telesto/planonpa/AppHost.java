package nl.quanobex.telesto.planonpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import nl.quanobex.android.barcodescanner.camera.CameraManager;
import nl.quanobex.telesto.planonpa.activities.login.LoginChoiceActivity;
import nl.quanobex.telesto.planonpa.activities.login.UserPassLoginActivity;
import nl.quanobex.telesto.planonpa.activities.main.HomeActivity;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.views.HomeButton;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ScanResult;

import org.joda.time.DateTimeZone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.io.FileOutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start command: starts the launcher activity, follows the activities
 * that the app starts, runs the main looper while the app's background tasks finish, and reads the screen.
 */
public final class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Activity current;
    private Camera shownCamera;
    private byte[] shownFrame;
    private Activity shownOn;
    private long nextFrame;

    /**
     * Each test is a fresh install in a fresh process, but Robolectric keeps the app's classes between tests: the
     * static fields that an earlier test's application filled are reset as a new process has them, the file
     * provider forgets the earlier test's folders, and the account manager joins this application. The phone's
     * external storage is mounted, and its time zone is one where the working day has just begun.
     */
    public AppHost() {
        morning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        clear("nl.quanobex.android.barcodescanner.camera.CameraManager", "instance");
        clear("nl.quanobex.telesto.webservice.impl.remote.WebServiceClient", "webServiceClient");
        clear("nl.quanobex.telesto.webservice.impl.factories.WebServiceData", "webServiceData", "serverInterfaceVersion");
        clear("nl.quanobex.telesto.planonpa.controllers.TaskManager", "instance");
        clear("nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager", "instance");
        clear("nl.quanobex.telesto.planonpa.utilities.Notifier", "listener");
        clear("nl.quanobex.telesto.planonpa.utilities.ImageUploader", "uploadListener", "dialog", "isUploading", "imageUri");
        clear("nl.quanobex.telesto.planonpa.models.WebserviceProvider", "instance");
        clear("nl.quanobex.telesto.planonpa.factories.NavigationFactory", "app");
        clear("nl.quanobex.telesto.planonpa.activities.iot.IoTDataHolder", "ioTDataHolder", "sensorDefinitionRenderModel");
        clear("nl.quanobex.telesto.planonpa.activities.workplaces.FlexibleWorkspaceFloorplanActivity", "visitedFreeFlexibleWS");
        clear("com.google.firebase.iid.FirebaseInstanceId", "instance");
        PlanonAccountManager.Initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * The app and the backend stand-in read the machine's clock for the day's free time, claims and bookings; a time
     * zone where it is between 8 and 12 in the morning keeps a working day ahead of every test, whenever it runs.
     */
    private static void morning() {
        int hour = ZonedDateTime.now().getHour();
        if (hour < 8 || hour >= 12) {
            int offset = 8 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset < -12 ? offset + 24 : offset)));
        }
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    private static void clear(String className, String... fields) {
        try {
            for (String name : fields) {
                Field field = Class.forName(className).getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity that the intent names; the one below stops, or ends if it finished. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                leave(stack.peek());
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.pop().destroy();
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.push(controller);
            current = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
        return current;
    }

    private void leave(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        if (controller.get().isFinishing()) {
            controller.destroy();
            stack.remove(controller);
        }
    }

    public Activity current() {
        return current;
    }

    /** Starts the activities that the app asked for since the last call; when the top one finished, the one below returns. */
    public Activity follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            leave(stack.peek());
            stack.peek().restart().resume();
            current = stack.peek().get();
        }
        return current;
    }

    /** Hands an intent to the activity in front, as Android does for an NFC foreground dispatch or a single-top start. */
    public Activity newIntent(Intent intent) {
        stack.peek().newIntent(intent);
        idle();
        return current;
    }

    /** Plays the NFC reader: a tag of the app, holding the app's code of the type and code, touches the phone. */
    public Activity touchAppTag(PnType type, String code) {
        NdefRecord record = NdefRecord.createMime(App.NFC_MIMETYPE, ScanResult.encode(type.typeID, code).getEncodedString().getBytes());
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
        return newIntent(tag);
    }

    /**
     * Plays the NFC reader for a writable NDEF tag that holds the message: Android hands the tag to the screen in front
     * through its foreground dispatch (NDEF_DISCOVERED, or TAG_DISCOVERED when the screen listens for any tag), and the
     * tag keeps what the app writes to it.
     *
     * @return the tag's messages: the one it held, then each one written to it
     */
    public List<NdefMessage> touchWritableTag(NdefMessage message) {
        List<NdefMessage> held = new ArrayList<>(List.of(message));
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefWrite":
                            held.add((NdefMessage) args[1]);
                            return 0;
                        case "isNdef":
                        case "isPresent":
                        case "isTagUpToDate":
                            return true;
                        default:
                            return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0L, service);
        // Robolectric's connect() does not mark the tag connected as the NFC service does.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        IntentFilter[] filters = shadowOf(adapter).getFilters();
        boolean anyTag = filters != null && Arrays.stream(filters).noneMatch(f -> f.hasAction(NfcAdapter.ACTION_NDEF_DISCOVERED));
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        intent.setAction(anyTag ? NfcAdapter.ACTION_TAG_DISCOVERED : NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        newIntent(intent);
        return held;
    }

    /** The activity the app started (for a result, or another program's), taken off the list so follow() does not start it. */
    public static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing was started");
        }
        return intent;
    }

    /**
     * Plays the camera: waits for the screen's preview surface, lays it out (its surface callbacks open the camera of
     * CameraManager.instance), and the camera delivers a preview frame that shows the text as a QR code.
     */
    public void showToCamera(String text) throws ReflectiveOperationException, WriterException {
        waitFor("the camera preview", () -> findView(current.getWindow().getDecorView(), SurfaceView.class) != null);
        SurfaceView preview = findView(current.getWindow().getDecorView(), SurfaceView.class);
        SurfaceHolder holder = preview.getHolder();
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks());
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
        }
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 1080, 1920);
        }
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(CameraManager.instance);
        if (camera == null) {
            throw new AssertionError("camera not opened on " + describe());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shownCamera = camera;
        shownFrame = nv21(text, size.width, size.height);
        shownOn = current;
        shadowOf(camera).invokePreviewCallback(shownFrame);
    }

    /** While the screen that shows the camera stays in front, the code stays in view: a frame every half second. */
    private void keepShowingToCamera() {
        if (shownFrame != null && current == shownOn && System.currentTimeMillis() >= nextFrame) {
            nextFrame = System.currentTimeMillis() + 500;
            shadowOf(shownCamera).invokePreviewCallback(shownFrame);
        }
    }

    /** An NV21 frame of the given size: the QR code in the middle of the luminance plane, neutral chroma. */
    private static byte[] nv21(String text, int width, int height) throws WriterException {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int matrixX = x - left;
                int matrixY = y - top;
                boolean dark = matrixX >= 0 && matrixY >= 0 && matrixX < matrix.getWidth() && matrixY < matrix.getHeight()
                        && matrix.get(matrixX, matrixY);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /** The first view of the type in the tree, depth first. */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the activity in front (started for a result) finishes, ends it and hands its result to the one below
     * between its start and resume, as Android does after startActivityForResult.
     */
    public Activity returnResult() {
        ActivityController<? extends Activity> top = stack.peek();
        long end = System.currentTimeMillis() + 20000;
        while (!top.get().isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for a result on " + describe());
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Activity finished = top.get();
        leave(top);
        ActivityController<? extends Activity> below = stack.peek();
        below.restart();
        shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        below.resume();
        current = below.get();
        idle();
        return current;
    }

    /** Runs the main looper and follows started activities until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + " on " + describe());
            }
            idle();
            follow();
            keepShowingToCamera();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the app shows an activity of the given class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current) && !current.isFinishing());
        return (T) current;
    }

    /** Types the server address into the sign-in form and confirms it, as the keyboard's done key does. */
    public void enterAddress(String address) {
        EditText domain = current.findViewById(R.id.domain);
        domain.requestFocus();
        domain.setText(address);
        domain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the address check", () -> domain.getCompoundDrawables()[0] != null
                && shadowOf(domain.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.ic_login_domain_invalid_ssl);
    }

    /** Focuses a text field and types the text into it. */
    public void type(int id, String text) {
        EditText field = current.findViewById(id);
        field.requestFocus();
        shadowOf(current).setCurrentFocus(field);
        field.setText(text);
    }

    /** From a fresh start: the sign-in choice, the address form with user name and password, then Home. */
    public HomeActivity signIn(String address, String user, String password) {
        launch();
        waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_normal_signin).performClick();
        waitForScreen(UserPassLoginActivity.class);
        enterAddress(address);
        type(R.id.username, user);
        type(R.id.password, password);
        current.findViewById(R.id.btn_login).performClick();
        return waitForScreen(HomeActivity.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the current screen's visible text views. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (current != null) {
            collect(current.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof HomeButton) {
            texts.add(label((HomeButton) view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The label that a Home tile draws. */
    public static String label(HomeButton tile) {
        try {
            Field label = HomeButton.class.getDeclaredField("label");
            label.setAccessible(true);
            return (String) label.get(tile);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the visible view that shows the text (a Home tile's label, a button's or a list row's text). */
    public void tap(String text) {
        View view = find(current.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No '" + text + "' on " + describe());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || (view instanceof HomeButton && text.equals(label((HomeButton) view)))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row that shows the text, as a finger on a ListView row does (the list's item click), once the list shows it. */
    public void tapRow(String text) {
        View[] row = new View[1];
        waitFor("the row '" + text + "'", () -> (row[0] = row(find(current.getWindow().getDecorView(), text))) != null);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row[0].getParent();
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The list row that holds the view, or null when the view is in no list. */
    private static View row(View view) {
        while (view != null && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** Waits for a message dialog (not the progress dialog) to show and returns its message. */
    public String waitForMessage() {
        waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    public String describe() {
        String text = (current == null ? "no activity" : current.getClass().getSimpleName()) + " " + texts();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts);
            text += " dialog " + texts;
        }
        return text;
    }

    /** Draws the current screen into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
