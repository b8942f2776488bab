// Stand-in for the bottom sheet's settle runnable state: its behavior, target state and posted flag.
package sheet;

public class SettleTracker {
    /** The sheet's behavior; ActionRunnable casts it to BottomSheetBehavior. */
    public Object behavior;
    public boolean settlingPosted;
    public int targetState;

    /** Records the state to settle to and that another settle step is pending. */
    public void continueSettlingToState(int state) {
        targetState = state;
        settlingPosted = true;
    }
}
