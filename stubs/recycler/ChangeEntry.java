// Stand-in for a pending item change: only the holder it changes.
package recycler;

public class ChangeEntry {
    public ItemHolder holder;
}
