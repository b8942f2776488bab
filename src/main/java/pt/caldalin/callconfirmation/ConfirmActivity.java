/*
 * Shows a confirmation screen for an outgoing call, then either places the call or closes.
 * onCreate reads the number from the intent data or from the "phone_number" extra and closes at
 * once when the cached shouldConfirm check fails. Otherwise it fills in the number, the switch
 * tied to the "anonymous" flag, the optional contact photo and name, and the timer bar. The OK
 * button clears "show_confirm" and starts an ACTION_CALL, cancel only closes, and finish stores
 * the switch state. onStart runs the timer and records a timestamp, onResume and onPause attach
 * and detach the proximity listener, and onDestroy removes pending timer callbacks.
 */
package pt.caldalin.callconfirmation;

import callbacks.ConfirmActivityHolder;
import app.callconfirm.ActionRunnable;
import app.callconfirm.CallSettings;
import app.callconfirm.ContactPhotoTask;
import app.callconfirm.ProximityController;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

public class ConfirmActivity extends Activity {
    /**
     * Timer runnable run directly by onStart when showTimer is set; onDestroy removes it from
     * uiHandler.
     */
    public final ActionRunnable timerTask;
    public final Handler uiHandler;
    public String contactId;
    public TextView callerNameView;
    /**
     * Cached result of shouldConfirm, meaningful only once checkPending is false.
     */
    public boolean confirmRequired;
    public Context baseContext;
    /**
     * True until shouldConfirm fills confirmRequired, so the preferences are read once per
     * activity.
     */
    public boolean checkPending;
    public String contactName;
    public ProgressBar progressBar;
    public int elapsedMillis;
    public ImageView callerPhotoView;
    public Button okButton;
    public String phoneNumber;
    public final ConfirmActivityHolder confirmHolder;
    public boolean showTimer;
    /**
     * Replaced in onCreate from preferences; the progress bar's maximum is this value in
     * milliseconds.
     */
    public int timeoutSeconds;
    public MaterialSwitch confirmSwitch;
    /**
     * Null until readPhoneNumber runs, then "" or the URI path without its first character.
     */
    public String uriPhoneNumber;

    public ConfirmActivity() {
        super();
        this.uiHandler = new Handler();
        this.timerTask = new ActionRunnable(this, 0);
        this.elapsedMillis = -50;
        this.checkPending = true;
        this.timeoutSeconds = 10;
        this.progressBar = null;
        this.callerNameView = null;
        this.callerPhotoView = null;
        this.contactName = null;
        this.uriPhoneNumber = null;
        this.contactId = null;
        this.phoneNumber = null;
        this.okButton = null;
        this.showTimer = true;
        this.confirmRequired = false;
        this.confirmSwitch = null;
        this.baseContext = null;
        this.confirmHolder = new ConfirmActivityHolder(this, 1);
    }

    /**
     * Bound from the layout; it only closes the screen and places no call.
     */
    public void cancelButtonClicked(View view) {
        finish();
        return;
    }

    @Override
    public final void finish() {
        // Guards against repeated calls, so the switch is saved and the transition applied once.
        if (!isFinishing()) {
            if (this.confirmSwitch != null) {
                // The switch is still null when onCreate closed early, so no flag is written then.
                CallSettings.putFlag(this.baseContext, "anonymous", this.confirmSwitch.isChecked());
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                overridePendingTransition(R.anim.confirm_close_enter, R.anim.confirm_close_exit);
            }

            super.finish();
        }

        return;
    }

    /**
     * Parses only on the first call; later calls return the cached result. Example: a path of
     * "/12345" gives "12345" and true, while a path of "/" or no data gives "" and false.
     */
    public final boolean readPhoneNumber() {
        if (this.uriPhoneNumber == null) {
            this.uriPhoneNumber = "";
            Uri data = this.getIntent().getData();
            if (data != null) {
                String path = data.getPath();
                if ((path != null) && (path.length() > 1)) {
                    this.uriPhoneNumber = path.substring(1);
                }

                PhoneNumberUtils.isGlobalPhoneNumber(this.uriPhoneNumber);
            }
        }

        return !this.uriPhoneNumber.isEmpty();
    }

    public final boolean shouldConfirm() {
        // Confirmation is required only when both service preferences (default true) are on,
        // canRedirectCalls allows it, and either the premium flag is set or trial seconds remain.
        // Every other case gives false.
        if (this.checkPending) {
            Context context = this.getApplicationContext();
            SharedPreferences prefs = CallSettings.getPrefs(context);
            String confirmKey = CallSettings.getCachedString(context, R.string.pref_service_activated);
            boolean required = true;
            if (prefs.getBoolean(confirmKey, true)
                    && CallSettings.getPrefs(context).getBoolean(CallSettings.getCachedString(context, R.string.pref_call_service_activated), true)
                    && CallSettings.canRedirectCalls(context)) {
                String permanentKey = CallSettings.getCachedString(context, R.string.settings_premium);
                if (!CallSettings.getPrefs(context).getBoolean(permanentKey, false) && CallSettings.getRemainingTrialSeconds(context) <= 0) {
                    required = false;
                }
            } else {
                required = false;
            }

            this.confirmRequired = required;
            this.checkPending = false;
        }

        return this.confirmRequired;
    }

