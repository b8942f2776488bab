/*
 * Robolectric tests of the call path: ConfirmationService bound as telecom would bind it and
 * answering through a recording adapter, the ConfirmActivity screen with its switch, countdown,
 * buttons and proximity handling, the caller-ID modes of CallSettings.needsConfirmation, and the
 * cache of contact photos. Each test starts from a fresh process through AppHost.reset, with a
 * stub contacts provider. Preferences are written straight into CallSettings' shared preferences,
 * so a test changes one setting and then watches the next call or screen.
 */
package pt.caldalin.callconfirmation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.caldalin.callconfirmation.AppHost.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import app.callconfirm.CallSettings;

/** Jobs 8 to 11: the redirection service, the confirm screen, caller-ID modes and the photo cache. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /** The contacts provider's part: one contact, _ID 42, named Ana, starred when asked. */
    public static class Contacts extends ContentProvider {
        /**
         * Value of the one column returned when a query asks for exactly one column; 0 unless a
         * test sets it, and put back to 0 before each test.
         */
        static int starred;

        public boolean onCreate() {
            return true;
        }

        /**
         * One stub serves every contacts query: a path ending in /photo gets one row with a 200 by
         * 100 PNG blob, a last segment equal to the known test number gets that contact's row, and
         * anything else an empty cursor, so the number counts as unknown.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.getPath().endsWith("/photo")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A blank bitmap is enough because the tests check only the shown photo's size;
                // PNG is lossless, so the quality argument 0 has no effect.
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
                cursor.addRow(new Object[] {png.toByteArray()});
            } else if (uri.getLastPathSegment().equals("555010123")) {
                // A one-column query gets the starred value; any other gets _ID 42 and a name, and
                // the cached photo file is named after that _ID.
                cursor.addRow(columns.length == 1 ? new Object[] {starred} : new Object[] {"42", "Ana"});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void freshProcess() {
        // reset clears CallSettings' static caches and ProximityController.instance, which would
        // otherwise carry over between tests in the same JVM.
        reset();
        // Registers the stub under the contacts authority, so the app's contact queries reach
        // Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Contacts.starred = 0;
    }

    /**
     * Writes one preference under its resource key; apply suffices because the same
     * SharedPreferences instance updates its in-memory values at once for later reads.
     */
    private static void put(int keyId, Object value) {
        String key = app().getString(keyId);
        if (value instanceof Boolean) {
            CallSettings.getPrefs(app()).edit().putBoolean(key, (Boolean) value).apply();
        } else {
            CallSettings.getPrefs(app()).edit().putString(key, (String) value).apply();
        }
    }

    /**
     * Reads a raw flag the app keeps in the same preferences, false when absent.
     */
    private static boolean flag(String key) {
        return CallSettings.getPrefs(app()).getBoolean(key, false);
    }

    private static ConfirmActivity confirm(String number) {
        return openConfirm(new Intent(app(), ConfirmActivity.class).putExtra("phone_number", number));
    }

    @Test
    public void serviceChoosesOneAdapterCallForEachCase() throws Exception {
        // Without CALL_PHONE and the role, and still with them before startTrial, the call goes
        // through unmodified; only after startTrial does the service cancel it and open the
        // confirm screen with the number.
        assertEquals("placeCallUnmodified", placeCall("555010123"));
        allowCalls();
        assertEquals("placeCallUnmodified", placeCall("555010123"));
        startTrial();
        assertEquals("cancelCall", placeCall("555010123"));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("555010123", opened.getStringExtra("phone_number"));

        // With the Bluetooth option on and a headset connected, the call is redirected to the same
        // number instead of being confirmed.
        put(R.string.pref_advanced_bluetooth, true);
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertEquals("redirectCall tel:555010123", placeCall("555010123"));
        put(R.string.pref_advanced_bluetooth, false);

        // With the call service switch off and mode all, the service redirects with the
        // percent-encoded hiding prefix and shows a two-line toast; afterwards show_confirm is set
        // and anonymous is clear.
        put(R.string.pref_call_service_activated, false);
        put(R.string.pref_contacts_only, "all");
        assertEquals("redirectCall tel:%2331%23555010123", placeCall("555010123"));
        assertEquals("Caller ID hidden" + System.lineSeparator() + "The call goes out with the hiding prefix", ShadowToast.getTextOfLatestToast());
        assertTrue(flag("show_confirm") && !flag("anonymous"));
        // A custom prefix replaces the default one and is put before the number as is: *67 and
        // 213004455 give *67213004455.
        put(R.string.pref_advaced_standby_number, "*67");
        assertEquals("redirectCall tel:*67213004455", placeCall("213004455"));
        // In default mode the call is redirected to the number unchanged.
        put(R.string.pref_contacts_only, "default");
        assertEquals("redirectCall tel:555010123", placeCall("555010123"));

        // With the main service off, every call goes through unmodified.
        put(R.string.pref_service_activated, false);
        assertEquals("placeCallUnmodified", placeCall("555010123"));
    }

    @Test
    public void okRedialsAndTheServiceThenRedirects() throws Exception {
        allowCalls();
        startTrial();
        put(R.string.pref_contacts_only, "all");
        // Mode all makes the screen start with the switch checked and visible.
        ConfirmActivity screen = confirm("555010123");
        assertEquals("555010123", ((TextView) screen.findViewById(R.id.cspNumberText)).getText().toString());
        assertTrue(screen.confirmSwitch.isChecked());
        assertEquals(View.VISIBLE, screen.confirmSwitch.getVisibility());
        // OK starts ACTION_CALL for tel: plus the number and finishes; it stores anonymous true
        // and show_confirm false, so the redial the service then sees is redirected with the
        // prefix instead of being confirmed again.
        screen.okButton.performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:555010123", call.getDataString());
        assertTrue(screen.isFinishing());
        assertTrue(flag("anonymous") && !flag("show_confirm"));
        assertEquals("redirectCall tel:%2331%23555010123", placeCall("555010123"));
    }

    @Test
    public void confirmScreenReadsTheNumberAndClosesWhenNothingIsDue() {
        // The number is read from the tel URI's data. A number the stub doesn't know keeps the
        // screen open, while the known number, given by data or by extra, closes it at once before
        // allowCalls and startTrial.
        ConfirmActivity test = openConfirm(new Intent().setData(Uri.parse("tel:///555010000")));
        assertFalse(test.isFinishing());
        assertEquals("555010000", ((TextView) test.findViewById(R.id.cspNumberText)).getText().toString());
        assertTrue(openConfirm(new Intent().setData(Uri.parse("tel:///555010123"))).isFinishing());
        assertTrue(confirm("555010123").isFinishing());

        allowCalls();
        startTrial();
        // With the switch and timer hidden, the switch is unchecked and gone, the progress bar
        // invisible, and 20 seconds of main-looper time leave the screen open because no countdown
        // runs.
        put(R.string.pref_show_caller_id_switch, false);
        put(R.string.pref_show_timer, false);
        ConfirmActivity screen = confirm("555010123");
        assertFalse(screen.isFinishing());
        assertFalse(screen.confirmSwitch.isChecked());
        assertEquals(View.GONE, screen.confirmSwitch.getVisibility());
        assertEquals(View.INVISIBLE, screen.progressBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void countdownClosesTheScreenAtTheTimeout() {
        allowCalls();
        startTrial();
        // The timeout is in seconds: 2 gives a progress bar max of 2000 ms; after 1000 ms progress
        // is at least 1000 and the screen is open, and after 2000 ms it has finished.
        put(R.string.pref_timeout_mi, "2");
        ConfirmActivity screen = confirm("555010123");
        assertEquals(2000, screen.progressBar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screen.progressBar.getProgress() >= 1000);
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelClosesAndStoresTheSwitch() {
        allowCalls();
        startTrial();
        ConfirmActivity screen = confirm("555010123");
        // The switch is toggled, then the first child of the OK button's parent is clicked; that
        // closes the screen with no call started but still stores the toggled switch as anonymous
        // true.
        screen.confirmSwitch.performClick();
        ((ViewGroup) screen.okButton.getParent()).getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(flag("anonymous"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void contactNameAndRoundPhotoAreShownAndCached() {
        allowCalls();
        shadowOf(app()).grantPermissions("android.permission.READ_CONTACTS");
        startTrial();
        // AsyncTask work runs inline on the calling thread; idle then delivers the results posted
        // back to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConfirmActivity screen = confirm("555010123");
        idle();
        assertEquals("Ana", screen.callerNameView.getText().toString());
        Bitmap photo = ((BitmapDrawable) screen.callerPhotoView.getDrawable()).getBitmap();
        int size = app().getResources().getDimensionPixelSize(R.dimen.caller_photo_size);
        // The 200 by 100 source is shown square at caller_photo_size and saved in the cache
        // directory as the contact's _ID plus .png, here 42.png.
        assertEquals(size, photo.getWidth());
        assertEquals(size, photo.getHeight());
        assertTrue(new File(app().getCacheDir(), "42.png").exists());
    }

    @Test
    public void proximityDisablesOkWhileNear() {
        // A fake proximity sensor with maximum range 5: a reading of 0 counts as near and disables
        // OK, a reading of 5 counts as far and enables it again.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        ConfirmActivity screen = openConfirm(new Intent().setData(Uri.parse("tel:///555010000")));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
        assertFalse(screen.okButton.isEnabled());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build());
        assertTrue(screen.okButton.isEnabled());
    }

    @Test
    public void callerIdModesDecideHiding() {
        // Each pair gives a mode and whether the known contact needs confirmation once
        // READ_CONTACTS is granted; without that permission only all does.
        String[][] modes = {{"default", "false"}, {"all", "true"}, {"any", "false"}, {"starred", "true"}};
        for (String[] mode : modes) {
            put(R.string.pref_contacts_only, mode[0]);
            assertEquals(mode[0], mode[0].equals("all"), CallSettings.needsConfirmation(app(), "555010123"));
        }
        shadowOf(app()).grantPermissions("android.permission.READ_CONTACTS");
        for (String[] mode : modes) {
            put(R.string.pref_contacts_only, mode[0]);
            assertEquals(mode[0], Boolean.parseBoolean(mode[1]), CallSettings.needsConfirmation(app(), "555010123"));
            // A number mixing digits and letters needs no confirmation in any mode.
            assertFalse(mode[0], CallSettings.needsConfirmation(app(), "0800CALLME"));
        }
        // The loop leaves mode starred: a starred contact then needs no confirmation, while a
        // number unknown to the stub does.
        Contacts.starred = 1;
        assertFalse(CallSettings.needsConfirmation(app(), "555010123"));
        assertTrue(CallSettings.needsConfirmation(app(), "555010999"));
        put(R.string.pref_contacts_only, "all");
        // Even under all, numbers holding a letter or non-digit characters such as * and # need no
        // confirmation.
        assertFalse(CallSettings.needsConfirmation(app(), "555N0123"));
        assertFalse(CallSettings.needsConfirmation(app(), "*31#"));
    }

    @Test
    public void clearingTheCacheDeletesOnlyPngFiles() throws Exception {
        File cache = app().getCacheDir();
        // Only the lowercase .png file is deleted; 2.PNG and the text file survive, so the match
        // is case-sensitive.
        String[] names = {"1.png", "2.PNG", "note.txt"};
        for (String name : names) {
            assertTrue(new File(cache, name).createNewFile());
        }
        CallSettings.clearCallCache(app());
        assertFalse(new File(cache, "1.png").exists());
        assertTrue(new File(cache, "2.PNG").exists() && new File(cache, "note.txt").exists());
        // clearCallCache also stores the current time in seconds under cct; the delta of 1 allows
        // for crossing a second boundary.
        assertEquals(System.currentTimeMillis() / 1000, CallSettings.getPrefs(app()).getLong("cct", 0), 1);
    }
}
