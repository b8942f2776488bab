// Stand-in for the recycler view holder: only its item view.
package recycler;

import android.view.View;

public class ItemHolder {
    public View itemView;
}
