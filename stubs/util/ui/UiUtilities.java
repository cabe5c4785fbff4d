// Stand-in for the EPG host program's utility API: window helpers.
package util.ui;

import java.awt.Dialog;
import java.awt.Window;

public class UiUtilities {
    /** the innermost showing modal dialog owned by the window, else the window itself */
    public static Window getLastModalChildOf(final Window parent) {
        if (parent != null) {
            for (Window child : parent.getOwnedWindows()) {
                if (child.isShowing() && child instanceof Dialog && ((Dialog) child).isModal()) {
                    return getLastModalChildOf(child);
                }
            }
        }
        return parent;
    }
}
