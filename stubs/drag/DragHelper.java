// Stand-in for the view drag helper: a drag state and a settle step.
package drag;

public class DragHelper {
    public int dragState;

    public void setDragState(int state) {
        dragState = state;
    }

    /** The stand-in moves no view, so there is never more settling to do. */
    public boolean continueSettling() {
        return false;
    }
}
