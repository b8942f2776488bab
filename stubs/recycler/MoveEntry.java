// Stand-in for a pending item move: only the holder it moves.
package recycler;

public class MoveEntry {
    public ItemHolder holder;
}
