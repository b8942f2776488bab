// Stand-in for the item animator's removal listener: cleans up when a fade-out ends.
package recycler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class FadeOutListener extends AnimatorListenerAdapter {
    public final QueuedItemAnimator itemAnimator;
    public final ItemHolder holder;
    public final ViewPropertyAnimator animation;
    public final View view;

    public FadeOutListener(QueuedItemAnimator itemAnimator, ItemHolder holder,
            ViewPropertyAnimator animation, View view) {
        this.itemAnimator = itemAnimator;
        this.holder = holder;
        this.animation = animation;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        view.setAlpha(1.0f);
        animation.setListener(null);
        itemAnimator.removeAnimations.remove(holder);
    }
}
