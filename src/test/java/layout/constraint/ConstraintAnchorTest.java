/*
 * Exercises ConstraintAnchor on plain widgets and a Guideline: which anchor types may connect, how
 * connect and connectInternal set target, margins and dependents, which margin getMargin reports
 * when widgets are gone, the opposite anchor getAnchor returns, solver variable reuse, and
 * toString. JUnit makes a new instance per test, so each test starts with fresh w1 and w2.
 */
package layout.constraint;

import static org.junit.Assert.*;
import static solver.AnchorTypes.*;

import org.junit.Test;
import solver.SolverVariable;

public class ConstraintAnchorTest {
    private final ConstraintWidget w1 = new ConstraintWidget();
    private final ConstraintWidget w2 = new ConstraintWidget();

    private static ConstraintAnchor anchor(ConstraintWidget owner, int type) {
        return new ConstraintAnchor(owner, type);
    }

    @Test
    public void canConnect() {
        Guideline g = new Guideline();
        assertTrue(w1.left.canConnect(w2.left));
        // Baseline anchors connect only once both owners have hasBaseline set; with one side set
        // the connection is refused in both directions.
        ConstraintAnchor base1 = anchor(w1, BASELINE);
        ConstraintAnchor base2 = anchor(w2, BASELINE);
        w1.hasBaseline = true;
        assertFalse(base1.canConnect(base2));
        assertFalse(base2.canConnect(base1));
        w2.hasBaseline = true;
        assertTrue(base1.canConnect(base2));
        assertFalse(base1.canConnect(w2.top));
        assertTrue(w1.left.canConnect(w2.right));
        assertFalse(w1.left.canConnect(w2.top));
        assertTrue(w1.bottom.canConnect(w2.top));
        assertFalse(w1.bottom.canConnect(w2.right));
        // A side anchor reaches a CENTER_X or CENTER_Y anchor only on a Guideline, and then only
        // on the same axis: left with CENTER_X, top with CENTER_Y.
        assertFalse(w1.left.canConnect(anchor(w2, CENTER_X)));
        assertTrue(w1.left.canConnect(anchor(g, CENTER_X)));
        assertFalse(w1.left.canConnect(g.top));
        assertTrue(w1.top.canConnect(anchor(g, CENTER_Y)));
        assertFalse(w1.top.canConnect(anchor(g, CENTER_X)));
        // CENTER connects to a side anchor but not to a baseline or any center anchor.
        ConstraintAnchor center = anchor(w1, CENTER);
        assertTrue(center.canConnect(w2.left));
        assertFalse(center.canConnect(anchor(w2, BASELINE)));
        assertFalse(center.canConnect(anchor(w2, CENTER_X)));
        assertFalse(center.canConnect(anchor(w2, CENTER_Y)));
    }

    @Test
    public void connectAndDisconnectKeepDependentsInStep() {
        // Connecting left to a top anchor is refused without throwing, and target stays null.
        w1.left.connect(w2.top, 3);
        assertNull(w1.left.target);
        // A negative margin still makes the connection but is stored as 0.
        w1.left.connect(w2.right, -5);
        assertSame(w2.right, w1.left.target);
        assertEquals(0, w1.left.margin);
        w1.right.connect(w2.right, 0);
        assertTrue(w2.right.hasResolvedDependents());
        // connectInternal with a null target returns true and disconnects; afterwards w2.right
        // reports no resolved dependents even though w1.right still targets it.
        assertTrue(w1.left.connectInternal(null, 7, 2, false));
        assertNull(w1.left.target);
        assertFalse(w2.right.hasResolvedDependents());
        // With the last argument true, connectInternal accepts w2.top, the cross-axis target
        // connect refused above, and stores goneMargin 2.
        assertTrue(w1.left.connectInternal(w2.top, 7, 2, true));
        assertEquals(2, w1.left.goneMargin);
        // After reset, margin is 0 and goneMargin is -1.
        w1.left.reset();
        assertEquals(0, w1.left.margin);
        assertEquals(-1, w1.left.goneMargin);
    }

    @Test
    public void getMarginUsesGoneMarginOnlyForGoneTarget() {
        // Worked case with margin 16 and goneMargin 4: a visible target gives 16, a gone target
        // (visibility 8) gives 4, and a gone owner gives 0.
        w1.left.connectInternal(w2.right, 16, 4, false);
        assertEquals(16, w1.left.getMargin());
        w2.visibility = 8;
        assertEquals(4, w1.left.getMargin());
        w1.visibility = 8;
        assertEquals(0, w1.left.getMargin());
        w1.visibility = 0;
        // w2 is still gone here, yet after a plain connect getMargin gives 16, so the gone margin
        // set by connectInternal no longer applies.
        w1.left.connect(w2.right, 16);
        assertEquals(16, w1.left.getMargin());
    }

    @Test
    public void getAnchorGivesOppositeSide() {
        // getAnchor returns the opposite side on the same widget through the AnchorTypes.index
        // order; baseline and center have no opposite and give null.
        assertSame(w1.right, w1.left.getAnchor());
        assertSame(w1.left, w1.right.getAnchor());
        assertSame(w1.bottom, w1.top.getAnchor());
        assertSame(w1.top, w1.bottom.getAnchor());
        assertNull(anchor(w1, BASELINE).getAnchor());
        assertNull(anchor(w1, CENTER).getAnchor());
    }

    @Test
    public void createSolverVariableReusesAndResets() {
        // A second createSolverVariable keeps the same variable object but resets it, so strength
        // 3 drops back to 0.
        w1.left.createSolverVariable();
        SolverVariable variable = w1.left.solverVariable;
        variable.strength = 3;
        w1.left.createSolverVariable();
        assertSame(variable, w1.left.solverVariable);
        assertEquals(0, variable.strength);
    }

    @Test
    public void toStringNamesOwnerAndType() {
        w1.debugName = "w1";
        // The text is the owner's debugName, a colon, and the anchor's type name.
        assertEquals("w1:LEFT", w1.left.toString());
    }
}
