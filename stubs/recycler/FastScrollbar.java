// Stand-in for the recycler fast scrollbar: its animation state and show/hide animator.
package recycler;

import android.animation.ValueAnimator;

public class FastScrollbar {
    public int animationState;
    public ValueAnimator showHideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
}
