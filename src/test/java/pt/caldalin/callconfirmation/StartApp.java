/*
 * Runs the app from settings through one call under Robolectric and prints what a user would see,
 * without asserting anything. It opens settings and dismisses a showing first dialog. It turns on
 * the confirm-screen switch, granting each permission or role requested, and restarts the trial if
 * it has run out. It then prints the preference tree and saves a screenshot, and places a call to
 * the number from the "number" system property. If that starts ConfirmActivity, it prints the
 * screen's state, saves a second screenshot and presses OK.
 */
package pt.caldalin.callconfirmation;

import static org.robolectric.Shadows.shadowOf;
import static pt.caldalin.callconfirmation.AppHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.callconfirm.CallSettings;
import app.callconfirm.CallSettingsFragment;

/**
 * The app's start, with Robolectric as its host (see README): mvn -q test -Dtest=StartApp -Dnumber=...
 * Not a test: the README's test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Defaults to 555010123 when -Dnumber is not given.
        String number = System.getProperty("number", "555010123");
        // The device offers the call-redirection role, as Android 10 and later do.
        shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
        System.out.println("== Settings (MainActivity)");
        CallSettingsFragment settings = openSettings();
        AlertDialog trial = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog may be missing or already dismissed, so it is only confirmed when it is
        // showing.
        if (trial != null && trial.isShowing()) {
            System.out.println("Dialog: " + shadowOf(trial).getTitle() + ": " + shadowOf(trial).getMessage() + " [OK]");
            trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        TwoStatePreference confirmScreen = (TwoStatePreference) find(settings, R.string.pref_call_service_activated);
        // The app rechecks after each answer, so it may need a second turn once all is granted.
        for (int turn = 0; turn < 2 && !confirmScreen.isChecked(); turn++) {
            System.out.println("The user turns on '" + confirmScreen.getTitle() + "' and grants what the app asks:");
            click(settings, confirmScreen);
            ShadowActivity screen = shadowOf(settings.getActivity());
            // Drains every queued request; one carrying permission names is a permission request
            // and has those permissions granted, and any other is treated as the role request and
            // the role is marked held.
            for (ShadowActivity.IntentForResult request; (request = screen.getNextStartedActivityForResult()) != null; ) {
                String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                if (permissions != null) {
                    shadowOf(app()).grantPermissions(permissions);
                } else {
                    shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
                }
                System.out.println("    " + (permissions != null ? String.join(", ", permissions) : request.intent.getAction()));
                // RESULT_OK makes the app take the granted path when it rechecks.
                screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
            }
        }
        // A remaining time of zero or less means the trial is over, so it is restarted before the
        // screen is printed.
        if (CallSettings.getRemainingTrialSeconds(app()) <= 0) {
            System.out.println("The trial is over: the user turns the service on again.");
            startTrial();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Reopening the screen makes the printed tree and screenshot show the final state.
        settings = openSettings();
        print(settings.getPreferenceScreen(), "");
        screenshot(settings.getActivity(), "settings.png");

        System.out.println("== Telecom places a call to " + number);
        System.out.println("The app chose: " + placeCall(number));
        Intent started = shadowOf(app()).getNextStartedActivity();
        // Skips started intents that have no component or target another class, until
        // ConfirmActivity turns up or none remain.
        while (started != null && (started.getComponent() == null
                || !started.getComponent().getClassName().equals(ConfirmActivity.class.getName()))) {
            started = shadowOf(app()).getNextStartedActivity();
        }
        if (started == null) {
            // If ConfirmActivity was never started, there is no screen to show, and the run ends
            // after printing the app's choice.
            return;
        }
        System.out.println("== Confirm screen (ConfirmActivity)");
        ConfirmActivity screen = openConfirm(started);
        System.out.println("Number: " + ((TextView) screen.findViewById(R.id.cspNumberText)).getText());
        System.out.println("Contact: " + (screen.callerNameView == null ? "(no contacts permission)" : screen.callerNameView.getText()));
        System.out.println("Hide caller ID: " + (screen.confirmSwitch.isChecked() ? "on" : "off")
                + (screen.confirmSwitch.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // The countdown is reported only while its progress bar is visible.
        System.out.println("Countdown: " + (screen.progressBar.getVisibility() == View.VISIBLE ? screen.timeoutSeconds + " s" : "off"));
        screenshot(screen, "confirm.png");
        screen.okButton.performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        // Prints the action and data of whatever OK started, or "nothing".
        System.out.println("OK starts: " + (call == null ? "nothing" : call.getAction() + " " + call.getDataString()));
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // The value shown depends on the type: checked state for switches, text for text
            // fields, the entry label for lists, and none otherwise.
            Object value = p instanceof TwoStatePreference ? (Object) ((TwoStatePreference) p).isChecked()
                    : p instanceof EditTextPreference ? ((EditTextPreference) p).getText()
                    : p instanceof ListPreference ? ((ListPreference) p).getEntry() : null;
            System.out.println(indent + p.getTitle() + (value == null ? "" : " = " + value)
                    + (p.getSummary() == null ? "" : " (" + p.getSummary() + ")"));
            if (p instanceof PreferenceGroup) {
                // Nested groups are printed recursively, indented four more spaces per level.
                print((PreferenceGroup) p, indent + "    ");
            }
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; mkdirs creates target/screens
        // if needed.
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
