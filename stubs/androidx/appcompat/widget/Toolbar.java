// Stand-in for the appcompat toolbar: only its menu view a.
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView a;
}
