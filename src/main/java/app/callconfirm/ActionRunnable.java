/*
 * Runs one of many small deferred actions from a single Runnable. The constructor stores a target
 * object and a kind, and run casts the target to the type that kind expects and performs one step.
 * Some cases repost the same instance, such as the 50 ms confirmation countdown and the per-frame
 * auto-scroll, so one object keeps firing until its stop condition is met. The target must match
 * the type the kind expects, or the cast throws ClassCastException.
 */
package app.callconfirm;

import recycler.ChangeEntry;
import recycler.FadeOutListener;
import recycler.FastScrollbar;
import recycler.ItemAnimatorBase;
import recycler.ItemHolder;
import recycler.MoveEntry;
import recycler.PendingBatchRunner;
import recycler.QueuedItemAnimator;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.D_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import widget.DropDownList;

import java.util.ArrayList;
import java.util.Iterator;

import pt.caldalin.callconfirmation.ConfirmActivity;

public final class ActionRunnable implements Runnable {
    public final Object target;
    /**
     * Selects the branch taken by run; because it is final, an instance reposted from inside run
     * repeats the same action.
     */
    public final int kind;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind at 17 and makes pendingResult the target.
     */
    public ActionRunnable(apiclient.ApiManager googleApiClient, tasks.TaskResult pendingResult) {
        this.kind = 17;
        this.target = pendingResult;
    }

