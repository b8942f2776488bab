package util;

/**
 * String helpers of the constraint classes.
 */
public final class Text {
    private static final String[] TYPE_NAMES = {
        "NONE", "LEFT", "TOP", "RIGHT", "BOTTOM", "BASELINE", "CENTER", "CENTER_X", "CENTER_Y"
    };

    /** Name of an anchor type of solver.AnchorTypes, e.g. 2 gives "LEFT". */
    public static String typeName(int type) {
        if (type < 1 || type > TYPE_NAMES.length) {
            return "UNKNOWN(" + type + ")";
        }
        return TYPE_NAMES[type - 1];
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
