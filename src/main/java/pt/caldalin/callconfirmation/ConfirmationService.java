/*
 * Intercepts each outgoing call through the platform call redirection API and decides whether to
 * pass it on, hold it for confirmation or redirect it. The call goes through unchanged when the
 * service preference is off, redirection is not allowed, or the trial is over without premium.
 * When checkSettings is set and the confirmation screen applies, the service launches
 * ConfirmActivity and cancels the original call. Otherwise it prefixes the number if "anonymous"
 * is set, resets both flags and redirects. The "show_confirm" flag that ConfirmActivity's OK
 * button clears lets that follow-up call skip the screen.
 */
package pt.caldalin.callconfirmation;

import app.callconfirm.CallSettings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.widget.Toast;

public class ConfirmationService extends CallRedirectionService implements Runnable {
    /**
     * Number taken from the call's URI, kept for run, which passes it to ConfirmActivity.
     */
    public String pendingNumber;

    public ConfirmationService() {
        super();
        this.pendingNumber = null;
    }

    @Override
    public final void onPlaceCall(Uri uri, PhoneAccountHandle handle, boolean checkSettings) {
        Context context = this.getApplicationContext();
        // Same gate as ConfirmActivity.shouldConfirm, apart from its second preference, which is
        // checked below when checkSettings is set.
        if ((!CallSettings.getPrefs(context).getBoolean(CallSettings.getCachedString(context, R.string.pref_service_activated), true)) || (!CallSettings.canRedirectCalls(context))) {
            this.placeCallUnmodified();
            return;
        }

        String permanentKey = CallSettings.getCachedString(context, R.string.settings_premium);
        if (!CallSettings.getPrefs(context).getBoolean(permanentKey, false)) {
            if (CallSettings.getRemainingTrialSeconds(context) <= 0) {
                this.placeCallUnmodified();
                return;
            }
        }

        // For a tel: URI this is the dialled number without the scheme.
        this.pendingNumber = uri.getSchemeSpecificPart();
        Context appContext = this.getApplicationContext();
        if (checkSettings) {
            String redirectKey = CallSettings.getCachedString(appContext, R.string.pref_call_service_activated);
            boolean redirectEnabled = CallSettings.getPrefs(appContext).getBoolean(redirectKey, true);
            // With the confirmation screen turned off, the anonymous choice comes straight from
            // needsConfirmation for this number.
            if (!redirectEnabled) {
                CallSettings.putFlag(appContext, "anonymous", CallSettings.needsConfirmation(appContext, this.pendingNumber));
            }

            if (redirectEnabled) {
                // The screen is skipped only when the Bluetooth preference is on, an adapter
                // exists, the permission for this SDK is held and a headset is connected. The
                // permission is BLUETOOTH up to R and BLUETOOTH_CONNECT after that.
                BluetoothAdapter adapter;
                // Show the confirmation unless the call goes out over a connected Bluetooth headset
                if (CallSettings.getPrefs(appContext).getBoolean("show_confirm", true)
                        && (!CallSettings.getPrefs(appContext).getBoolean(CallSettings.getCachedString(appContext, R.string.pref_advanced_bluetooth), false)
                        || (adapter = BluetoothAdapter.getDefaultAdapter()) == null
                        || !CallSettings.hasPermission(appContext,
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? Manifest.permission.BLUETOOTH
                        : Manifest.permission.BLUETOOTH_CONNECT)
                        || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED)) {
                    Context baseContext = this.getBaseContext();
                    long lastCreated = CallSettings.getPrefs(baseContext).getLong("cac", -1);
                    CallSettings.getPrefs(baseContext).edit().putLong("cac", lastCreated).apply();
                    // The confirmation screen starts before the original call is cancelled; the
                    // screen places a new call if the user confirms.
                    this.run();
                    this.cancelCall();
                    return;
                }
            }
        }

        // Reached when checkSettings is false, the screen was skipped or confirmation is off.
        // Example: prefix P and number 123 become "tel:" followed by the encoding of "P123".
        if (CallSettings.getPrefs(appContext).getBoolean("anonymous", false)) {
            StringBuilder uriText = new StringBuilder();
            uriText.append("tel:");
            // The user's prefix (the resource by default) is prepended before encoding, so the
            // whole dialled string is escaped together.
            uriText.append(Uri.encode((CallSettings.getPrefs(appContext).getString(CallSettings.getCachedString(appContext, R.string.pref_advaced_standby_number), CallSettings.getCachedResources(appContext).getString(R.string.pref_advaced_standby_number_default)) + this.pendingNumber)));
            uri = Uri.parse(uriText.toString());
            StringBuilder message = new StringBuilder();
            message.append(appContext.getText(R.string.toast_caller_id_hidden));
            message.append(System.lineSeparator());
            message.append(appContext.getText(R.string.toast_prefix_dialed));
            Toast.makeText(appContext, message.toString(), Toast.LENGTH_SHORT).show();
        }

        Context baseContext = this.getBaseContext();
        // Reset after every redirected call, so the next call again shows the screen and uses no
        // prefix by default.
        CallSettings.putFlag(baseContext, "show_confirm", true);
        CallSettings.putFlag(baseContext, "anonymous", false);
        this.redirectCall(uri, handle, false);
        return;
    }

    /**
     * Called directly from onPlaceCall rather than posted to a thread.
     */
    @Override
    public final void run() {
        Intent intent = new Intent(this, ConfirmActivity.class);
        // Needed to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("phone_number", this.pendingNumber);
        this.startActivity(intent);
        return;
    }
}
