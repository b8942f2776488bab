package solver;

/**
 * Anchor types of layout.constraint.ConstraintAnchor. ConstraintAnchor.canConnect compares types
 * with these values, while getAnchor and canConnect switch on index(type).
 */
public final class AnchorTypes {
    public static final int NONE = 1;
    public static final int LEFT = 2;
    public static final int TOP = 3;
    public static final int RIGHT = 4;
    public static final int BOTTOM = 5;
    public static final int BASELINE = 6;
    public static final int CENTER = 7;
    public static final int CENTER_X = 8;
    public static final int CENTER_Y = 9;

    /**
     * Switch index of a type. The order makes getAnchor return the opposite side: index 1 (RIGHT)
     * pairs with left, 2 (BOTTOM) with top, 3 (LEFT) with right and 4 (TOP) with bottom. An unknown
     * type gives -1.
     */
    public static int index(int type) {
        switch (type) {
            case NONE:
                return 0;
            case RIGHT:
                return 1;
            case BOTTOM:
                return 2;
            case LEFT:
                return 3;
            case TOP:
                return 4;
            case BASELINE:
                return 5;
            case CENTER:
                return 6;
            case CENTER_X:
                return 7;
            case CENTER_Y:
                return 8;
            default:
                return -1;
        }
    }
}
