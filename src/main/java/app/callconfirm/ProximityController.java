/*
 * Process-wide proximity sensor state, used to disable the confirm button while something is near.
 * initialize looks up the default proximity sensor and its maximum range and resets the last
 * reading. onSensorChanged then compares each proximity distance with the last one; on a change it
 * enables or disables okButton of the activity held in confirmHolder. The same singleton also
 * carries the purchase last reported by the billing callbacks.
 */
package app.callconfirm;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import callbacks.ConfirmActivityHolder;
import com.android.billingclient.api.Purchase;
import pt.caldalin.callconfirmation.ConfirmActivity;

public final class ProximityController implements SensorEventListener {

    public static ProximityController instance=null;
    public ConfirmActivityHolder confirmHolder;
    /**
     * The purchase that billing last reported; pause is usable in settings only while it is known.
     */
    public Purchase purchase;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * -1 means no reading yet, so a first reading other than -1 counts as a change.
     */
    public float lastDistance = -1;
    public float maxRange = 0;

    public ProximityController() {
        confirmHolder=null;
        sensorManager = null;
        proximitySensor = null;
    }

    public static synchronized ProximityController getInstance() {
        if (instance == null)
            instance = new ProximityController();
        return instance;
    }

    public static synchronized void initialize(Context context) {
        ProximityController c = getInstance();

        c.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (c.sensorManager != null) {
            c.proximitySensor = c.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (c.proximitySensor != null)
                c.maxRange = c.proximitySensor.getMaximumRange();
        }
        c.lastDistance = -1;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType()==Sensor.TYPE_PROXIMITY) {
            float distance=event.values[0];
            if (Float.compare(distance,lastDistance)!=0) {
                lastDistance=distance;
                // Near means 0 <= distance < maxRange. With maxRange 5, a reading of 0 disables
                // okButton and a reading of 5 enables it again; if no sensor was found, maxRange
                // stays 0 and nothing counts as near.
                if (confirmHolder!=null) {
                    // Disable the confirm button while something is close to the sensor
                    boolean isNear=(distance>=0 && distance<maxRange);
                    ConfirmActivity activity = (ConfirmActivity)confirmHolder.target;
                    if (activity.okButton!=null)
                        activity.okButton.setEnabled(!isNear);
                }
            }
        }
    }
}
