// Stand-in for the list auto-scroll helper: the state that ActionRunnable kind 1 reads and writes.
package autoscroll;

import android.view.View;
import android.widget.ListView;

public class AutoScroller {
    public boolean animating;
    public ScrollRamp scroller = new ScrollRamp();
    public boolean needsReset;
    public boolean needsCancel;
    public View target;
    public ListView list;

    public boolean shouldAnimate() {
        return animating;
    }
}
