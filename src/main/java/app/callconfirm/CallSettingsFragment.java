/*
 * Runs the settings screen of a call-confirmation app. It inflates the preference XML, keeps
 * toggles in line with the permissions and call-redirection role actually granted, and drives a
 * free-trial countdown and a billing connection. Edits arrive through onSharedPreferenceChanged,
 * which asks for any permission or role a new value needs. The answers come back through
 * onActivityResult and onRequestPermissionsResult, which call the matching reset method to undo
 * toggles the user did not back with a grant. The fragment is also the Runnable posted to its
 * handler: run redraws the remaining-trial summary each second, started in onResume for unpaid
 * users and stopped in onPause, on purchase or at expiry.
 */
package app.callconfirm;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import dialogs.DialogBuilder;
import support.DialogParams;

import pt.caldalin.callconfirmation.ConfirmActivity;
import pt.caldalin.callconfirmation.R;

/**
 * The fragment is both its own shared-preference listener and its own Runnable, so both callbacks
 * work on this instance's fields.
 */
public class CallSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Runnable {
    /**
     * Each array is passed straight to requestPermissions. The Bluetooth entry is chosen at class
     * load: API 30 (R) and below use BLUETOOTH, later releases use the runtime permission
     * BLUETOOTH_CONNECT. disableBluetoothIfDenied and the Bluetooth change handler repeat the same
     * choice, so checks and requests name one permission.
     */
    public static final String[] CALL_PHONE_PERMISSION = {Manifest.permission.CALL_PHONE},
            CONTACTS_PERMISSION = {Manifest.permission.READ_CONTACTS},
            BLUETOOTH_PERMISSION = {
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ?
                    Manifest.permission.BLUETOOTH :
                    Manifest.permission.BLUETOOTH_CONNECT
            };

    /**
     * Filled by getPreferenceScreen on its first non-null result; later addPreferencesFromResource
     * calls inflate into that same screen, so the cached reference stays current.
     */
    public PreferenceScreen screen = null;
    public BillingFlowParams flowParams = null;
    public Purchase purchase = null;
    /**
     * Built on the looper of the thread that constructs the fragment. Its only callback is this
     * fragment's run, posted in onResume and on trial restart, and removed in onPause and when the
     * purchase row is dropped.
     */
    public final Handler handler = new Handler();
    public BillingClient billingClient = null;
    /**
     * Handed to CallSettings.bindUpgradePreference each time the upgrade row is rebound, in
     * updateFreeTrialState and in onResume.
     */
    public final PreferenceClickListener upgradeClickListener = new PreferenceClickListener(this, 1);
    public final PurchaseResultListener acknowledgeListener = new PurchaseResultListener(this);
    /**
     * Set in onCreate as the billing client's purchases-updated listener.
     */
    public final PurchaseResultListener purchaseListener = new PurchaseResultListener(this);
    public final PurchaseResultListener ownedPurchasesListener = new PurchaseResultListener(this);
    public final PurchaseResultListener skuDetailsListener = new PurchaseResultListener(this);
    /**
     * Receives the outcome of billingClient.startConnection started in onCreate.
     */
    public final BillingSetupListener billingStateListener = new BillingSetupListener(this);

    /**
     * Resolves preference keys through the CallSettings string cache instead of getString; the key
     * lookups below go through it.
     */
    public final String getResourceString(final int id) {
        return CallSettings.getCachedString(getContext(), id);
    }

    /**
     * Compares a changed key with the key resource; contentEquals needs a non-null key.
     */
    public final boolean matchesKey(final int id, final String key) {
        return key.contentEquals(getResourceString(id));
    }

    /**
     * Shown from onCreate on first run and from the menu. It is marked non-cancelable, so it is
     * left through its OK button, whose listener gets this fragment and 2, with 30 filled into the
     * got_trial_days text.
     */
    public final void showTrialDialog() {
        final DialogBuilder builder = new DialogBuilder(getContext());
        final DialogParams params = builder.params;
        params.title = params.context.getText(R.string.trial_ends);
        params.message = getString(R.string.got_trial_days, String.valueOf(30));
        params.cancelable = false;
        final TrialDialogClickListener okListener = new TrialDialogClickListener(this, 2);
        params.positiveButtonText = params.context.getText(R.string.btn_ok);
        params.positiveButtonListener = okListener;

        builder.create().show();
    }

