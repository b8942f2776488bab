package layout.constraint;

import solver.AnchorTypes;
import solver.LinearSystem;

/**
 * A laid-out element and its four side anchors.
 */
public class ConstraintWidget {
    public final ConstraintAnchor left = new ConstraintAnchor(this, AnchorTypes.LEFT);
    public final ConstraintAnchor top = new ConstraintAnchor(this, AnchorTypes.TOP);
    public final ConstraintAnchor right = new ConstraintAnchor(this, AnchorTypes.RIGHT);
    public final ConstraintAnchor bottom = new ConstraintAnchor(this, AnchorTypes.BOTTOM);
    // Indexed by Barrier.barrierSide: 0 right, 1 left, 2 bottom, 3 top.
    public ConstraintAnchor[] anchors = {right, left, bottom, top};
    // Horizontal then vertical; 3 means the size matches the constraints.
    public int[] dimensionBehaviors = new int[2];
    // 8 means gone.
    public int visibility;
    public boolean hasBaseline;
    public String debugName;
    public ConstraintWidget parent;

    /** A plain widget resolves nothing itself, so it is never resolved; subclasses may override. */
    public boolean isResolved() {
        return false;
    }

    /** Adds this widget's constraints to system; a plain widget has none of its own. */
    public void resolve(LinearSystem system) {
    }
}
