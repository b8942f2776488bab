package callbacks;

/**
 * Holds the ConfirmActivity that ProximityController acts on while that screen is resumed.
 */
public final class ConfirmActivityHolder {
    public final Object target;
    public final int kind;

    public ConfirmActivityHolder(Object _target, int _kind) {
        target = _target;
        kind = _kind;
    }
}
