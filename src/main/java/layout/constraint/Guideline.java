package layout.constraint;

/**
 * Guide line widget; ConstraintAnchor.canConnect also lets side anchors reach its center anchors.
 */
public class Guideline extends ConstraintWidget {
}
