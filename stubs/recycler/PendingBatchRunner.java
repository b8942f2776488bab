// Stand-in for the item animator's batch runnable: ends one batch of moves (0), changes (1) or additions (2).
package recycler;

import java.util.ArrayList;

public class PendingBatchRunner implements Runnable {
    public final QueuedItemAnimator itemAnimator;
    public final ArrayList<?> batch;
    public final int kind;

    public PendingBatchRunner(QueuedItemAnimator itemAnimator, ArrayList<?> batch, int kind) {
        this.itemAnimator = itemAnimator;
        this.batch = batch;
        this.kind = kind;
    }

    /** Removes this very batch (by identity) from the list of its kind. */
    @Override
    public void run() {
        switch (kind) {
            case 0:
                itemAnimator.movesList.removeIf(b -> b == batch);
                break;
            case 1:
                itemAnimator.changesList.removeIf(b -> b == batch);
                break;
            case 2:
                itemAnimator.additionsList.removeIf(b -> b == batch);
                break;
            default:
                break;
        }
    }
}