    public void okButtonClicked(View view) {
        // Without a required confirmation no call is placed and the screen just closes.
        if (this.shouldConfirm()) {
            Context context = this.baseContext;
            // Cleared before the call, so the redirection service lets this new call through
            // instead of showing the screen again.
            CallSettings.putFlag(context, "show_confirm", false);
            // Any runtime failure to start the call is swallowed and the screen still closes.
            try {
                this.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(this.phoneNumber))));
            } catch (RuntimeException e) {
            }
        }

        this.finish();
        return;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the open transition applies below S.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.overridePendingTransition(R.anim.confirm_open_enter, R.anim.confirm_open_exit);
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_confirm);
        ProximityController.initialize(this.getApplicationContext());
        this.okButton = this.findViewById(R.id.okButton);
        // A number taken from the URI is copied into the extra, so it is read below the same way
        // the service passes it.
        if (this.readPhoneNumber()) {
            this.getIntent().putExtra("phone_number", this.uriPhoneNumber);
        }

        // Kept for finish, onPause and onResume, which read and write preferences through it.
        this.baseContext = this.getBaseContext();
        // The test number always shows the confirmation screen
        if ((((!this.readPhoneNumber()) || (!this.uriPhoneNumber.contentEquals("555010000"))) && (!this.shouldConfirm()))) {
            this.finish();
            return;
        }

        Context context = this.baseContext;
        // Default flags for this screen; the switch's initial state replaces "anonymous" just
        // below.
        CallSettings.putFlag(context, "show_confirm", true);
        CallSettings.putFlag(context, "anonymous", false);
        TextView numberView = this.findViewById(R.id.cspNumberText);
        // The extra comes either from the caller or from the URI copy above; when it is null the
        // number view keeps its layout text.
        this.phoneNumber = this.getIntent().getStringExtra("phone_number");
        if ((this.phoneNumber != null) && (numberView != null)) {
            numberView.setText(this.phoneNumber);
        }

        this.confirmSwitch = this.findViewById(R.id.confirm_switch);
        // The initial state comes from needsConfirmation for this number; the user's later choice
        // is saved in finish.
        this.confirmSwitch.setChecked(CallSettings.needsConfirmation(this, this.phoneNumber));
        CallSettings.putFlag(this.baseContext, "anonymous", this.confirmSwitch.isChecked());
        Context appContext = this.getApplicationContext();
        boolean switchVisible = CallSettings.getPrefs(appContext).getBoolean(CallSettings.getCachedString(appContext, R.string.pref_show_caller_id_switch), true);
        // Hidden with GONE when the preference is off, but its value is still stored on close.
        this.confirmSwitch.setVisibility(switchVisible ? View.VISIBLE : View.GONE);
        String contactsKey = CallSettings.getCachedString(this, R.string.pref_contacts_allow);
        if (CallSettings.getPrefs(this).getBoolean(contactsKey, true)) {
            // Without it the photo and name views stay null.
            if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                this.callerPhotoView = this.findViewById(R.id.callerPhotoView);
                this.callerNameView = this.findViewById(R.id.callerNameView);
                new ContactPhotoTask(this).execute(new Void[0]);
            }
        }

        Context timerContext = this.getApplicationContext();
        this.showTimer = CallSettings.getPrefs(timerContext).getBoolean(CallSettings.getCachedString(timerContext, R.string.pref_show_timer), true);
        Context timeoutContext = this.getApplicationContext();
        // The timeout preference is a string parsed as an integer, falling back to the resource
        // default; a non-numeric value makes parseInt throw. Example: 10 gives a bar maximum of
        // 10000.
        this.timeoutSeconds = Integer.parseInt(CallSettings.getPrefs(timeoutContext).getString(CallSettings.getCachedString(timeoutContext, R.string.pref_timeout_mi), CallSettings.getCachedResources(timeoutContext).getString(R.string.pref_timeout_default)));
        this.progressBar = this.findViewById(R.id.progressBar);
        this.progressBar.setMax((this.timeoutSeconds * 1000));
        if (!this.showTimer) {
            // INVISIBLE keeps the bar's space in the layout.
            this.progressBar.setVisibility(View.INVISIBLE);
        }

        return;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Callbacks are removed only when the timer was used.
        if (this.showTimer) {
            this.uiHandler.removeCallbacks(this.timerTask);
        }

        return;
    }

    @Override
    public final void onPause() {
        super.onPause();
        Context context = this.baseContext;
        // Same preference and default as onResume, so the listener is removed only when onResume
        // added it.
        if (CallSettings.getPrefs(context).getBoolean(CallSettings.getCachedString(context, R.string.pref_proximity_sensor), true)) {
            ProximityController proximity = ProximityController.getInstance();
            SensorManager sensorManager = proximity.sensorManager;
            if (sensorManager != null) {
                sensorManager.unregisterListener(proximity);
            }

            // Drops the holder reference that onResume handed to the controller.
            proximity.confirmHolder = null;
        }

        return;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = this.baseContext;
        if (CallSettings.getPrefs(context).getBoolean(CallSettings.getCachedString(context, R.string.pref_proximity_sensor), true)) {
            ProximityController proximity = ProximityController.getInstance();
            // Registers the controller as its own listener for its proximity sensor at normal
            // delay, then gives it this activity's holder.
            proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (this.confirmHolder != null) {
                proximity.confirmHolder = this.confirmHolder;
            }
        }

        return;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Context context = this.getBaseContext();
        // Written in seconds under "cac" on every start.
        long now = System.currentTimeMillis() / 1000L;
        CallSettings.getPrefs(context).edit().putLong("cac", now).apply();
        if (this.showTimer) {
            this.timerTask.run();
        }

        return;
    }
}
