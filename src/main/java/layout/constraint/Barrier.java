/*
 * Builds solver constraints that place a barrier line on one side of a set of widgets. resolve
 * first gives each of the barrier's four anchors a solver variable. For a side index from 0 to 3,
 * it then ties the chosen anchor to the same-side anchor of every included widget with an
 * inequality plus a weaker equality. Last, it makes the barrier's two anchors on that axis equal
 * and relates the chosen edge to the parent's edges. A widget is included only when it is resolved
 * or when dangling anchors are allowed; any other side index leaves just the variables created.
 */
package layout.constraint;

import solver.ArrayRow;
import solver.LinearSystem;
import solver.SolverVariable;
import util.Text;

public final class Barrier extends HelperWidget {
    /**
     * When true, widgets that are not yet resolved are still constrained by the barrier.
     */
    public boolean allowsDanglingAnchors;
    /**
     * Index into anchors after resolve remaps it: 0 right, 1 left, 2 bottom, 3 top.
     */
    public int barrierSide;
    /**
     * Offset between the barrier and each widget edge, used in both the inequality and the
     * equality.
     */
    public int margin;

    public Barrier() {
        super();
    }

    @Override
    public final void resolve(LinearSystem system) {
        // Fixes the index order that barrierSide selects from, whatever the array held before.
        this.anchors[0] = this.right;
        this.anchors[2] = this.bottom;
        this.anchors[1] = this.left;
        this.anchors[3] = this.top;
        int i = 0;
        while (true) {
            ConstraintAnchor[] array = this.anchors;
            if (i >= array.length) {
                break;
            }
            ConstraintAnchor anchor = array[i];
            anchor.solverVariable = system.createObjectVariable(anchor);
            ++i;
        }
        // Any other value skips every constraint, so only the anchor variables exist afterwards.
        if (barrierSide >= 0 && barrierSide < 4) {
            ConstraintAnchor anchor2 = this.anchors[this.barrierSide];
            int j = 0;

            // Set when a referenced widget has a match-constraint size anchored on both sides of the barrier's axis
            boolean canOptimize = false;

            while (j < this.widgetCount) {
                ConstraintWidget widget = this.widgets[j];
                if (this.allowsDanglingAnchors || widget.isResolved()) {
                    int sideComp = this.barrierSide;
                    if (sideComp == 0 || sideComp == 1) {
                        if (widget.dimensionBehaviors[0] == 3 && widget.right.target != null && widget.left.target != null) {
                            canOptimize = true;
                            break;
                        }
                    } else if ((sideComp == 2 || sideComp == 3) && widget.dimensionBehaviors[1] == 3 && widget.bottom.target != null && widget.top.target != null) {
                        canOptimize = true;
                        break;
                    }
                }
                j++;
            }
            // A dependent counts only when the anchor getAnchor returns for it has a target; see
            // hasResolvedDependents.
            boolean horizontalDependents = this.right.hasResolvedDependents() || this.left.hasResolvedDependents();
            boolean verticalDependents = this.bottom.hasResolvedDependents() || this.top.hasResolvedDependents();

            // Strength starts at 4 and becomes 5 only when no widget set the flag above and the
            // barrier's anchors on the chosen axis have such dependents. For side 1 with a counted
            // dependent of left, the equality uses 5.
            int solverStrength = 4;
            if (!canOptimize) {
                int side = this.barrierSide;
                if ((side == 0 && horizontalDependents) || (side == 2 && verticalDependents) || (side == 1 && horizontalDependents) || (side == 3 && verticalDependents)) {
                    solverStrength = 5;
                }
            }

            int k = 0;
            while (k < this.widgetCount) {
                ConstraintWidget widget = this.widgets[k];
                if (!this.allowsDanglingAnchors && !widget.isResolved()) {
                    k++;
                    continue;
                }

                // A new variable is created for the widget's anchor on the chosen side and stored
                // back on that anchor, so the rows below refer to it.
                SolverVariable dependencyVar = system.createObjectVariable(widget.anchors[this.barrierSide]);
                ConstraintAnchor thisAnchor = widget.anchors[this.barrierSide];
                thisAnchor.solverVariable = dependencyVar;
                int targetSidePadding = 0;
                // A widget anchored to this barrier adds its own margin. Example: margin 8 and a
                // widget anchor on the barrier with margin 4 give 12 in the greater-than row for
                // sides 1 and 3, and 8 minus 4, so 4, in the lower-than row for sides 0 and 2. The
                // equality always uses 12.
                if (thisAnchor.target != null && thisAnchor.target.owner == this) {
                    targetSidePadding = thisAnchor.margin;
                }
                // Sides 1 and 3 get a greater-than row and sides 0 and 2 a lower-than row, each
                // with a slack variable of strength 0.
                if (this.barrierSide != 0 && this.barrierSide != 2) {
                    ArrayRow row = system.createRow();
                    SolverVariable slack = system.createSlackVariable();
                    slack.strength = 0;
                    row.createRowGreaterThan(anchor2.solverVariable, dependencyVar, slack, this.margin + targetSidePadding);
                    system.addConstraint(row);
                } else {
                    ArrayRow row = system.createRow();
                    SolverVariable slack = system.createSlackVariable();
                    slack.strength = 0;
                    row.createRowLowerThan(anchor2.solverVariable, dependencyVar, slack, this.margin - targetSidePadding);
                    system.addConstraint(row);
                }
                system.addEquality(anchor2.solverVariable, dependencyVar, this.margin + targetSidePadding, solverStrength);
                k++;
            }
            int side = this.barrierSide;
            // The barrier's two anchors on the chosen axis are made equal at strength 8. The
            // chosen edge is then equated with the nearer parent edge at strength 4 and with the
            // opposite one at strength 0.
            if (side == 0) {
                system.addEquality(this.left.solverVariable, this.right.solverVariable, 0, 8);
                system.addEquality(this.right.solverVariable, this.parent.left.solverVariable, 0, 4);
                system.addEquality(this.right.solverVariable, this.parent.right.solverVariable, 0, 0);
                return;
            }
            if (side == 1) {
                system.addEquality(this.right.solverVariable, this.left.solverVariable, 0, 8);
                system.addEquality(this.right.solverVariable, this.parent.right.solverVariable, 0, 4);
                system.addEquality(this.right.solverVariable, this.parent.left.solverVariable, 0, 0);
                return;
            }
            if (side == 2) {
                system.addEquality(this.top.solverVariable, this.bottom.solverVariable, 0, 8);
                system.addEquality(this.bottom.solverVariable, this.parent.top.solverVariable, 0, 4);
                system.addEquality(this.bottom.solverVariable, this.parent.bottom.solverVariable, 0, 0);
                return;
            }
            if (side == 3) {
                system.addEquality(this.bottom.solverVariable, this.top.solverVariable, 0, 8);
                system.addEquality(this.bottom.solverVariable, this.parent.bottom.solverVariable, 0, 4);
                system.addEquality(this.bottom.solverVariable, this.parent.top.solverVariable, 0, 0);
            }
        }
    }

    /**
     * Always true, so a barrier listed among another barrier's widgets is always included there.
     */
    @Override
    public final boolean isResolved() {
        return true;
    }

    /**
     * Gives "[Barrier] ", the debug name, then the widgets' debug names in braces; two widgets a
     * and b give "[Barrier] name {a, b}".
     */
    @Override
    public final String toString() {
        String outStr = "[Barrier] " + this.debugName + " {";
        for (int i = 0; i < this.widgetCount; ++i) {
            final ConstraintWidget widget = this.widgets[i];
            if (i > 0) {
                outStr = Text.concat(outStr, ", ");
            }
            outStr = outStr + widget.debugName;
        }
        outStr = Text.concat(outStr, "}");
        return outStr;
    }
}
