// Stand-in for the EPG host program's plug-in API: the action heading a context submenu.
package devplugin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ContextMenuAction extends AbstractAction {
    public void setText(final String text) {
        putValue(NAME, text);
    }

    public void actionPerformed(final ActionEvent e) {
    }
}
