package solver;

/**
 * Unknown of a LinearSystem. Type 1 is an anchor's variable and type 2 a slack variable.
 */
public final class SolverVariable {
    public final int type;
    public int strength;

    public SolverVariable(int type) {
        this.type = type;
    }

    /** Clears what a use of the variable set, so that it can be reused. */
    public void reset() {
        this.strength = 0;
    }
}
