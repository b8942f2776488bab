// Stand-in for the androidx component activity: only the static accessor access$001.
package androidx.activity;

public class ComponentActivity {
    /** The name says nothing plain, so this does nothing. */
    public static void access$001(ComponentActivity activity) {
    }
}
