/*
 * Builds a barrier b1 with parent p, margin 8 and two children, w1 reporting itself resolved and
 * w2 not, then checks the exact rows Barrier.resolve adds for a left and a right side. The rows
 * helper prints rows in the order they were added, so each assertion fixes both row content and
 * order. setUp gives the parent's anchors solver variables before any resolve runs.
 */
package layout.constraint;

import static org.junit.Assert.*;

import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import solver.ArrayRow;
import solver.LinearSystem;
import solver.SolverVariable;

public class BarrierTest {
    private final ConstraintWidget p = widget("p", false);
    private final ConstraintWidget w1 = widget("w1", true);
    private final ConstraintWidget w2 = widget("w2", false);
    private final Barrier b = new Barrier();
    private final LinearSystem system = new LinearSystem();

    /**
     * The anonymous subclass fixes isResolved for each test widget, so resolved and unresolved
     * children can be mixed without any real layout.
     */
    private static ConstraintWidget widget(String name, boolean resolved) {
        ConstraintWidget w = new ConstraintWidget() {
            @Override
            public boolean isResolved() {
                return resolved;
            }
        };
        w.debugName = name;
        return w;
    }

    @Before
    public void setUp() {
        b.debugName = "b1";
        b.parent = p;
        b.margin = 8;
        b.widgets = new ConstraintWidget[] {w1, w2};
        b.widgetCount = 2;
        for (ConstraintAnchor a : p.anchors) {
            system.createObjectVariable(a);
        }
    }

    // One line per row: coefficient and anchor ("s" for a slack), constant, strength.
    private String rows(LinearSystem s) {
        // Maps each anchor's variable to its "owner:TYPE" text; any variable not found there, such
        // as a slack, prints as "s".
        HashMap<SolverVariable, String> names = new HashMap<>();
        for (ConstraintWidget w : new ConstraintWidget[] {p, b, w1, w2}) {
            for (ConstraintAnchor a : w.anchors) {
                names.put(a.solverVariable, a.toString());
            }
        }
        StringBuilder out = new StringBuilder();
        for (ArrayRow row : s.rows) {
            // ArrayRow keeps coefficients in a LinkedHashMap, so a row prints a first, then b,
            // then any slack; %+d always shows the sign, as in +1 and -1.
            row.variables.forEach((v, c) -> out.append(String.format("%+d%s ", c.intValue(), names.getOrDefault(v, "s"))));
            out.append("= ").append((int) row.constant).append(" @").append(row.strength).append('\n');
        }
        return out.toString();
    }

    @Test
    public void leftSideAddsGreaterThanRowsForResolvedWidgets() {
        b.barrierSide = 1;
        w1.left.connect(b.right, 4);
        b.resolve(system);
        // The first row, with -1s, says b1:LEFT >= w1:LEFT + 12; 12 equals b.margin 8 plus the 4
        // given to w1's connection. Only resolved w1 gets rows against a child here; w2 gets none.
        assertEquals("+1b1:LEFT -1w1:LEFT -1s = 12 @-1\n"
                + "+1b1:LEFT -1w1:LEFT = 12 @4\n"
                + "+1b1:RIGHT -1b1:LEFT = 0 @8\n"
                + "+1b1:RIGHT -1p:RIGHT = 0 @4\n"
                + "+1b1:RIGHT -1p:LEFT = 0 @0\n", rows(system));
        // With allowsDanglingAnchors, unresolved w2 is counted too, adding two rows for seven in
        // all; their constant is 8, the barrier margin alone, since w2 has no connection.
        b.allowsDanglingAnchors = true;
        LinearSystem dangling = new LinearSystem();
        b.resolve(dangling);
        assertEquals(7, dangling.rows.size());
        assertTrue(rows(dangling).contains("+1b1:LEFT -1w2:LEFT -1s = 8 @-1\n+1b1:LEFT -1w2:LEFT = 8 @4\n"));
        assertTrue(b.isResolved());
        assertEquals("[Barrier] b1 {w1, w2}", b.toString());
    }

    @Test
    public void rightSideAddsLowerThanRowsAtStrengthFiveUnlessMatchConstraint() {
        // barrierSide 0 is the right side, the first entry of ConstraintWidget.anchors.
        b.barrierSide = 0;
        w1.right.connect(b.left, 4);
        w1.left.connect(p.left, 0);
        // Unresolved w2 is a match-constraint widget, counted only with allowsDanglingAnchors.
        w2.dimensionBehaviors[0] = 3;
        w2.left.connect(p.left, 0);
        w2.right.connect(p.right, 0);
        b.resolve(system);
        // A +1 slack marks a lower-than row, b1:RIGHT <= w1:RIGHT + 4, while the equality beside
        // it carries 12 at strength 5 rather than the 4 used for the left side.
        assertEquals("+1b1:RIGHT -1w1:RIGHT +1s = 4 @-1\n"
                + "+1b1:RIGHT -1w1:RIGHT = 12 @5\n"
                + "+1b1:LEFT -1b1:RIGHT = 0 @8\n"
                + "+1b1:RIGHT -1p:LEFT = 0 @4\n"
                + "+1b1:RIGHT -1p:RIGHT = 0 @0\n", rows(system));
        // Allowing dangling anchors lets the match-constraint w2 count, and the second row then
        // has strength 4.
        b.allowsDanglingAnchors = true;
        LinearSystem matched = new LinearSystem();
        b.resolve(matched);
        assertEquals(4, matched.rows.get(1).strength);
    }
}
