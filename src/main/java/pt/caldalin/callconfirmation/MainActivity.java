/*
 * Hosts the settings screen and does housekeeping on launch. It adds the settings fragment once,
 * prepares the proximity controller and clears the call cache when its "cct" timestamp is more
 * than an hour old. The activity finishes whenever it stops.
 */
package pt.caldalin.callconfirmation;

import app.callconfirm.CallSettings;
import app.callconfirm.CallSettingsFragment;
import app.callconfirm.ProximityController;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class MainActivity extends Activity {
    public MainActivity() {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        int prefFragmentId = R.id.pref_fragment_id;
        // When the activity is recreated, the fragment manager already holds the fragment, so it
        // is not added twice.
        if (this.getFragmentManager().findFragmentById(prefFragmentId) == null) {
            this.getFragmentManager().beginTransaction().add(prefFragmentId, new CallSettingsFragment()).commit();
        }

        ProximityController.initialize(this.getApplicationContext());
        Context context = this.getApplicationContext();
        long currentTime = System.currentTimeMillis() / 1000;
        long savedTime = CallSettings.getPrefs(context).getLong("cct", 0);
        // Age of "cct" in seconds; a missing value reads as 0, so the cache is cleared. An age of
        // 3601 clears it and 3600 does not.
        if ((int) (currentTime - savedTime) > 3600) {
            CallSettings.clearCallCache(context);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.finish();
    }
}
