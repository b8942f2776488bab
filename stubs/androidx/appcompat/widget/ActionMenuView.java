// Stand-in for the appcompat action menu view: only its overflow presenter t.
package androidx.appcompat.widget;

import widget.OverflowPresenter;

public class ActionMenuView {
    public OverflowPresenter t;
}
