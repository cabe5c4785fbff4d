// Stand-in for the EPG host program's plug-in API: the base class of a plug-in, called members only.
package devplugin;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;

public abstract class Plugin {
    private static PluginManager mPluginManager;
    private Frame mParentFrame;
    private PluginTreeNode mRootNode;

    /** the host's services; set by the host before it creates a plug-in */
    public static PluginManager getPluginManager() {
        return mPluginManager;
    }

    public static void setPluginManager(final PluginManager manager) {
        mPluginManager = manager;
    }

    /** the host's main window; set by the host */
    public Frame getParentFrame() {
        return mParentFrame;
    }

    public void setParentFrame(final Frame frame) {
        mParentFrame = frame;
    }

    /** the plug-in's node in the host's plug-in tree */
    public PluginTreeNode getRootNode() {
        if (mRootNode == null) {
            mRootNode = new PluginTreeNode(getClass().getSimpleName());
        }
        return mRootNode;
    }

    /** icons are not shipped: a blank placeholder of the asked size */
    public ImageIcon createImageIcon(final String category, final String name, final int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }

    public abstract void loadSettings(Properties settings);

    public abstract Properties storeSettings();

    public abstract void readData(ObjectInputStream in) throws IOException, ClassNotFoundException;

    public abstract void writeData(ObjectOutputStream out) throws IOException;

    public abstract ActionMenu getContextMenuActions(Program program);

    public abstract SettingsTab getSettingsTab();

    public abstract ProgramReceiveTarget[] getProgramReceiveTargets();

    public abstract boolean receivePrograms(Program[] programs, ProgramReceiveTarget target);
}
