// Stand-in for the androidx staggered grid layout manager: only A0().
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager {
    /** The name says nothing plain and the stand-in lays nothing out, so this does nothing. */
    public void A0() {
    }
}
