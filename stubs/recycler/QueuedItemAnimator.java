// Stand-in for the default recycler item animator: its pending items, running batches and removals.
package recycler;

import java.util.ArrayList;

/**
 * Only the lists: unlike the recycler's animator, nothing here runs any animation.
 */
public class QueuedItemAnimator extends ItemAnimatorBase {
    public ArrayList<ItemHolder> pendingRemovals = new ArrayList<>();
    public ArrayList<MoveEntry> pendingMoves = new ArrayList<>();
    public ArrayList<ChangeEntry> pendingChanges = new ArrayList<>();
    public ArrayList<ItemHolder> pendingAdditions = new ArrayList<>();
    public ArrayList<ArrayList<MoveEntry>> movesList = new ArrayList<>();
    public ArrayList<ArrayList<ChangeEntry>> changesList = new ArrayList<>();
    public ArrayList<ArrayList<ItemHolder>> additionsList = new ArrayList<>();
    public ArrayList<ItemHolder> removeAnimations = new ArrayList<>();
}
