// Stand-in for the action menu's overflow presenter: records whether the overflow is showing.
package widget;

public class OverflowPresenter {
    public boolean overflowShowing;

    public void showOverflow() {
        overflowShowing = true;
    }
}
