/*
 * Stand-in for the floating-window library (wei.mark.standout), which no registry here serves:
 * only the flags that Call Notes sets.
 */
package wei.mark.standout.constants;

public class StandOutFlags {
    /** A title bar with the menu, the title, Hide and Close over the body. */
    public static final int FLAG_DECORATION_SYSTEM = 1;
    /** A drag where no child takes the touch moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
    /** The title bar has a Hide button. */
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 2;
    /** The menu holds the app's items alone; this stand-in never adds its own. */
    public static final int FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE = 1 << 3;
    /** A moved window stays on the screen. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 4;
}
