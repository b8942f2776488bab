// Stand-in for the drop-down list view: a framework ListView with a hover resolver.
package widget;

import android.content.Context;
import android.widget.ListView;

public class DropDownList extends ListView {
    public Runnable hoverResolver;

    public DropDownList(Context context) {
        super(context);
    }

    /** Made public so that ActionRunnable can refresh the drawable state. */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
