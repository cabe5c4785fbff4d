/*
 * Builds the Swing panel of the plugin's settings dialog: a device chooser with add and remove
 * buttons, name and address fields for the chosen device, the plugin-wide user name and password,
 * and one row per subscribed host channel where a dbox channel is picked. The field mShownDevice
 * ties these together: showDevice fills the fields and rows from it, saveDevice writes them back,
 * and changing the chooser saves the old device before showing the new one. searchChannels loads a
 * device's channel list from the box over HTTP and rebuilds the rows. createSettingsPanel must run
 * first, since it creates every component the other methods use.
 */
package valnebex;

import devplugin.Channel;
import devplugin.SettingsTab;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import util.io.IOUtilities;
import util.ui.Localizer;

/**
 * the settings of the plugin: the devices, their addresses and channels, user name and password
 */
public class ValneBexSettingsTab implements SettingsTab {

    private static final Localizer mLocalizer = Localizer.getLocalizerFor(ValneBexSettingsTab.class);

    /** the device shown when the tab opens */
    static DboxDevice mCurrentDevice;

    /** the device whose settings are shown */
    private DboxDevice mShownDevice;
    /** the host's channels, a row each */
    private Channel[] mChannels;
    /** the panel holding the rows */
    private JPanel mChannelPanel;
    /** the dbox channel chosen in each row */
    ArrayList<JComboBox<DboxChannel>> mChoices = new ArrayList<JComboBox<DboxChannel>>();

    /**
     * These components are package-visible, and the tests in this package drive them directly.
     */
    JComboBox<DboxDevice> mDeviceBox;
    JButton mAdd;
    JButton mRemove;
    JTextField mName;
    JTextField mAddress;
    JTextField mUserName;
    JPasswordField mPassword;
    JButton mSearch;

