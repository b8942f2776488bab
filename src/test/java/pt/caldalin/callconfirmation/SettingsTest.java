/*
 * Robolectric tests that open the settings fragment hosted by MainActivity and check its
 * preferences, dialogs, options menu, billing listener and Xiaomi permission entry. Each test acts
 * on the screen, then reads back stored prefs, the latest toast or dialog, started intents and
 * pending requests for results. Small helpers read the latest toast and dialog, click a dialog
 * button and then idle, prepare the options menu as the framework would, and answer the newest
 * request with RESULT_CANCELED so the screen's fallback path runs. Stored times are compared in
 * whole seconds with a one-second delta.
 */
package pt.caldalin.callconfirmation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.caldalin.callconfirmation.AppHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.Menu;
import android.view.Window;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import app.callconfirm.CallSettings;
import app.callconfirm.CallSettingsFragment;

/** Jobs 1 to 7: the settings screen, its rules, the trial, dialogs, menu, purchase and Xiaomi. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void freshProcess() {
        // Runs before every test; two tests also call reset() midway to stand for a new process,
        // so state that survives must come from stored prefs.
        reset();
    }

    private static long now() {
        // Seconds, not milliseconds, to match the stored "cct" and "atr" values compared against
        // it.
        return System.currentTimeMillis() / 1000;
    }

    private static String toast() {
        // Reads the last toast shown at any point, so a check sees whatever toast came last, not
        // only one from the step just before it.
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog, which would also fail the
        // test.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // idle() follows the click so the assertions see any work the button's handler queued.
        idle();
    }

    /** The options menu as the framework prepares it before showing it. */
    private static Menu menu(CallSettingsFragment f) {
        Menu menu = activity(f).getOptionsMenu();
        // Without this call, visibility changes made while the menu is prepared would not appear,
        // and the tests would read the items' inflated state.
        f.getActivity().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static ShadowActivity activity(CallSettingsFragment f) {
        return shadowOf(f.getActivity());
    }

    /** Asks and answers the request with this code that the screen made last; gives its intent. */
    private static Intent answer(CallSettingsFragment f, int requestCode) {
        // Pops one request at a time, so the code check also enforces the order in which the
        // screen made its requests.
        ShadowActivity.IntentForResult request = activity(f).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // A cancelled result with an empty intent stands for a refusal, which is the case where
        // the tests check the fallback.
        activity(f).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        return request.intent;
    }

    @Test
    public void settingsScreenIsAddedOnceClearsOldPhotosAndClosesOnStop() throws Exception {
        // The file exists before the activity starts, so its removal shows that starting the
        // screen clears the cache.
        File photo = new File(app().getCacheDir(), "7.png");
        assertTrue(photo.createNewFile());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CallSettingsFragment f = (CallSettingsFragment) controller.get().getFragmentManager().findFragmentById(R.id.pref_fragment_id);
        // Every key that the service and the confirm screen read is one that this screen edits.
        for (int key : new int[] {R.string.pref_service_activated, R.string.pref_call_service_activated, R.string.pref_advanced_bluetooth,
                R.string.pref_contacts_allow, R.string.pref_timeout_mi, R.string.pref_show_caller_id_switch, R.string.pref_proximity_sensor,
                R.string.pref_show_timer}) {
            assertNotNull(f.findPreference(f.getString(key)));
        }
        assertFalse(photo.exists());
        // "cct" must hold a time in seconds no more than one second older than the check.
        assertTrue(CallSettings.getPrefs(app()).getLong("cct", 0) >= now() - 1);

        controller.recreate();
        // After recreate the fragment manager must still hold exactly one fragment, not a second
        // copy.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        // The cache was cleared less than an hour ago: a new photo stays.
        assertTrue(photo.createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(photo.exists());

        // Stopping the activity finishes it rather than leaving it in the back stack.
        controller.stop();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void fieldsAreCleanedAndEachChangeIsBackedUp() {
        CallSettingsFragment f = openSettings();
        ShadowBackupManager backup = Shadow.extract(new BackupManager(app()));
        int changes = backup.getDataChangedCount();
        EditTextPreference timeout = (EditTextPreference) find(f, R.string.pref_timeout_mi);
        // Each pair is an input and the stored result: "abc" is not a number and "-5" is negative,
        // so both become "10"; "007" loses its leading zeros and becomes "7". The summary must
        // show the same text.
        for (String[] c : new String[][] {{"abc", "10"}, {"-5", "10"}, {"007", "7"}}) {
            timeout.setText(c[0]);
            assertEquals(c[1], timeout.getText());
            assertEquals(c[1], timeout.getSummary());
        }
        // Only checks that the count grew, not that it grew once per change.
        assertTrue(backup.getDataChangedCount() > changes);

        EditTextPreference prefix = (EditTextPreference) find(f, R.string.pref_advaced_standby_number);
        prefix.setText("+12#");
        assertEquals("+12#", prefix.getText());
        // "12a" is rejected: the stored value falls back to "#31#" and the invalid-value toast
        // appears.
        prefix.setText("12a");
        assertEquals("#31#", prefix.getText());
        assertEquals(f.getString(R.string.invalid_pref_value), toast());
        assertEquals("Dialled before the number to hide your caller ID (default #31#)", prefix.getSummary().toString());
    }

    @Test
    public void requestsPermissionsAndTheRoleAndFallsBackWithout() {
        CallSettingsFragment f = openSettings();
        ListPreference callerId = (ListPreference) find(f, R.string.pref_contacts_only);
        TwoStatePreference contacts = (TwoStatePreference) find(f, R.string.pref_contacts_allow);
        TwoStatePreference confirmScreen = (TwoStatePreference) find(f, R.string.pref_call_service_activated);
        Preference advanced = find(f, R.string.pref_category_advanced);
        // Without the role, the confirm-screen switch went off and the list fell back on opening.
        assertFalse(confirmScreen.isChecked());
        assertEquals("Never hide caller ID", advanced.getSummary());
        assertFalse(contacts.isChecked());

        // Choosing this value updates the advanced summary at once, then the screen asks for
        // READ_CONTACTS under code 2; after the refusal, the value reverts to
        // contacts_no_caller_id.
        callerId.setValue(f.getString(R.string.contacts_saved));
        assertEquals("Hide it, except for starred contacts", advanced.getSummary());
        Intent contactsRequest = answer(f, 2);
        assertEquals("[android.permission.READ_CONTACTS]", java.util.Arrays.toString(
                contactsRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertEquals(f.getString(R.string.contacts_no_caller_id), callerId.getValue());
        // The requests then follow in the order 2, 1, 4; answer() fails if that order changes.
        assertEquals("android.app.role.action.REQUEST_ROLE", answer(f, 1).getAction());
        answer(f, 4);
        // Picking confirmType_all without the role triggers request 1, after which the stored
        // value is "default".
        callerId.setValue(f.getString(R.string.confirmType_all));
        answer(f, 1);
        assertEquals("default", callerId.getValue());
        answer(f, 4);

        TwoStatePreference bluetooth = (TwoStatePreference) find(f, R.string.pref_advanced_bluetooth);
        // The Bluetooth switch asks under code 8; after the refusal it stays off.
        click(f, bluetooth);
        answer(f, 8);
        assertFalse(bluetooth.isChecked());

        // Granted, nothing is asked and nothing falls back.
        allowCalls();
        shadowOf(app()).grantPermissions("android.permission.READ_CONTACTS", "android.permission.BLUETOOTH_CONNECT");
        click(f, contacts);
        click(f, bluetooth);
        callerId.setValue(f.getString(R.string.contacts_any));
        assertNull(activity(f).getNextStartedActivityForResult());
        // The results are delivered directly, with null arrays; the checks that follow show the
        // values stay as set.
        f.onActivityResult(1, Activity.RESULT_OK, null);
        f.onRequestPermissionsResult(2, null, null);
        f.onRequestPermissionsResult(8, null, null);
        assertEquals("any", callerId.getValue());
        assertTrue(contacts.isChecked() && bluetooth.isChecked());
    }

    @Test
    public void expiredTrialTurnsServiceOffAndTheUserRestartsIt() {
        CallSettingsFragment f = openSettings();
        TwoStatePreference service = (TwoStatePreference) find(f, R.string.pref_service_activated);
        Preference expiry = find(f, R.string.pref_purchase_expiry);
        // After reset() the trial has run out, so on opening the service is off, shows the cancel
        // icon and the expiry summary says the trial expired.
        assertFalse(service.isChecked());
        assertEquals(R.drawable.ic_cancel_24dp, shadowOf(service.getIcon()).getCreatedFromResId());
        assertEquals(f.getString(R.string.trial_expired_summary), expiry.getSummary());

        click(f, service);
        assertTrue(service.isChecked());
        assertEquals(R.drawable.ic_check_24dp, shadowOf(service.getIcon()).getCreatedFromResId());
        assertEquals(f.getString(R.string.restarted_trial), toast());
        // The pattern accepts "30m " or "29m" plus seconds, which allows for a clock tick between
        // restart and check; more than 1790 of the 1800 seconds must remain.
        assertTrue(expiry.getSummary().toString().matches("30m |29m \\d+s"));
        assertTrue(CallSettings.getRemainingTrialSeconds(app()) > 1790);

        // A new process starts from the stored expiry; a click on the expired summary restarts it.
        reset();
        f = openSettings();
        expiry = find(f, R.string.pref_purchase_expiry);
        assertTrue(expiry.getSummary().toString().matches("30m |29m \\d+s"));
        assertTrue(((TwoStatePreference) find(f, R.string.pref_service_activated)).isChecked());
    }

    @Test
    public void clickOnTheExpiredSummaryRestartsTheTrial() {
        CallSettingsFragment f = openSettings();
        Preference expiry = find(f, R.string.pref_purchase_expiry);
        // A click on the expiry preference restarts the trial just as the service switch does.
        click(f, expiry);
        assertTrue(expiry.getSummary().toString().matches("30m |29m \\d+s"));
    }

    @Test
    public void trialDialogShowsUntilConfirmed() {
        openSettings();
        AlertDialog trial = dialog();
        assertTrue(trial.isShowing());
        // On the first opening the trial dialog is showing.
        assertEquals("You have a 30-minute free trial.", shadowOf(trial).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK stores "fr" as true.
        assertTrue(CallSettings.getPrefs(app()).getBoolean("fr", false));
        openSettings();
        // Opening again shows no new dialog, so the latest dialog is still the same object.
        assertSame(trial, dialog());
    }

    @Test
    public void expiredDialogButtonsScheduleTheNextReminder() {
        // With setAutoTime set to 1 before opening, the expired-trial dialog appears instead of
        // the trial one.
        CallSettings.setAutoTime(app(), 1);
        CallSettingsFragment f = openSettings();
        AlertDialog expired = dialog();
        assertEquals(f.getString(R.string.trial_expired), shadowOf(expired).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=pt.caldalin.callconfirmation", activity(f).getNextStartedActivity().getDataString());
        // The positive button opens the app's store page and sets "atr" to one day ahead.
        assertEquals(now() + 86400, CallSettings.getPrefs(app()).getLong("atr", 0), 1);

        // Negative sets "atr" to 31557600 s (365.25 days) ahead, neutral to 86400 s (one day);
        // each turn reopens the dialog from the menu first.
        int[][] buttons = {{DialogInterface.BUTTON_NEGATIVE, 31557600}, {DialogInterface.BUTTON_NEUTRAL, 86400}};
        for (int[] b : buttons) {
            activity(f).clickMenuItem(R.id.action_show_unlocked_dialog);
            press(b[0]);
            assertEquals(now() + b[1], CallSettings.getPrefs(app()).getLong("atr", 0), 1);
        }
    }

    @Test
    public void menuItemsDoWhatTheySay() throws Exception {
        CallSettingsFragment f = openSettings();
        ShadowActivity screen = activity(f);
        Menu menu = menu(f);
        // By default, refreshing purchases is hidden and help is shown.
        assertFalse(menu.findItem(R.id.action_refresh_purchases).isVisible());
        assertTrue(menu.findItem(R.id.action_launch_help).isVisible());

        screen.clickMenuItem(R.id.action_show_purchase_dialog);
        // During the trial, the purchase dialog is titled with trial_ends.
        assertEquals(f.getString(R.string.trial_ends), shadowOf(dialog()).getTitle());
        File photo = new File(app().getCacheDir(), "3.png");
        assertTrue(photo.createNewFile());
        screen.clickMenuItem(R.id.action_clear_cache);
        assertFalse(photo.exists());
        screen.clickMenuItem(R.id.action_test_call);
        Intent test = screen.getNextStartedActivity();
        // The test call opens ConfirmActivity with the fixed number 555010123.
        assertEquals(ConfirmActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("555010123", test.getStringExtra("phone_number"));
        screen.clickMenuItem(R.id.action_launch_help);
        assertEquals(Intent.ACTION_VIEW, screen.getNextStartedActivity().getAction());

        // Setting this system setting to "true" hides help; the menu is prepared again so the
        // change is read.
        Settings.System.putString(app().getContentResolver(), "firebase.test.lab", "true");
        assertFalse(menu(f).findItem(R.id.action_launch_help).isVisible());
    }

    @Test
    public void billingAnswersUnpaidAndTheFlowBuysNothing() {
        CallSettingsFragment f = openSettings();
        // Opening the screen builds the billing flow parameters, and premium is stored as false.
        assertNotNull(f.flowParams);
        assertFalse(CallSettings.getPrefs(app()).getBoolean(f.getString(R.string.settings_premium), true));
        Preference upgrade = find(f, R.string.billing_loading);
        assertEquals(f.getString(R.string.action_get_premium), upgrade.getTitle());
        // In this host, clicking upgrade ends in the cancelled toast.
        click(f, upgrade);
        assertEquals(f.getString(R.string.monetiz_cancelled), toast());
        // Response code 6 with no purchases gives the failed toast.
        f.purchaseListener.onPurchasesUpdated(new BillingResult(6), null);
        assertEquals(f.getString(R.string.monetiz_failed), toast());
        // Without premium, the pause switch stays disabled.
        assertFalse(((TwoStatePreference) find(f, R.string.pref_paused)).isEnabled());
    }

    @Test
    public void purchaseUnlocksPremiumAndPause() {
        CallSettingsFragment f = openSettings();
        // A purchase in state 2 rather than PURCHASED leaves premium off.
        Purchase pending = new Purchase("t1", 2, false);
        f.purchaseListener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(pending));
        assertFalse(CallSettings.getPrefs(app()).getBoolean(f.getString(R.string.settings_premium), true));

        Purchase bought = new Purchase("t2", Purchase.PurchaseState.PURCHASED, false);
        f.purchaseListener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(bought));
        assertEquals(f.getString(R.string.monetiz_thank_you), toast());
        // Premium is only written after the queued work runs, so the check follows idle().
        idle();
        assertTrue(CallSettings.getPrefs(app()).getBoolean(f.getString(R.string.settings_premium), false));
        // Once premium is active, the purchase and expiry preferences are removed and the purchase
        // menu item is hidden.
        assertNull(find(f, R.string.pref_key_purchase));
        assertNull(find(f, R.string.pref_purchase_expiry));
        assertEquals(now() + 86400, CallSettings.getPrefs(app()).getLong("atr", 0), 1);
        assertFalse(menu(f).findItem(R.id.action_show_purchase_dialog).isVisible());

        // A freshly opened screen enables pause once premium is stored.
        assertTrue(((TwoStatePreference) find(openSettings(), R.string.pref_paused)).isEnabled());
    }

    @Test
    public void xiaomiPermissionsOnlyWhereTheEditorExists() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The manufacturer alone is not enough: with no resolvable editor, the preference is
        // absent.
        assertNull(find(openSettings(), R.string.ck_manage_miui_permissions));

        Intent editor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        editor.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.miui.securitycenter";
        info.activityInfo.name = "com.miui.permcenter.permissions.PermissionsEditorActivity";
        // Registering this resolve info makes the editor intent resolvable, so the preference
        // appears.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(editor, info);
        CallSettingsFragment f = openSettings();
        click(f, find(f, R.string.ck_manage_miui_permissions));
        assertEquals(f.getString(R.string.permission_view_miui), shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent started = activity(f).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", started.getAction());
        // The started editor intent carries the app's package under extra_pkgname.
        assertEquals("pt.caldalin.callconfirmation", started.getStringExtra("extra_pkgname"));
    }
}
