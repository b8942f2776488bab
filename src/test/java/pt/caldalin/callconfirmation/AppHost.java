package pt.caldalin.callconfirmation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.callconfirm.CallSettings;
import app.callconfirm.CallSettingsFragment;
import app.callconfirm.ProximityController;

/**
 * Plays the host's part for tests and the start: a fresh process, the user's grants, the settings
 * screen as Android opens it, and telecom binding ConfirmationService.
 */
final class AppHost {
    /** A fresh process: the app's process-wide caches start empty. */
    static void reset() {
        CallSettings.prefs = null;
        CallSettings.resources = null;
        CallSettings.stringCache.clear();
        CallSettings.trialExpiry = 0;
        ProximityController.instance = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user grants CALL_PHONE and the call-redirection role. */
    static void allowCalls() {
        shadowOf(app()).grantPermissions("android.permission.CALL_PHONE");
        RoleManager roles = app().getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
    }

    /** The settings screen that openSettings opened last. */
    static ActivityController<MainActivity> settingsScreen;

    static CallSettingsFragment openSettings() {
        settingsScreen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return (CallSettingsFragment) settingsScreen.get().getFragmentManager().findFragmentById(R.id.pref_fragment_id);
    }

    /** Opens the confirm screen as Android does: one that finishes in onCreate goes no further. */
    static ConfirmActivity openConfirm(Intent intent) {
        ActivityController<ConfirmActivity> controller = Robolectric.buildActivity(ConfirmActivity.class, intent).create();
        return controller.get().isFinishing() ? controller.get() : controller.start().postCreate(null).resume().visible().get();
    }

    static Preference find(CallSettingsFragment fragment, int keyId) {
        return fragment.findPreference(fragment.getString(keyId));
    }

    static void click(CallSettingsFragment fragment, Preference preference) {
        preference.performClick(fragment.getPreferenceScreen());
        idle();
    }

    /**
     * The app's own way past an expired trial: the user turns the service on again and leaves the
     * settings, which stop their trial countdown.
     */
    static void startTrial() {
        CallSettingsFragment fragment = openSettings();
        TwoStatePreference service = (TwoStatePreference) find(fragment, R.string.pref_service_activated);
        if (!service.isChecked()) {
            click(fragment, service);
        }
        settingsScreen.pause().stop();
    }

    /** Telecom binds the service and places a call; gives the adapter call that the app chose. */
    static String placeCall(String number) throws Exception {
        StringBuilder chosen = new StringBuilder();
        ICallRedirectionAdapter adapter = new ICallRedirectionAdapter.Stub() {
            public void cancelCall() {
                chosen.append("cancelCall");
            }

            public void placeCallUnmodified() {
                chosen.append("placeCallUnmodified");
            }

            public void redirectCall(Uri uri, PhoneAccountHandle handle, boolean confirm) {
                chosen.append("redirectCall ").append(uri);
            }
        };
        Intent bind = new Intent(CallRedirectionService.SERVICE_INTERFACE);
        ConfirmationService service = Robolectric.buildService(ConfirmationService.class, bind).create().get();
        ICallRedirectionService.Stub.asInterface(service.onBind(bind))
                .placeCall(adapter, Uri.fromParts("tel", number, null), null, true);
        idle();
        return chosen.toString();
    }
}
