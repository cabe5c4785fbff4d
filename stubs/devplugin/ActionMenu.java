// Stand-in for the EPG host program's plug-in API: a context menu entry, an action or a submenu.
package devplugin;

import javax.swing.Action;

public class ActionMenu {
    private final Action mAction;
    private final ActionMenu[] mSubItems;

    public ActionMenu(final Action action, final ActionMenu[] subItems) {
        mAction = action;
        mSubItems = subItems;
    }

    public ActionMenu(final Action action, final Action[] subItems) {
        this(action, new ActionMenu[subItems.length]);
        for (int i = 0; i < subItems.length; i++) {
            mSubItems[i] = new ActionMenu(subItems[i], (ActionMenu[]) null);
        }
    }

    public Action getAction() {
        return mAction;
    }

    /** the entries of the submenu, or null for a plain action */
    public ActionMenu[] getSubItems() {
        return mSubItems;
    }
}
