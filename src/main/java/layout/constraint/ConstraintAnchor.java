/*
 * Represents one typed attachment point of a widget and its optional link to a target anchor.
 * connectInternal sets the target after a null check and, unless forced, the canConnect type
 * rules, and records this anchor in the target's dependents set. reset undoes the link and drops
 * the anchor from that set. getMargin picks the normal or gone margin from the owners' visibility.
 * getAnchor maps type indexes 1 to 4 to the owner's left, top, right or bottom anchor, and
 * hasResolvedDependents uses it to ask whether any dependent's mapped anchor is linked.
 */
package layout.constraint;

import solver.AnchorTypes;
import solver.SolverVariable;
import util.Text;

import java.util.HashSet;

public final class ConstraintAnchor {
    /**
     * Null when unconnected; isConnected tests only this field.
     */
    public ConstraintAnchor target;
    public SolverVariable solverVariable;
    /**
     * Anchors whose target is this one. The set is created on the first connect, so null means
     * nothing has ever connected here.
     */
    public HashSet dependents;
    public int margin;
    /**
     * -1 disables the gone margin in getMargin; the constructor and reset both restore -1.
     */
    public int goneMargin;
    public final ConstraintWidget owner;
    public final int type;

    public ConstraintAnchor(ConstraintWidget owner, int type) {
        super();
        this.dependents = null;
        this.margin = 0;
        this.goneMargin = -1;
        this.target = null;
        this.solverVariable = null;
        this.owner = owner;
        this.type = type;
    }

    /**
     * Connects without force and with the gone margin disabled, discarding whether the type check
     * passed.
     */
    public final void connect(ConstraintAnchor target, int margin) {
        this.connectInternal(target, margin, -1, false);
    }

    /**
     * Returns true for a null target, which clears the link, and for an accepted connection; false
     * leaves this anchor unchanged. Negative margins are stored as 0, so -5 becomes 0. Adding to
     * the HashSet again has no effect, so repeated connects to the same target keep one entry.
     */
    public final boolean connectInternal(ConstraintAnchor target, int margin, int goneMargin, boolean force) {
        boolean connected = true;
        if (target == null) {
            this.reset();
        } else if (force || this.canConnect(target)) {
            this.target = target;
            if (this.target.dependents == null) {
                this.target.dependents = new HashSet();
            }
            this.target.dependents.add(this);
            this.margin = margin > 0 ? margin : 0;
            this.goneMargin = goneMargin;
        } else {
            connected = false;
        }
        return connected;
    }

    /**
     * Example: margin 10 and goneMargin 3 give 0 when the owner's visibility is 8, 3 when only the
     * target's owner has visibility 8, and 10 otherwise. With goneMargin -1 the target's
     * visibility is ignored.
     */
    public final int getMargin() {
        if (this.owner.visibility == 8) {
            return 0;
        }
        if (this.goneMargin > -1) {
            ConstraintAnchor target = this.target;
            if (target != null && target.owner.visibility == 8) {
                return this.goneMargin;
            }
        }
        return this.margin;
    }

    public final ConstraintAnchor getAnchor() {
        // Paired anchor of the owner for this anchor type, null for types without one
        switch (AnchorTypes.index(this.type)) {
            case 1:
                return this.owner.left;
            case 2:
                return this.owner.top;
            case 3:
                return this.owner.right;
            case 4:
                return this.owner.bottom;
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
                return null;
            default:
                throw new AssertionError(Text.typeName(this.type));
        }
    }

    public final boolean hasResolvedDependents() {
        if (this.dependents == null) {
            return false;
        }

        // Stops at the first dependent whose getAnchor result has a target; a null or empty set
        // gives false.
        for (ConstraintAnchor dependent : (HashSet<ConstraintAnchor>) this.dependents) {
            if (dependent.getAnchor().isConnected()) {
                return true;
            }
        }

        return false;
    }

    public final boolean isConnected() {
        return this.target != null;
    }

    /**
     * Equal types may connect, except BASELINE, which needs a baseline on both owners. For different
     * types, the rules below switch on the index of this anchor's type but test the other anchor's
     * raw type.
     */
    public final boolean canConnect(ConstraintAnchor other) {
        if (other == null) {
            return false;
        }

        final ConstraintWidget otherOwner = other.owner;
        final int otherType = other.type;
        final int localType = this.type;
        final ConstraintWidget thisOwner = this.owner;

        // Equal types of any kind pass here, including those whose index rejects every mixed
        // connection below.
        if (otherType == localType) {
            if (localType == AnchorTypes.BASELINE && (!otherOwner.hasBaseline || !thisOwner.hasBaseline)) {
                return false;
            }
        } else {
            switch (AnchorTypes.index(localType)) {
                case 1:
                case 3: {
                    boolean sideType;
                    if (otherType != AnchorTypes.LEFT && otherType != AnchorTypes.RIGHT) {
                        sideType = false;
                    } else {
                        sideType = true;
                    }
                    // A Guideline target also accepts CENTER_X. Any other owner accepts only LEFT or
                    // RIGHT.
                    if (otherOwner instanceof Guideline) {
                        if (!sideType && otherType != AnchorTypes.CENTER_X) {
                            return false;
                        }
                    } else {
                        return sideType;
                    }
                    break;
                }
                case 2:
                case 4: {
                    boolean sideType;
                    if (otherType != AnchorTypes.TOP && otherType != AnchorTypes.BOTTOM) {
                        sideType = false;
                    } else {
                        sideType = true;
                    }
                    // A Guideline target also accepts CENTER_Y. Any other owner accepts only TOP or
                    // BOTTOM.
                    if (otherOwner instanceof Guideline) {
                        if (!sideType && otherType != AnchorTypes.CENTER_Y) {
                            return false;
                        }
                    } else {
                        return sideType;
                    }
                    break;
                }
                // These indexes accept only an anchor of the very same type, which the check above
                // handles.
                case 0:
                case 5:
                case 7:
                case 8: {
                    return false;
                }
                case 6: {
                    // Rejects BASELINE, CENTER_X and CENTER_Y and accepts any other type.
                    if (otherType == AnchorTypes.BASELINE || otherType == AnchorTypes.CENTER_X || otherType == AnchorTypes.CENTER_Y) {
                        return false;
                    }
                    break;
                }
                // Reached only for a type whose index falls outside 0 to 8.
                default: {
                    throw new AssertionError(Text.typeName(localType));
                }
            }
        }

        return true;
    }

    /**
     * Also works when unconnected, where only the fields are cleared.
     */
    public final void reset() {
        ConstraintAnchor anchor = this.target;
        if (anchor != null) {
            HashSet set = anchor.dependents;
            if (set != null) {
                set.remove(this);
            }
        }
        this.target = null;
        this.margin = 0;
        this.goneMargin = -1;
    }

    /**
     * A fresh variable is made only the first time; later calls reset the existing object, so
     * anything holding it keeps the same instance.
     */
    public final void createSolverVariable() {
        SolverVariable variable = this.solverVariable;
        if (variable == null) {
            this.solverVariable = new SolverVariable(1);
        } else {
            variable.reset();
        }
    }

    /**
     * Formats as the owner's debug name, a colon and the type's name.
     */
    @Override
    public final String toString() {
        return owner.debugName + ":" + Text.typeName(this.type);
    }
}