    /**
     * Three buttons: rate the app, remind later and no thanks. The last two share
     * TrialDialogClickListener and differ only in the 0 or 1 passed with the context.
     */
    public final void showExpiredDialog() {
        final Context c = getContext();
        final DialogBuilder builder = new DialogBuilder(c);
        final DialogParams params = builder.params;
        params.title = params.context.getText(R.string.trial_expired);
        params.message = params.context.getText(R.string.your_trial_has_expired);
        final RateAppClickListener rateListener = new RateAppClickListener(this, c);
        params.positiveButtonText = params.context.getText(R.string.rate_app);
        params.positiveButtonListener = rateListener;
        final TrialDialogClickListener laterListener = new TrialDialogClickListener(c, 0);
        params.negativeButtonText = params.context.getText(R.string.remind_me_later);
        params.negativeButtonListener = laterListener;
        final TrialDialogClickListener noThanksListener = new TrialDialogClickListener(c, 1);
        params.neutralButtonText = params.context.getText(R.string.no_thanks);
        params.neutralButtonListener = noThanksListener;
        builder.create().show();
    }

    /**
     * Copies the label of the selected contacts-only entry into the summary of the advanced
     * category screen, so the collapsed row shows the active choice; it must run after any change
     * to that list value.
     */
    public final void updateListSummary() {
        final ListPreference list = (ListPreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_contacts_only));
        final PreferenceScreen cat = (PreferenceScreen) getPreferenceScreen().findPreference(getResourceString(R.string.pref_category_advanced));
        cat.setSummary(list.getEntry());
    }

    /**
     * Unchecks the Bluetooth option when its permission is missing, so the stored flag does not
     * stay on without the grant. It is called on refresh and for both result callbacks with code
     * 8.
     */
    public final void disableBluetoothIfDenied() {
        if (!CallSettings.hasPermission(getActivity(), Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? Manifest.permission.BLUETOOTH : Manifest.permission.BLUETOOTH_CONNECT)) {
            final TwoStatePreference preference = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_advanced_bluetooth));
            if (preference.isChecked()) {
                preference.setChecked(false);
            }
        }
    }

    /**
     * Does nothing when CallSettings.canRedirectCalls reports that redirection is possible.
     * Otherwise it switches off the call-service toggle and puts the contacts list back to
     * "default".
     */
    public final void resetCallRedirection() {
        if (CallSettings.canRedirectCalls(getActivity())) {
            return;
        }
        final TwoStatePreference preference = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_call_service_activated));

        // This runs only when the toggle is on: the switch is greyed out if the redirection role
        // does not exist on the device, then unchecked.
        if (preference.isChecked()) {
            {
                final RoleManager roleManager = getActivity().getSystemService(RoleManager.class);
                // bit 0: role available, bit 1: role held
                int mask = roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) ? 1 : 0;

                if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)) {
                    mask |= 2;
                }
                // Only bit 0 decides here: a mask of 1 (available, not held) keeps the switch
                // enabled, and 0 (not available) disables it.
                preference.setEnabled((mask & 1) == 1);
            }
            preference.setChecked(false);
        }

        final ListPreference contactsList = (ListPreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_contacts_only));
        // The list is written only when it differs; the summary below is refreshed either way.
        if (!contactsList.getValue().contentEquals("default")) {
            contactsList.setValue("default");
        }
        updateListSummary();
    }

    /**
     * Every lookup in this class goes through this override and its cached screen.
     */
    @Override
    public final PreferenceScreen getPreferenceScreen() {
        if (screen == null) {
            screen = super.getPreferenceScreen();
        }
        return screen;
    }

    /**
     * Brings the visible preferences in line with the stored purchase, trial and permission state.
     * updateFreeTrialState runs first because it may add the purchase row and uncheck the service
     * switch, and the icon set below must reflect that result.
     */
    public final void refreshPreferences() {
        updateFreeTrialState();

        {
            final TwoStatePreference serviceActivePref = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_service_activated));
            serviceActivePref.setIcon(serviceActivePref.isChecked() ? R.drawable.ic_check_24dp : R.drawable.ic_cancel_24dp);
        }

        {
            // The summary is HTML built from pref_number_info with the default standby number
            // filled in. It is set on each refresh and is not derived from the current value.
            final EditTextPreference numberPreference = (EditTextPreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_advaced_standby_number));
            numberPreference.setSummary(Html.fromHtml(getString(R.string.pref_number_info, CallSettings.getCachedResources(getContext()).getString(R.string.pref_advaced_standby_number_default))));
        }

        // Both reset steps can change the contacts list value, so the list summary is recomputed
        // after them; validateTimeoutField then rewrites the timeout text in normalized form.
        resetCallRedirection();
        resetContactsPermission();
        disableBluetoothIfDenied();

        updateListSummary();
        validateTimeoutField();
    }

    /**
     * Without READ_CONTACTS, turns the contacts toggle off and moves a list value of contacts_any
     * or contacts_saved to contacts_no_caller_id. Those two values are the ones the change handler
     * requests contacts permission for. Other values, and the granted case, are left untouched.
     */
    public final void resetContactsPermission() {
        if (!CallSettings.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            final TwoStatePreference contactsPreference = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_contacts_allow));
            if (contactsPreference.isChecked()) {
                contactsPreference.setChecked(false);
            }
            final ListPreference contactsList = (ListPreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_contacts_only));
            final String val = contactsList.getValue();
            if (val.contentEquals(getString(R.string.contacts_any)) || val.contentEquals(getString(R.string.contacts_saved))) {
                contactsList.setValue(getString(R.string.contacts_no_caller_id));
            }
        }
    }

    /**
     * Normalizes the timeout text to a positive integer, falling back to the pref_timeout_default
     * resource. Examples: "007" becomes "7"; "abc" fails parsing and keeps the default; "0" or
     * "-5" parse but are not positive, so the default is written. The summary then shows the
     * stored text.
     */
    public final void validateTimeoutField() {
        final EditTextPreference p = (EditTextPreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_timeout_mi));
        final String value = p.getText();
        final String r = CallSettings.getCachedResources(getContext()).getString(R.string.pref_timeout_default);
        // Parsed first, so val already holds the default when the user's text is not a number.
        int val = Integer.parseInt(r);

        try {
            val = Integer.parseInt(value);
        }
        catch (NumberFormatException ignored) {
        }

        if (val > 0) {
            p.setText(String.valueOf(val));
        }
        else {
            p.setText(r);
        }

        p.setSummary(p.getText());
    }

    /**
     * Adds or removes the purchase section to match the premium flag and rebinds the upgrade row.
     * For unpaid users whose trial time is used up, it also switches the service off. Called from
     * refreshPreferences, and by run once the countdown reaches zero.
     */
    public final void updateFreeTrialState() {
        final Activity a = getActivity();
        final String key = CallSettings.getCachedString(a, R.string.settings_premium);
        final SharedPreferences prefs = CallSettings.getPrefs(a);
        boolean purchased = prefs.getBoolean(key, false);

        {
            final Preference p = getPreferenceScreen().findPreference(getResourceString(R.string.pref_key_purchase));

            // When purchased, the countdown is stopped before its row is removed, because run
            // would otherwise keep posting itself. When not purchased and the row is missing, the
            // purchase XML is inflated again. The other two combinations already match.
            if (p != null && purchased) {
                handler.removeCallbacks(this);
                getPreferenceScreen().removePreference(p);
            }
            else if (p == null && !purchased) {
                addPreferencesFromResource(R.xml.purchase);
            }
        }

        CallSettings.bindUpgradePreference(getPreferenceScreen(), getContext(), upgradeClickListener, billingClient);

        // Same expiry rule as the service-activated change handler: no purchase and remaining
        // seconds at or below zero. The icon is set after unchecking, so it becomes the cancel
        // icon.
        if (!purchased && CallSettings.getRemainingTrialSeconds(getActivity()) <= 0) {
            final TwoStatePreference p = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_service_activated));
            p.setChecked(false);
            p.setIcon(p.isChecked() ? R.drawable.ic_check_24dp : R.drawable.ic_cancel_24dp);
        }
    }

    /**
     * Code 1 is the role request started from onSharedPreferenceChanged. Each handled code re-runs
     * the reset that undoes its toggle if the grant is still missing.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            resetCallRedirection();
        }
        if (requestCode == 2) {
            resetContactsPermission();
        }
        if (requestCode == 8) {
            disableBluetoothIfDenied();
        }
    }

    /**
     * Inflates prefs, plus the MIUI permissions screen when its editor is available, and refreshes
     * all state before the billing client exists. So updateFreeTrialState binds the upgrade row
     * with a null client here, and onResume binds it again after startConnection.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.prefs);

        if (CallSettings.isMiuiPermissionEditorAvailable(getActivity())) {
            addPreferencesFromResource(R.xml.xiaomi_permissions);

            final PreferenceScreen prefScreen = getPreferenceScreen();
            final Activity a = getActivity();
            final String key = CallSettings.getCachedString(a, R.string.ck_manage_miui_permissions);

            // The key exists only after xiaomi_permissions is inflated, which is why the click
            // listener is attached inside this branch.
            prefScreen.findPreference(key).setOnPreferenceClickListener(new PreferenceClickListener(a, 0));
        }

        refreshPreferences();

        {
            // The paused switch is usable only when the ProximityController singleton holds a
            // non-null purchase; otherwise it is forced off and greyed out.
            final TwoStatePreference p = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_paused));

            final ProximityController c = ProximityController.getInstance();
            final boolean available = c.purchase != null;

            if (!available) {
                p.setChecked(false);
            }

            p.setEnabled(available);
        }

        // Purchase updates go to purchaseListener, and the connection outcome goes to
        // billingStateListener. onDestroy ends this connection.
        billingClient = BillingClient.newBuilder(getActivity()).setListener(purchaseListener).enablePendingPurchases().build();
        billingClient.startConnection(billingStateListener);

        // The trial notice shows while the "fr" flag is false and no purchase is recorded; this
        // class never writes that flag.
        if (!CallSettings.getPrefs(getContext()).getBoolean("fr", false)) {
            final Activity a = getActivity();
            final String key = CallSettings.getCachedString(a, R.string.settings_premium);

            if (!CallSettings.getPrefs(a).getBoolean(key, false)) {
                showTrialDialog();
            }
        }

        {
            final Context ctx = getContext();
            // The "atr" value is compared with epoch seconds, and a positive value in the past
            // shows the expired dialog. When it is zero or absent, a purchased user with the
            // service on (on by default) gets CallSettings.scheduleAutoReset.
            final long trialExp = CallSettings.getPrefs(ctx).getLong("atr", 0);

            if (trialExp > 0) {
                final long now = System.currentTimeMillis() / 1000;
                if (trialExp < now) {
                    showExpiredDialog();
                }
            }
            else {
                if (CallSettings.getPrefs(ctx).getBoolean(CallSettings.getCachedString(ctx, R.string.pref_service_activated), true)) {
                    final String key = CallSettings.getCachedString(ctx, R.string.settings_premium);
                    final boolean purchased = CallSettings.getPrefs(ctx).getBoolean(key, false);

                    if (purchased) {
                        CallSettings.scheduleAutoReset(ctx);
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Visibility of these items is decided each time in onPrepareOptionsMenu.
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onDestroy() {
        // The null check covers a fragment destroyed before onCreate built the client.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Each handled item returns true to consume the selection; unknown ids fall through to the
        // superclass.
        if (item.getItemId() == R.id.action_show_purchase_dialog) {
            showTrialDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_clear_cache) {
            CallSettings.clearCallCache(getActivity().getApplicationContext());
            return true;
        }
        if (item.getItemId() == R.id.action_test_call) {
            // Opens ConfirmActivity as a new task with a fixed number in the "phone_number" extra,
            // exercising the confirmation screen without an outgoing call.
            final Context a = getActivity();
            final Intent intent = new Intent(a, ConfirmActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("phone_number", "555010123");
            a.startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.action_show_unlocked_dialog) {
            showExpiredDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_refresh_purchases) {
            return true;
        }
        if (item.getItemId() == R.id.action_launch_help) {
            // Opens the help page in a viewer app. Any RuntimeException from startActivity, such
            // as no app to handle it, is swallowed, and the item still counts as handled.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-help.example/guide.html"));
            try {
                startActivity(intent);
            }
            catch (RuntimeException e) {
                // ActivityNotFoundException, SecurityException, etc.
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        // Mirrors onResume: change callbacks and the countdown both stop while the screen is
        // paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        handler.removeCallbacks(this);
        super.onPause();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // Recomputed on every menu preparation: refresh purchases is hidden, the purchase dialog
        // item shows only for unpaid users, and help is hidden when the system setting
        // "firebase.test.lab" reads "true".
        final Activity a = getActivity();
        final String key = CallSettings.getCachedString(a, R.string.settings_premium);
        final boolean purchased = CallSettings.getPrefs(a).getBoolean(key, false);

        final MenuItem refreshPurchases = menu.findItem(R.id.action_refresh_purchases);
        if (refreshPurchases != null) {
            refreshPurchases.setVisible(false);
        }

        final MenuItem showPurchaseMenu = menu.findItem(R.id.action_show_purchase_dialog);
        if (showPurchaseMenu != null) {
            showPurchaseMenu.setVisible(!purchased);
        }

        final MenuItem launchHelpMenu = menu.findItem(R.id.action_launch_help);
        if (launchHelpMenu != null) {
            boolean testLab = false;
            String testLabStatus = Settings.System.getString(getContext().getContentResolver(), "firebase.test.lab");
            if (testLabStatus != null && testLabStatus.contentEquals("true")) {
                testLab = true;
            }
            launchHelpMenu.setVisible(!testLab);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not inspected: each reset method re-checks its permission itself
        // and reverts the toggle only if the permission is still missing. Code 4 is the CALL_PHONE
        // request, so it re-checks call redirection.
        if (requestCode == 2) {
            resetContactsPermission();
        }
        if (requestCode == 4) {
            resetCallRedirection();
        }
        if (requestCode == 8) {
            disableBluetoothIfDenied();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Listening starts before the countdown is posted. handler.post lets run's first tick
        // happen after this returns. The upgrade row is rebound here because billingClient now
        // exists, unlike during the refresh in onCreate.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        {
            final Activity a = getActivity();
            final String key = CallSettings.getCachedString(a, R.string.settings_premium);

            if (!CallSettings.getPrefs(a).getBoolean(key, false)) {
                handler.post(this);
            }
        }
        CallSettings.bindUpgradePreference(getPreferenceScreen(), getContext(), upgradeClickListener, billingClient);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Auto-dial on, or a caller-ID mode other than contacts_no_caller_id, needs CALL_PHONE
        // (code 4) and the call-redirection role (code 1). The role counts only when both mask
        // bits are set. Example: available but not held gives mask 1, so held is false and the
        // role request intent is launched.
        if (matchesKey(R.string.pref_call_service_activated, key) || matchesKey(R.string.pref_contacts_only, key)) {
            final boolean permGranted = CallSettings.hasPermission(getActivity(), Manifest.permission.CALL_PHONE);
            final RoleManager roleManager = getActivity().getSystemService(RoleManager.class);
            // bit 0: role available, bit 1: role held
            int mask = roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) ? 1 : 0;
            if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)) {
                mask |= 2;
            }
            final boolean available = (mask & 1) == 1;
            final boolean held = (mask & 2) == 2;
            final boolean enabled = available && held;
            final boolean autoDial = ((TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_call_service_activated))).isChecked();
            final String callerIdEnablement = ((ListPreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_contacts_only))).getValue();
            if (autoDial || !callerIdEnablement.contentEquals(getString(R.string.contacts_no_caller_id))) {
                if (!permGranted) {
                    requestPermissions(CALL_PHONE_PERMISSION, 4);
                }
                if (!enabled) {
                    startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION), 1);
                }
            }

            // Request contacts permission if needed
            if (callerIdEnablement.contentEquals(getString(R.string.contacts_any)) || callerIdEnablement.contentEquals(getString(R.string.contacts_saved))) {
                // The answer arrives in onRequestPermissionsResult with code 2, whose reset moves
                // the list to contacts_no_caller_id if the permission was refused.
                final boolean contactsGranted = CallSettings.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
                if (!contactsGranted) {
                    requestPermissions(CONTACTS_PERMISSION, 2);
                }
            }
        }

        if (matchesKey(R.string.pref_contacts_only, key)) {
            updateListSummary();
        }

        // Turning the service on after the trial has run out, without a purchase, calls
        // storeExpiry and restarts the countdown ticker with a toast. Turning it off in that state
        // only shows the trial-ended toast. The icon is refreshed in both cases.
        if (matchesKey(R.string.pref_service_activated, key)) {
            final Activity a = getActivity();
            final String placeKey = CallSettings.getCachedString(a, R.string.settings_premium);
            final boolean purchased = CallSettings.getPrefs(a).getBoolean(placeKey, false);
            if (!purchased && CallSettings.getRemainingTrialSeconds(getActivity()) <= 0) {
                final TwoStatePreference p = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_service_activated));
                if (p.isChecked()) {
                    CallSettings.storeExpiry(getContext(), "");
                    handler.post(this);
                    Toast.makeText(getContext(), R.string.restarted_trial, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getContext(), R.string.trial_ended, Toast.LENGTH_LONG).show();
                }
            }

            {
                final TwoStatePreference p = (TwoStatePreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_service_activated));
                p.setIcon(p.isChecked() ? R.drawable.ic_check_24dp : R.drawable.ic_cancel_24dp);
            }
        }

        if (matchesKey(R.string.pref_contacts_allow, key)) {
            final boolean permGranted = CallSettings.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
            // Permission is requested only when the toggle was switched on; if refused,
            // resetContactsPermission under code 2 turns it back off.
            if (!permGranted && ((TwoStatePreference) getPreferenceScreen().findPreference(key)).isChecked()) {
                requestPermissions(CONTACTS_PERMISSION, 2);
            }
        }

        if (matchesKey(R.string.pref_advanced_bluetooth, key)) {
            final boolean permGranted = CallSettings.hasPermission(getActivity(), Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? Manifest.permission.BLUETOOTH : Manifest.permission.BLUETOOTH_CONNECT);
            // Same pattern for Bluetooth with code 8, using the API-dependent permission chosen
            // for BLUETOOTH_PERMISSION.
            if (!permGranted && ((TwoStatePreference) getPreferenceScreen().findPreference(key)).isChecked()) {
                requestPermissions(BLUETOOTH_PERMISSION, 8);
            }
        }

        // Same test as matchesKey, written out with contentEquals.
        if (key.contentEquals(getResourceString(R.string.pref_timeout_mi))) {
            validateTimeoutField();
        }

        // Every character must pass PhoneNumberUtils.isDialable. At the first one that fails, such
        // as the 'a' in "12a", the default replaces the whole value, a toast is shown and the scan
        // stops. An empty value has no characters and is kept.
        if (matchesKey(R.string.pref_advaced_standby_number, key)) {
            EditTextPreference p = (EditTextPreference) getPreferenceScreen().findPreference(getResourceString(R.string.pref_advaced_standby_number));
            final String value = p.getText();
            final int length = value.length();
            for (int i = 0; i < length; ++i) {
                if (!PhoneNumberUtils.isDialable(value.charAt(i))) {
                    p.setText(CallSettings.getCachedResources(getContext()).getString(R.string.pref_advaced_standby_number_default));
                    Toast.makeText(getContext(), R.string.invalid_pref_value, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }

        // Runs for every key, including keys none of the branches above handle, so each edit asks
        // the backup service to schedule a backup.
        new BackupManager(getActivity()).dataChanged();
    }

    @Override
    public final void run() {
        // Shows the time left until CallSettings.trialExpiry as weeks, days, hours, minutes and
        // seconds, leaving out zero units. Example: 700000 s gives 1W with 95200 left, then 1D
        // with 8800, 2H with 1600, 26m with 40, so the summary is "1W 1D 2H 26m 40s".
        final long trialEnd = CallSettings.trialExpiry;
        final long now = System.currentTimeMillis() / 1000;
        final long diff = trialEnd - now;
        final Preference p = getPreferenceScreen().findPreference(getResourceString(R.string.pref_purchase_expiry));
        if (p != null) {
            // Clamped so an expired trial yields an empty summary, which is then replaced by
            // trial_expired_summary when that resource exists.
            int seconds = (int) (diff < 0 ? 0 : diff);
            final int weeks = seconds / (7 * 24 * 60 * 60);
            String summary = "";
            if (weeks > 0) {
                summary += weeks + "W ";
                seconds -= weeks * (7 * 24 * 60 * 60);
            }
            final int days = seconds / (24 * 60 * 60);
            if (days > 0) {
                summary += days + "D ";
                seconds -= days * (24 * 60 * 60);
            }
            final int hours = seconds / (60 * 60);
            if (hours > 0) {
                summary += hours + "H ";
                seconds -= hours * (60 * 60);
            }
            final int minutes = seconds / 60;
            if (minutes > 0) {
                summary += minutes + "m ";
                seconds -= minutes * 60;
            }
            if (seconds > 0) {
                summary += seconds + "s";
            }
            if (summary.isEmpty()) {
                try {
                    summary = (String) getResources().getText(R.string.trial_expired_summary);
                }
                catch (Resources.NotFoundException ignored) {
                }
            }
            if (diff <= 0) {
                // From expiry on, taps on the row go to RestartTrialClickListener, which gets this
                // fragment both as fragment and as Runnable.
                p.setOnPreferenceClickListener(new RestartTrialClickListener(this, this));
            }
            p.setSummary(summary);
        }
        // While time remains, run reschedules itself for the next whole second of the wall clock:
        // at 12345678 ms the delay is 12346000 - 12345678 = 322 ms. At zero or below it stops
        // posting and lets updateFreeTrialState apply the expiry.
        if (diff > 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            // run again at the start of the next full second
            handler.postDelayed(this, currentTimeMillis / 1000L * 1000L + 1000L - currentTimeMillis);
        }
        else {
            updateFreeTrialState();
        }
    }

}
