package solver;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * One linear constraint. Sign convention: the sum of coefficient * variable equals constant, so
 * a = b + margin is stored as {a: 1, b: -1} with constant margin.
 */
public final class ArrayRow {
    public final LinkedHashMap<SolverVariable, Float> variables = new LinkedHashMap<>();
    public float constant;
    // The strength LinearSystem.addEquality gives; -1 for a row that must hold exactly.
    public int strength = -1;

    /** a = b + margin + slack, so a >= b + margin for a non-negative slack. */
    public void createRowGreaterThan(SolverVariable a, SolverVariable b, SolverVariable slack, int margin) {
        createRowEquals(a, b, margin);
        add(slack, -1);
    }

    /** a = b + margin - slack, so a <= b + margin for a non-negative slack. */
    public void createRowLowerThan(SolverVariable a, SolverVariable b, SolverVariable slack, int margin) {
        createRowEquals(a, b, margin);
        add(slack, 1);
    }

    /** a = b + margin. */
    ArrayRow createRowEquals(SolverVariable a, SolverVariable b, int margin) {
        add(a, 1);
        add(b, -1);
        this.constant = margin;
        return this;
    }

    private void add(SolverVariable variable, float coefficient) {
        variables.merge(Objects.requireNonNull(variable, "variable"), coefficient, Float::sum);
    }
}