    /**
     * create the panel for the host's settings dialog
     * @return the panel
     */
    public JPanel createSettingsPanel() {
        ValneBex plugin = ValneBex.getInstance();
        // Read once per panel; row i of mChoices stands for mChannels[i], and saveDevice relies on
        // that pairing.
        mChannels = ValneBex.getPluginManager().getSubscribedChannels();
        mDeviceBox = new JComboBox<DboxDevice>();
        for (DboxDevice device : plugin.getDevicesArray()) {
            mDeviceBox.addItem(device);
        }
        // mCurrentDevice may be null or a device that was removed; only a listed device is
        // selected, otherwise the combo box keeps its own default selection.
        if (plugin.getDevicesArray().contains(mCurrentDevice)) {
            mDeviceBox.setSelectedItem(mCurrentDevice);
        }
        // Registered after the initial fill so that filling does not trigger a save; at call time
        // mShownDevice is still the previous device, so its edits are saved before the switch.
        mDeviceBox.addActionListener(e -> {
            saveDevice();
            showDevice((DboxDevice) mDeviceBox.getSelectedItem());
        });
        mAdd = new JButton(mLocalizer.msg("add", "Add device"));
        mAdd.addActionListener(e -> addDevice());
        mRemove = new JButton(mLocalizer.msg("remove", "Remove device"));
        mRemove.addActionListener(e -> removeDevice());
        mName = new JTextField();
        mAddress = new JTextField();
        mUserName = new JTextField(plugin.getProperty("userName"));
        mPassword = new JPasswordField(plugin.getUserPassword());
        mSearch = new JButton(mLocalizer.msg("search", "Search channels"));
        mSearch.addActionListener(e -> searchChannels());

        // Zero rows with two columns lets the grid grow as needed, so components pair up as label
        // and field; the empty label below pushes mSearch into the right column.
        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel(mLocalizer.msg("device", "Device")));
        fields.add(mDeviceBox);
        fields.add(mAdd);
        fields.add(mRemove);
        fields.add(new JLabel(mLocalizer.msg("name", "Name")));
        fields.add(mName);
        fields.add(new JLabel(mLocalizer.msg("address", "Address (IP or DNS name, :port where needed)")));
        fields.add(mAddress);
        fields.add(new JLabel(mLocalizer.msg("userName", "User name")));
        fields.add(mUserName);
        fields.add(new JLabel(mLocalizer.msg("password", "Password")));
        fields.add(mPassword);
        fields.add(new JLabel());
        fields.add(mSearch);
        mChannelPanel = new JPanel(new GridLayout(0, 2));
        // mChannelPanel must exist before this call, because showChannels fills it.
        showDevice((DboxDevice) mDeviceBox.getSelectedItem());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(fields, BorderLayout.NORTH);
        // Placing the rows at NORTH keeps them at their preferred height instead of stretching
        // them over the scroll viewport.
        JPanel rows = new JPanel(new BorderLayout());
        rows.add(mChannelPanel, BorderLayout.NORTH);
        JScrollPane channels = new JScrollPane(rows);
        channels.setPreferredSize(new Dimension(400, 250));
        panel.add(channels, BorderLayout.CENTER);
        return panel;
    }

    /**
     * show the settings of a device
     * @param device the device, null for none
     */
    private void showDevice(final DboxDevice device) {
        mShownDevice = device;
        mName.setText(device == null ? "" : device.toString());
        mAddress.setText(device == null ? "" : device.getIpAddress());
        showChannels();
    }

    /**
     * show a row per host channel with the shown device's channels to choose from
     */
    private void showChannels() {
        // Both are cleared together so that mChoices indices keep matching mChannels after the
        // rebuild.
        mChannelPanel.removeAll();
        mChoices.clear();
        if (mShownDevice != null) {
            for (Channel channel : mChannels) {
                JComboBox<DboxChannel> choice = new JComboBox<DboxChannel>(
                        mShownDevice.getAvailableChannels().toArray(new DboxChannel[0]));
                // setSelectedItem matches by equals, so an assigned channel is also found in a
                // freshly searched list; if no channel is assigned, the row stays unselected.
                choice.setSelectedItem(mShownDevice.getChannelTable().get(channel));
                mChannelPanel.add(new JLabel(channel.getName()));
                mChannelPanel.add(choice);
                mChoices.add(choice);
            }
        }
        // Components were added to a panel that may already be on screen, so it must be laid out
        // and painted again.
        mChannelPanel.revalidate();
        mChannelPanel.repaint();
    }

    /**
     * store name, address and channel assignment in the shown device; the empty channel leaves a
     * channel unassigned
     */
    private void saveDevice() {
        // Nothing is shown when no device exists, or after removeDevice has cleared the field.
        if (mShownDevice == null) {
            return;
        }
        mShownDevice.setName(mName.getText().trim());
        mShownDevice.setIpAddress(mAddress.getText().trim());
        // Edits go through the reference that getChannelTable returns.
        Hashtable<Channel, DboxChannel> table = mShownDevice.getChannelTable();
        for (int i = 0; i < mChoices.size(); i++) {
            DboxChannel dboxChannel = (DboxChannel) mChoices.get(i).getSelectedItem();
            // A row with no items yields null; the leading entry from searchChannels has an empty
            // id. Both remove the mapping, so picking index 0 in row 0 unassigns mChannels[0].
            if (dboxChannel == null || dboxChannel.getId().length() == 0) {
                table.remove(mChannels[i]);
            } else {
                table.put(mChannels[i], dboxChannel);
            }
        }
    }

    /**
     * ask for a name and add a new device
     */
    private void addDevice() {
        // showInputDialog returns null on cancel; that case and a blank name add nothing.
        String name = JOptionPane.showInputDialog(mDeviceBox, mLocalizer.msg("newDevice", "Name of the new device:"));
        if (name != null && name.trim().length() > 0) {
            DboxDevice device = new DboxDevice(name.trim());
            // setSelectedItem fires the chooser listener, which saves the previously shown device
            // and then shows the new one.
            ValneBex.getInstance().getDevicesArray().add(device);
            mDeviceBox.addItem(device);
            mDeviceBox.setSelectedItem(device);
            ValneBex.getInstance().updateTree();
        }
    }

    /**
     * remove the shown device and its markings
     */
    private void removeDevice() {
        // Kept in a local because mShownDevice is cleared before removeItem.
        DboxDevice device = mShownDevice;
        if (device != null) {
            ValneBex.getInstance().getDevicesArray().remove(device);
            device.removeAllMarkings();
            // Removing the selected item moves the combo box's selection, and its listener calls
            // saveDevice; with this field null that save is skipped, so the removed device is not
            // written back.
            mShownDevice = null;
            mDeviceBox.removeItem(device);
            ValneBex.getInstance().updateTree();
        }
    }

    /**
     * read the channel list of the box at the entered address; the found channels, led by the
     * empty channel, become the shown device's available channels
     */
    private void searchChannels() {
        if (mShownDevice == null) {
            return;
        }
        ArrayList<DboxChannel> channels = new ArrayList<DboxChannel>();
        // The empty channel comes first (index 0 in each row); saveDevice treats its empty id as
        // unassigned.
        channels.add(new DboxChannel("", ""));
        // The address may carry a port, as in host:port. The credentials come from the fields
        // rather than from stored settings, so typed but unsaved values are used.
        try (BufferedReader list = new BufferedReader(new InputStreamReader(IOUtilities.getStream(
                new URL("http://" + mAddress.getText().trim() + "/control/channellist"), true, 10000,
                mUserName.getText(), new String(mPassword.getPassword()))))) {
            String line;
            while ((line = list.readLine()) != null) {
                // Each line is an id, a space and a name, split at the first space only so that
                // names may contain spaces: "12ab Das Erste" gives name "Das Erste" and id "12ab".
                // Lines without a space are skipped.
                String[] idAndName = line.split(" ", 2);
                if (idAndName.length == 2) {
                    channels.add(new DboxChannel(idAndName[1], idAndName[0]));
                }
            }
        } catch (Exception e) {
            String searchFailed = mLocalizer.msg("switchFailed", "Failed: the webinterface of the Dbox2 did not answer.");
            JOptionPane.showMessageDialog(mDeviceBox, searchFailed, "Dbox2-Dialog:", JOptionPane.ERROR_MESSAGE);
            return;
        }
        mShownDevice.setAvailableChannels(channels);
        showChannels();
    }

    /**
     * store the settings in the devices and the plugin, and update the tree
     */
    public void saveSettings() {
        // Saves the shown device first, so its edits are kept even when the chooser was never
        // changed.
        saveDevice();
        // User name and password are plugin-wide, and getUserPassword reads this "password" key
        // for every device.
        ValneBex.getInstance().setProperty("userName", mUserName.getText());
        ValneBex.getInstance().setProperty("password", new String(mPassword.getPassword()));
        ValneBex.getInstance().updateTree();
    }
}
