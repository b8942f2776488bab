// Stand-in for the fragment manager object whose w(boolean) ActionRunnable calls.
package androidx.fragment.app;

public class D_2 {
    public boolean w;

    /** The name says nothing plain, so this only stores the flag. */
    public void w(boolean value) {
        w = value;
    }
}