    @Override
    public final void run() {
        switch(kind) {
            // This is a countdown tick every 50 ms. With timeoutSeconds 5, it takes 100 ticks for
            // elapsedMillis to reach 5000, and then the activity finishes.
            case 0:
                ConfirmActivity activity = (ConfirmActivity) target;
                activity.elapsedMillis += 50;
                activity.progressBar.setProgress(activity.elapsedMillis);

                // The check comes after the increment, so the last tick shows full progress before
                // finishing: at 4950 ms the tick raises elapsedMillis to 5000 and sets the bar to
                // 5000, then 5000 < 5000 fails, so no repost happens.
                if (activity.elapsedMillis < activity.timeoutSeconds * 1000) {
                    activity.uiHandler.postDelayed(this, 50);
                } else {
                    activity.finish();
                }
                break;
            case 1:
                autoscroll.AutoScroller scrollHelper = (autoscroll.AutoScroller) target;
                // Once animating is cleared, this does nothing and does not repost itself, which
                // ends the frame loop.
                if (!scrollHelper.animating) {
                    break;
                }

                autoscroll.ScrollRamp scroller = scrollHelper.scroller;
                // A pending reset restarts the ramp at the current time: stopTime -1 means no stop
                // has been requested, and deltaTime starts at startTime so the first frame
                // measures elapsed time from the restart.
                if (scrollHelper.needsReset) {
                    scrollHelper.needsReset = false;
                    long startTime = scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                    scroller.stopTime = -1L;
                    scroller.deltaTime = startTime;
                    scroller.stopValue = 0.5F;
                }
                // Scrolling continues unless a stop was recorded and its ramp-down time has also
                // passed, or shouldAnimate returns false; either exit falls through to clearing
                // animating.
                if (!(((scroller.stopTime > 0) && (AnimationUtils.currentAnimationTimeMillis() >
                        scroller.stopTime + scroller.rampDownDuration)) || !scrollHelper.shouldAnimate())) {
                    if (scrollHelper.needsCancel) {
                        scrollHelper.needsCancel = false;
                        View v = scrollHelper.target;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // ACTION_CANCEL makes the target abandon the touch gesture in progress
                        // before scrolling starts.
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL,
                                0.0F, 0.0F, 0);
                        v.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    // A deltaTime of 0 means the start time was never recorded, so no elapsed
                    // interval can be measured.
                    if (scroller.deltaTime == 0) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    float value = scroller.valueAt(currentAnimationTimeMillis);
                    // Storing the current time in deltaTime right after taking the difference
                    // makes each frame scroll only for its own interval since the previous frame.
                    long elapsed = currentAnimationTimeMillis - scroller.deltaTime;
                    scroller.deltaTime = currentAnimationTimeMillis;
                    // With v = value, speedFactor is 4v - 4v², which is 0 at v = 0 and v = 1 and
                    // peaks at 1 for v = 0.5; with v = 0.5, a 16 ms frame and targetVelocity 0.5,
                    // the list scrolls by (int)(16 * 1 * 0.5) = 8.
                    float speedFactor = value * 4.0f + -4.0f * value * value;
                    // The cast truncates toward zero, so any fractional part of a frame's distance
                    // is dropped rather than carried over.
                    scrollHelper.list.scrollListBy((int) (((float) elapsed) * speedFactor * scroller.targetVelocity));
                    // Reposting this instance for the next animation frame is what keeps the loop
                    // going.
                    scrollHelper.target.postOnAnimation(this);
                    break;
                }
                scrollHelper.animating = false;
                break;
            case 2:
                drag.DragHelper dragHelper = (drag.DragHelper) target;
                dragHelper.setDragState(0);
                break;
            case 3:
                sheet.SettleTracker tracker = (sheet.SettleTracker) target;
                tracker.settlingPosted = false;
                // Settling continues only while the behavior's DragHelper exists and
                // continueSettling reports more to do.
                drag.DragHelper helper = ((BottomSheetBehavior) tracker.behavior).M;
                boolean settling = true;
                if (helper == null || !helper.continueSettling()) {
                    settling = false;
                }
                // While settling goes on, the tracker continues toward the same targetState; once
                // it has stopped, the behavior is only called when its L field equals 2.
                if (settling) {
                    tracker.continueSettlingToState(tracker.targetState);
                } else if (((BottomSheetBehavior) tracker.behavior).L == 2) {
                    ((BottomSheetBehavior) tracker.behavior).C(tracker.targetState);
                }
                break;
            case 4:
                FastScrollbar scrollbar = (FastScrollbar) target;
                int state = scrollbar.animationState;
                ValueAnimator valueAnimator = scrollbar.showHideAnimator;
                // Only states 1 and 2 lead to the fade: state 1 first cancels the running
                // animator, state 2 reuses it as it is, and any other state leaves the scrollbar
                // untouched.
                if (state != 1) {
                    if (state != 2) {
                        break;
                    }
                } else {
                    valueAnimator.cancel();
                }
                scrollbar.animationState = 3;
                // The fade starts from the current animated value, so an animation cut off midway
                // continues from where it stopped, then runs down to 0 over 500 ms.
                valueAnimator.setFloatValues((float) valueAnimator.getAnimatedValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                break;
            case 5:
                RecyclerView recyclerView = (RecyclerView) target;
                // The item animator must be a QueuedItemAnimator or the cast fails; with none set,
                // only the final flag reset runs.
                ItemAnimatorBase itemAnimator = recyclerView.H_3;
                if (itemAnimator != null) {
                    QueuedItemAnimator queuedAnimator = (QueuedItemAnimator) itemAnimator;
                    ArrayList removals = queuedAnimator.pendingRemovals;
                    boolean noRemovals = removals.isEmpty();
                    ArrayList moves = queuedAnimator.pendingMoves;
                    boolean noMoves = moves.isEmpty();
                    ArrayList changes = queuedAnimator.pendingChanges;
                    boolean noChanges = changes.isEmpty();
                    ArrayList additions = queuedAnimator.pendingAdditions;
                    boolean noAdditions = additions.isEmpty();
                    // Nothing is started when all four pending lists are empty.
                    if (!noRemovals || !noMoves || !noAdditions || !noChanges) {
                        // Removals start at once: each holder is tracked in removeAnimations and
                        // its view fades to alpha 0 over removeDuration, with FadeOutListener
                        // given the holder, animator and view.
                        Iterator it = removals.iterator();
                        while (it.hasNext()) {
                            ItemHolder holder = (ItemHolder) it.next();
                            View view = holder.itemView;
                            ViewPropertyAnimator animate = view.animate();
                            queuedAnimator.removeAnimations.add(holder);
                            animate.setDuration(queuedAnimator.removeDuration).alpha(0.0f).setListener(new FadeOutListener(queuedAnimator, holder, animate, view)).start();
                        }
                        removals.clear();
                        if (!noMoves) {
                            // The pending list is copied into a fresh batch before clearing, so
                            // the runner keeps its own entries while new moves can queue up; the
                            // batch is also recorded in movesList.
                            ArrayList moveBatch = new ArrayList();
                            moveBatch.addAll(moves);
                            queuedAnimator.movesList.add(moveBatch);
                            moves.clear();
                            PendingBatchRunner moveRunner = new PendingBatchRunner(queuedAnimator, moveBatch, 0);
                            // Moves wait removeDuration when removals are running so they start
                            // after the fades; the delayed runner is posted on the first entry's
                            // view, which exists because the batch is non-empty here.
                            if (!noRemovals) {
                                View view2 = ((MoveEntry) moveBatch.get(0)).holder.itemView;
                                view2.postOnAnimationDelayed(moveRunner, queuedAnimator.removeDuration);
                            } else {
                                moveRunner.run();
                            }
                        }
                        if (!noChanges) {
                            // Changes follow the same copy-and-delay pattern as moves, recorded in
                            // changesList and run with mode 1 instead of 0.
                            ArrayList changeBatch = new ArrayList();
                            changeBatch.addAll(changes);
                            queuedAnimator.changesList.add(changeBatch);
                            changes.clear();
                            PendingBatchRunner changeRunner = new PendingBatchRunner(queuedAnimator, changeBatch, 1);
                            if (!noRemovals) {
                                View view3 = ((ChangeEntry) changeBatch.get(0)).holder.itemView;
                                view3.postOnAnimationDelayed(changeRunner, queuedAnimator.removeDuration);
                            } else {
                                changeRunner.run();
                            }
                        }
                        if (!noAdditions) {
                            ArrayList additionBatch = new ArrayList();
                            additionBatch.addAll(additions);
                            queuedAnimator.additionsList.add(additionBatch);
                            additions.clear();
                            PendingBatchRunner addRunner = new PendingBatchRunner(queuedAnimator, additionBatch, 2);
                            // Additions run at once only when nothing else is animating; otherwise
                            // they wait for the longer of moves and changes plus any removals,
                            // e.g. removeDuration 120, moveDuration 250 and no changes give
                            // max(250, 0) + 120 = 370 ms.
                            if (noRemovals && noMoves && noChanges) {
                                addRunner.run();
                            } else {
                                long max = Math.max(noMoves ? 0 : queuedAnimator.moveDuration, noChanges ? 0 : queuedAnimator.changeDuration) + (noRemovals ? 0 : queuedAnimator.removeDuration);
                                View view4 = ((ItemHolder) additionBatch.get(0)).itemView;
                                view4.postOnAnimationDelayed(addRunner, max);
                            }
                        }
                    }
                }
                // This runs even when no item animator is set or nothing was pending.
                recyclerView.i0 = false;
                break;
            case 6:
                ((StaggeredGridLayoutManager) target).A0();
                break;
            case 7:
                try {
                    // Only the IllegalStateException and NullPointerException whose messages match
                    // exactly below are swallowed; any other exception propagates.
                    ComponentActivity.access$001((ComponentActivity) target);
                } catch (IllegalStateException e) { // Can not perform this action after onSaveInstanceState
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                } catch (NullPointerException e2) { // Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference
                    if (!TextUtils.equals(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e2;
                    }
                }
                break;
            case 8:
                androidx.fragment.app.d_2 transitionEnd = (androidx.fragment.app.d_2) target;
                transitionEnd.a.endViewTransition(transitionEnd.b);
                transitionEnd.c.d();
                break;
            case 9:
                androidx.fragment.app.l_2 dismissTarget = (androidx.fragment.app.l_2) target;
                dismissTarget.S.onDismiss(dismissTarget.a0);
                break;
            case 10:
                ((D_2) target).w(true);
                break;
            case 11:
                View endIconView = ((TextInputLayout) target).c.g;
                endIconView.performClick();
                // After the simulated click, jumpDrawablesToCurrentState ends drawable state
                // transitions immediately instead of animating the press.
                endIconView.jumpDrawablesToCurrentState();
                break;
            case 12:
                DropDownList dropDownList = (DropDownList) target;
                // Clearing hoverResolver and then calling drawableStateChanged makes the list
                // recompute its drawable state after the reset.
                dropDownList.hoverResolver = null;
                dropDownList.drawableStateChanged();
                break;
            case 13:
                ActionMenuView actionMenuView = ((Toolbar) target).a;
                // The overflow is shown only when both the menu view and its presenter exist;
                // otherwise nothing happens.
                if (actionMenuView != null) {
                    widget.OverflowPresenter presenter = actionMenuView.t;
                    if (presenter != null) {
                        presenter.showOverflow();
                    }
                }
                break;
            case 14:
                // Any Exception from the wrapped runnable is logged under the tag "Executor" and
                // not rethrown, so it does not reach the thread running this action; Errors still
                // propagate.
                try {
                    ((Runnable) target).run();
                } catch (Exception e3) {
                    support.LogHelper.report("Executor", "Background execution failure.", e3);
                }
                break;
            case 15:
                ((apiclient.ClientConnection) target).resume();
                break;
            case 16:
                api.ApiClient client = ((apiclient.ClientConnection) ((signin.SignOutEvent) target).connection).client;
                // The disconnect reason names the client's runtime class, e.g. "a.b.Client
                // disconnecting because it was signed out."
                client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                break;
            default:
                // Any kind without a case ends here with a NullPointerException.
                throw null;
        }
    }
}
