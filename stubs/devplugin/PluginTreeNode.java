// Stand-in for the EPG host program's plug-in API: a node of the host's plug-in tree.
package devplugin;

import javax.swing.tree.DefaultMutableTreeNode;

public class PluginTreeNode extends DefaultMutableTreeNode {
    private Runnable mOnUpdate;

    public PluginTreeNode(final String title) {
        super(title);
    }

    public PluginTreeNode addNode(final String title) {
        PluginTreeNode node = new PluginTreeNode(title);
        add(node);
        return node;
    }

    public void addProgram(final Program program) {
        add(new DefaultMutableTreeNode(program, false));
    }

    /** what the host does to redraw the tree */
    public void setOnUpdate(final Runnable onUpdate) {
        mOnUpdate = onUpdate;
    }

    /** asks the host to redraw the tree */
    public void update() {
        if (mOnUpdate != null) {
            mOnUpdate.run();
        }
    }
}
