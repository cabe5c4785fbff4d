package valnebex;

import devplugin.ActionMenu;
import devplugin.ContextMenuAction;
import devplugin.Plugin;
import devplugin.PluginTreeNode;
import devplugin.Program;
import devplugin.ProgramReceiveTarget;
import devplugin.SettingsTab;

import java.awt.Frame;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import util.ui.Localizer;

/**
 * the plugin, that controls dbox devices over their webinterface
 */
public class ValneBex extends Plugin {

    private static final Localizer mLocalizer = Localizer.getLocalizerFor(ValneBex.class);

    /** the version of the data written by writeData */
    private static final short DATA_VERSION = 3;

    /** the instance created by the host */
    private static ValneBex mInstance;

    /** the plugin's settings */
    private Properties mSettings = new Properties();
    /** the configured devices */
    private ArrayList<DboxDevice> mDevices = new ArrayList<DboxDevice>();

    /**
     * create the plugin; the host does this once
     */
    public ValneBex() {
        mInstance = this;
    }

    /**
     * @return the instance created by the host
     */
    public static ValneBex getInstance() {
        return mInstance;
    }

    /**
     * take the settings the host stored for this plugin
     * @param settings the stored settings, null if there are none
     */
    public void loadSettings(final Properties settings) {
        if (settings != null) {
            mSettings = settings;
        }
    }

    /**
     * @return the settings the host shall store
     */
    public Properties storeSettings() {
        return mSettings;
    }

    /**
     * @param key the name of the setting
     * @return the value of the setting, null if not set
     */
    protected String getProperty(final String key) {
        return mSettings.getProperty(key);
    }

    /**
     * @param key the name of the setting
     * @param value the new value
     */
    protected void setProperty(final String key, final String value) {
        mSettings.setProperty(key, value);
    }

    /**
     * @return the password sent to the dbox
     */
    protected String getUserPassword() {
        return mSettings.getProperty("password", "");
    }

    /**
     * @return the host's main window
     */
    protected Frame getSuperFrame() {
        return getParentFrame();
    }

    /**
     * @return the live list of the configured devices
     */
    protected ArrayList<DboxDevice> getDevicesArray() {
        return mDevices;
    }

    /**
     * gets the menu for the given program, holding a submenu per device
     * @param program the program to create the menu for
     * @return the menu for the program
     */
    public ActionMenu getContextMenuActions(final Program program) {
        ActionMenu[] menus = new ActionMenu[mDevices.size()];
        for (int i = 0; i < menus.length; i++) {
            menus[i] = mDevices.get(i).getContextMenuActions(program);
        }
        ContextMenuAction menu = new ContextMenuAction();
        menu.setText(mLocalizer.msg("pluginName", "Dbox2"));
        return new ActionMenu(menu, menus);
    }

    /**
     * rebuild the plugin's tree from the devices and let the host redraw it
     */
    protected void updateTree() {
        PluginTreeNode root = getRootNode();
        root.removeAllChildren();
        for (DboxDevice device : mDevices) {
            root.add(device.getNodeForDevice());
        }
        root.update();
    }

    /**
     * @return the settings tab of this plugin
     */
    public SettingsTab getSettingsTab() {
        return new ValneBexSettingsTab();
    }

    /**
     * read the devices; data of version 1 and 2 holds one device
     * @param in the stream to read from
     * @throws IOException
     */
    public void readData(final ObjectInputStream in) throws IOException {
        short version = in.readShort();
        int n = version < 3 ? 1 : in.readInt();
        for (int i = 0; i < n; i++) {
            mDevices.add(new DboxDevice(in, version));
        }
        updateTree();
    }

    /**
     * write the devices
     * @param out the stream to write to
     * @throws IOException
     */
    public void writeData(final ObjectOutputStream out) throws IOException {
        out.writeShort(DATA_VERSION);
        out.writeInt(mDevices.size());
        for (DboxDevice device : mDevices) {
            device.writeData(out);
        }
    }

    /**
     * @return a receive target per device
     */
    public ProgramReceiveTarget[] getProgramReceiveTargets() {
        ProgramReceiveTarget[] targets = new ProgramReceiveTarget[mDevices.size()];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = mDevices.get(i).getReceiveTarget();
        }
        return targets;
    }

    /**
     * switch the device of the target to the given programs
     * @param programs the programs sent by another plugin
     * @param target the target of one of the devices
     * @return true if a device has this target
     */
    public boolean receivePrograms(final Program[] programs, final ProgramReceiveTarget target) {
        for (DboxDevice device : mDevices) {
            if (device.getReceiveTarget().getTargetId().equals(target.getTargetId())) {
                for (Program program : programs) {
                    device.handleAction(program);
                }
                return true;
            }
        }
        return false;
    }
}
