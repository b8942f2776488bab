package layout.constraint;

/**
 * Widget that refers to the first widgetCount entries of widgets.
 */
public class HelperWidget extends ConstraintWidget {
    public ConstraintWidget[] widgets = new ConstraintWidget[0];
    public int widgetCount;
}
