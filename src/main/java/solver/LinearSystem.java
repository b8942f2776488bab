package solver;

import layout.constraint.ConstraintAnchor;

import java.util.ArrayList;

/**
 * Stands in for a linear solver: it makes variables and rows and keeps what is added, readable
 * afterwards, but solves nothing. A real solver would outgrow what its callers need.
 */
public final class LinearSystem {
    public final ArrayList<SolverVariable> variables = new ArrayList<>();
    public final ArrayList<ArrayRow> rows = new ArrayList<>();

    /**
     * The variable of an anchor, made by the anchor if it has none. Only anchors carry a
     * variable, so any other object gives null.
     */
    public SolverVariable createObjectVariable(Object anchor) {
        if (!(anchor instanceof ConstraintAnchor)) {
            return null;
        }
        ConstraintAnchor constraintAnchor = (ConstraintAnchor) anchor;
        if (constraintAnchor.solverVariable == null) {
            constraintAnchor.createSolverVariable();
        }
        SolverVariable variable = constraintAnchor.solverVariable;
        if (!variables.contains(variable)) {
            variables.add(variable);
        }
        return variable;
    }

    public SolverVariable createSlackVariable() {
        SolverVariable slack = new SolverVariable(2);
        variables.add(slack);
        return slack;
    }

    /** A new empty row, kept only once passed to addConstraint. */
    public ArrayRow createRow() {
        return new ArrayRow();
    }

    public void addConstraint(ArrayRow row) {
        rows.add(row);
    }

    /** Keeps a row a = b + margin at the given strength. */
    public void addEquality(SolverVariable a, SolverVariable b, int margin, int strength) {
        ArrayRow row = createRow().createRowEquals(a, b, margin);
        row.strength = strength;
        addConstraint(row);
    }
}
