// Stand-in for the recycler item animator base: the animation durations.
package recycler;

public class ItemAnimatorBase {
    public long removeDuration = 120;
    public long moveDuration = 250;
    public long changeDuration = 250;
}
