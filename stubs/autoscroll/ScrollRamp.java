// Stand-in for the auto-scroll speed ramp: start/stop times and a value from 0 to 1.
package autoscroll;

public class ScrollRamp {
    public long startTime;
    public long stopTime = -1L;
    public long deltaTime;
    public float stopValue;
    public int rampDownDuration;
    public float targetVelocity;

    /**
     * 0 before startTime; stopValue while no stop has passed; after stopTime it falls linearly
     * from stopValue to 0 over rampDownDuration.
     */
    public float valueAt(long time) {
        float value = Math.max(0.0f, Math.min(1.0f, stopValue));
        if (time < startTime) {
            return 0.0f;
        }
        if (stopTime < 0 || time < stopTime) {
            return value;
        }
        if (rampDownDuration <= 0) {
            return 0.0f;
        }
        float left = 1.0f - (time - stopTime) / (float) rampDownDuration;
        return value * Math.max(0.0f, left);
    }
}
