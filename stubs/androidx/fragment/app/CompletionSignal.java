// Stand-in for what d_2.c is told when a transition ends: d() marks it done.
package androidx.fragment.app;

public class CompletionSignal {
    public boolean done;

    public void d() {
        done = true;
    }
}
