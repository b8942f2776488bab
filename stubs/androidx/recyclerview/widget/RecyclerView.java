// Stand-in for the androidx RecyclerView: only its item animator H_3 and the flag i0.
package androidx.recyclerview.widget;

import recycler.ItemAnimatorBase;

public class RecyclerView {
    public ItemAnimatorBase H_3;
    public boolean i0;
}
