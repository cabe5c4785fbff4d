package valnebex;

import devplugin.ActionMenu;
import devplugin.Channel;
import devplugin.ContextMenuAction;
import devplugin.Date;
import devplugin.PluginTreeNode;
import devplugin.Program;
import devplugin.ProgramReceiveTarget;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import util.io.IOUtilities;
import util.ui.Localizer;
import util.ui.UiUtilities;

/**
 * class representing a dbox device, that can be connected via LAN
 * supported features:
 * - switching
 * - standby
 * - volume up and down
 * - mute
 */
public class DboxDevice {

    private static final Localizer mLocalizer = Localizer.getLocalizerFor(DboxDevice.class);

    /** the channels, that are on this dbox */
    private Hashtable<Channel, DboxChannel> mChannelTable;
    /** the channels, that are found during last search (not necessary on the dbox) */
    private ArrayList<DboxChannel> mAvailableChannels;
    /** the name of this device */
    private String mName;
    /** the ip's of this device (dns also possible) */
    private String mIpAddress;
    /** array with all timer IDs */
    private ArrayList<Integer> timerIDs;
    /** the programm which was set with the timer*/
    private Hashtable<Program, Integer> programmToTimerIDs;
    /** the programs, that are going to be recorded on this device */
    private ArrayList<Program> mRecordingPrograms;
    /** the list of the programs, that are going to be switched on in time */
    private ArrayList<Program> mSwitchingPrograms;

    /**
     * create a device
     * @param name the name for this device
     */
    protected DboxDevice(final String name) {
        mName = name;
        init();
    }

    /**
     * create this object from the stream
     * @param in the input stream to read the data from
     * @param version the version of the data
     */
    protected DboxDevice(final ObjectInputStream in, final short version) {
        // init runs first so every collection exists and the address has its default even if
        // reading fails partway; the catch block below relies on mAvailableChannels being set.
        init();
        try {
            // Data of versions 1 and 2 carries no name or address: the name comes from the
            // standard localization and the address from the plugin property "ipbox", falling back
            // to the zero placeholder.
            if (version < 3) {
                mName = Localizer.getLocalization("i18n_standard");
                mIpAddress = ValneBex.getInstance().getProperty("ipbox");
                if (mIpAddress == null) {
                    mIpAddress = "000.000.000.000";
                }
            } else {
                mName = in.readUTF();
                mIpAddress = in.readUTF();
            }
            // Read order must mirror writeData: channel map, available channels, recordings, then,
            // for version 2 and later, switchings and timer ids.
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Channel ch = Channel.readData(in, true);
                // The dbox channel is read even when the TV channel could not be restored, so the
                // stream stays aligned for the next entry.
                DboxChannel dboxCh = DboxChannel.readData(in);
                if (ch != null) {
                    mChannelTable.put(ch, dboxCh);
                }
            }
    
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                mAvailableChannels.add(DboxChannel.readData(in));
            }
    
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                Date date = new Date(in);
                String progId = in.readUTF();
                // Programs that can no longer be found are skipped; expired recordings are kept,
                // unlike the switchings below.
                Program prog = ValneBex.getPluginManager().getProgram(date, progId);
                if (prog != null) {
                    mRecordingPrograms.add(prog);
                    prog.mark(ValneBex.getInstance());
                }
            }
            if (version >= 2) {
                n = in.readInt();
                for (int i = 0; i < n; i++) {
                    Date date = new Date(in);
                    String progId = in.readUTF();
                    Program prog = ValneBex.getPluginManager().getProgram(date, progId);
                    if (prog != null && !prog.isExpired()) {
                        mSwitchingPrograms.add(prog);
                        prog.mark(ValneBex.getInstance());
                    }
                }
            }
            if (version >= 2) {
                n = in.readInt();
                for (int i = 0; i < n; i++) {
                    Date date = new Date(in);
                    String progId = in.readUTF();
                    int timerId = in.readInt();
                    Program prog = ValneBex.getPluginManager().getProgram(date, progId);
                    if (prog != null && !prog.isExpired()) {
                        // Timer ids are kept only for programs that are still found and not
                        // expired.
                        programmToTimerIDs.put(prog,timerId);
                    }
                }
            }
            
        } catch (Exception e) {
            // make sure the empty channel is in the list of available channels
            if (! mAvailableChannels.contains(new DboxChannel("", ""))) {
                mAvailableChannels.add(new DboxChannel("", ""));
            }
        }
    }

    /**
     * Resets all collections and the address but not mName, so the name constructor can assign the
     * name before calling it.
     */
    private void init() {
        mChannelTable = new Hashtable<Channel, DboxChannel>();
        mAvailableChannels = new ArrayList<DboxChannel>();
        timerIDs = new ArrayList<Integer>();
        mRecordingPrograms = new ArrayList<Program>();
        mSwitchingPrograms = new ArrayList<Program>();
        programmToTimerIDs = new Hashtable<Program, Integer>();
        mIpAddress = "000.000.000.000";
    }

    /**
     * gets the ActionMenu for the given program
     * @param program the program to create the menu for
     * @return the menu for the program
     */
    protected ActionMenu getContextMenuActions(final Program program) {
        // Builds the device submenu. Switch, power, mute and volume entries are always present;
        // the timer entries depend on the program's state.
        ContextMenuAction menu = new ContextMenuAction();
        menu.setText(mName);
        ArrayList<Action> actionList = new ArrayList<Action>();
        Action action = null;

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                handleAction(program);
            }
        };
        action.putValue(Action.NAME, mLocalizer.msg("switchNow", "Switch now"));
        action.putValue(Action.SMALL_ICON, ValneBex.getInstance().createImageIcon("apps", "switch", 16));
        actionList.add(action);
        // "add/remove timerRecording" is only available for programs that are not expired and not recorded yet
        if (!program.isExpired() && !mRecordingPrograms.contains(program)) {
            // A timer made through the record entry is tracked in mSwitchingPrograms, so that list
            // decides whether this entry adds or removes a timer; the same list drives the
            // switch-in-time entry below.
            if (!mSwitchingPrograms.contains(program)) {
                action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if(handleActionRecord(program)) {
                            program.mark(ValneBex.getInstance());
                            mSwitchingPrograms.add(program);
                            ValneBex.getInstance().updateTree();
                        }
                    }
                };
                action.putValue(Action.NAME, mLocalizer.msg("record", "Record"));                
            } else {
                action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // If this program has no stored id, unboxing the null result
                            // throws, so the catch branch reports the timer as not found and
                            // still clears the local mark.
                            if(removeTimer(programmToTimerIDs.get(program))) {
                                program.unmark(ValneBex.getInstance());
                                mSwitchingPrograms.remove(program);
                                ValneBex.getInstance().updateTree();
                            }
                        }catch (Exception ex) {
                            JOptionPane.showMessageDialog(null, mLocalizer.msg("timerNotFound","Couldn't find timer on your dbox"));
                            program.unmark(ValneBex.getInstance());
                            mSwitchingPrograms.remove(program);
                            ValneBex.getInstance().updateTree();
                        }
                    }
                };
                action.putValue(Action.NAME, mLocalizer.msg("unRecord", "timer removed"));
            }
            action.putValue(Action.SMALL_ICON, ValneBex.getInstance().createImageIcon("apps", "record", 16));
            actionList.add(action);
        }
        // timer-switch option must not be available in the past
        if (!program.isExpired() && !program.isOnAir()) {
            if (!mSwitchingPrograms.contains(program)) {
                action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        if(handleActionSwitchInTime(program)) {
                            program.mark(ValneBex.getInstance());
                            mSwitchingPrograms.add(program);
                            ValneBex.getInstance().updateTree();
                        }
                    }
                };
                action.putValue(Action.NAME, mLocalizer.msg("switchInTime", "Switch in time"));
            } else {
                action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            if(removeTimer(programmToTimerIDs.get(program))) {
                                program.unmark(ValneBex.getInstance());
                                mSwitchingPrograms.remove(program);
                                ValneBex.getInstance().updateTree();
                            }
                        }catch (Exception ex) {
                            JOptionPane.showMessageDialog(null, mLocalizer.msg("timerNotFound","Couldn't find timer on your dbox"));
                            program.unmark(ValneBex.getInstance());
                            mSwitchingPrograms.remove(program);
                            ValneBex.getInstance().updateTree();
                        }
                    }
                };
                action.putValue(Action.NAME, mLocalizer.msg("unSwitchInTime", "timer removed"));
            }
            action.putValue(Action.SMALL_ICON, ValneBex.getInstance().createImageIcon("apps", "clock", 16));
            actionList.add(action);
        }

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Power and mute are sent as simulated remote keys through exec; the volume keys
                // use the rcem call.
                handleActionStandard("/control/exec?Y_Tools&rcsim&'KEY_POWER'");
            }
        };
        action.putValue(Action.NAME, mLocalizer.msg("onOff", "On/off"));
        action.putValue(Action.SMALL_ICON, ValneBex.getInstance().createImageIcon("apps", "power", 16));
        actionList.add(action);

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                handleActionStandard("/control/exec?Y_Tools&rcsim&'KEY_MUTE'");
            }
        };
        action.putValue(Action.NAME, mLocalizer.msg("mute", "Mute"));
        action.putValue(Action.SMALL_ICON, ValneBex.getInstance().createImageIcon("apps", "mute", 16));
        actionList.add(action);

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                handleActionStandard("/control/rcem?KEY_VOLUMEUP");
            }
        };
        action.putValue(Action.NAME, mLocalizer.msg("volumeUp", "Volume +"));
        action.putValue(Action.SMALL_ICON, ValneBex.getInstance().createImageIcon("apps", "volumeplus", 16));
        actionList.add(action);

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                handleActionStandard("/control/rcem?KEY_VOLUMEDOWN");
            }
        };
        action.putValue(Action.NAME, mLocalizer.msg("volumeDown", "Volume -"));
        action.putValue(Action.SMALL_ICON, ValneBex.getInstance().createImageIcon("apps", "volumeminus", 16));
        actionList.add(action);

        return new ActionMenu(menu, actionList.toArray(new Action[actionList.size()]));
    }

    /**
     * tune to the given program on the dbox <br> if needed, the user will be informed
     * @param program the program the dbox should tune to
     */
    protected void handleAction(final Program program) {
        try {
            final DboxChannel dboxChannel = mChannelTable.get(program.getChannel());
            // An id that is empty or only whitespace counts as unassigned, and the user is offered
            // the settings instead.
            if (dboxChannel != null && dboxChannel.getId().trim().length() > 0) {
                URL doswitch = new URL("http://" + mIpAddress + "/control/zapto?" + dboxChannel.getId());
                // Only the request's success matters; the stream is closed without reading the
                // reply.
                IOUtilities.getStream(doswitch, true, 10000, ValneBex.getInstance().getProperty("userName"), ValneBex.getInstance().getUserPassword()).close();
            } else {
                showNoChannelMsg(program);
            }
        } catch (Exception e) {
            // Any failure, including a malformed address, shows the same "did not answer" message.
            String switchfailed = mLocalizer.msg("switchFailed","Failed: the webinterface of the Dbox2 did not answer.");
            JOptionPane.showMessageDialog(null, switchfailed, "Dbox2-Dialog:", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sends a fixed path to the box. Failures are shown to the user and return false.
     */
    private boolean handleActionStandard(final String url) {
        try {
            URL doswitch = new URL("http://" + mIpAddress + url);
            IOUtilities.getStream(doswitch, true, 10000, ValneBex.getInstance().getProperty("userName"), ValneBex.getInstance().getUserPassword()).close();
            return true;
        } catch (Exception e) {
            String switchfailed = mLocalizer.msg("switchFailed","Failed: the webinterface of the Dbox2 did not answer.");
            JOptionPane.showMessageDialog(null, switchfailed, "Dbox2-Dialog:", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Returns false on any failure without telling the user; the callers then leave the program
     * marked.
     */
    private boolean removeTimer(int id) {
        try {
            URL doswitch = new URL("http://" + mIpAddress + "/fb/timer.dbox2?action=remove&id=" + id);
            IOUtilities.getStream(doswitch, true, 10000, ValneBex.getInstance().getProperty("userName"), ValneBex.getInstance().getUserPassword()).close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates a recording timer on the box. Ids already on the box are collected first, so the new
     * timer's id can afterwards be found as the first unseen one.
     */
    private boolean handleActionRecord(final Program program) {
        try {
            final DboxChannel dboxChannel = mChannelTable.get(program.getChannel());
            if (dboxChannel != null && dboxChannel.getId().trim().length() > 0) {
                saveDboxTimers();

                Calendar start = program.getDate().getCalendar();
                start.set(Calendar.HOUR_OF_DAY, program.getHours());
                start.set(Calendar.MINUTE, program.getMinutes());

                // Alarm and stop are Unix seconds held in an int. Example: a length of 90 minutes
                // puts stop 5400 seconds after alarm.
                int alarm = (int)(start.getTimeInMillis()/1000);
                int stop = alarm + program.getLength() * 60;

                URL doswitch = new URL("http://" + mIpAddress + "/control/timer?action=new&rs=1&channel_id=" + dboxChannel.getId() + "&alarm=" + alarm + "&stop=" + stop);
                IOUtilities.getStream(doswitch, true, 10000, ValneBex.getInstance().
                        getProperty("userName"), ValneBex.getInstance().getUserPassword()).close();
                // This may be -1 when no new id shows up; it is stored anyway.
                programmToTimerIDs.put(program, getDboxTimerID());

                return true;
            }
            else {
             showNoChannelMsg(program);
            }
        } catch (Exception e) {
        
            String switchfailed = mLocalizer.msg("switchFailed","Failed: the webinterface of the Dbox2 did not answer.");
            JOptionPane.showMessageDialog(null, switchfailed, "Dbox2-Dialog:", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Adds the id of every timer now on the box to timerIDs. The list is never cleared, so ids
     * from earlier calls stay excluded as well. Each line must begin with an integer; a line that
     * does not parse, or a failed reading, is thrown to the caller, so no timer is set.
     */
    private void saveDboxTimers() throws Exception {
        try (InputStream ins = IOUtilities.getStream(new URL("http://" + mIpAddress + "/control/timer"), true, 10000,
                ValneBex.getInstance().getProperty("userName"), ValneBex.getInstance().getUserPassword())) {
            BufferedReader webPage = new BufferedReader(new InputStreamReader(ins));
            String line;
            while ((line = webPage.readLine()) != null) {
                timerIDs.add(Integer.parseInt(line.split(" ")[0]));
            }
        }
    }

    /**
     * Returns the first listed timer id that is not in timerIDs, or -1 if none is new or the list
     * cannot be read.
     */
    private int getDboxTimerID() {
        int result = -1;
        try (InputStream ins = IOUtilities.getStream(new URL("http://" + mIpAddress + "/control/timer"), true, 10000,
                ValneBex.getInstance().getProperty("userName"), ValneBex.getInstance().getUserPassword())) {
            BufferedReader webPage = new BufferedReader(new InputStreamReader(ins));
            String line;
            while ((line = webPage.readLine()) != null) {

                int id = Integer.parseInt(line.split(" ")[0]);
                if (!timerIDs.contains(id)) {
                    result = id;
                    break;
                }
            }
        }catch (Exception e) {}
        return result;
    }

    /**
     * Works like handleActionRecord, but creates a type 3 timer that has no stop time.
     */
    private boolean handleActionSwitchInTime(final Program program) {
        try {
            final DboxChannel dboxChannel = mChannelTable.get(program.getChannel());
            if (dboxChannel != null && dboxChannel.getId().trim().length() > 0) {

                saveDboxTimers();

                Calendar start = program.getDate().getCalendar();
                start.set(Calendar.HOUR_OF_DAY, program.getHours());
                start.set(Calendar.MINUTE, program.getMinutes());

                int alarm = (int)(start.getTimeInMillis()/1000);

                URL doswitch = new URL("http://" + mIpAddress + "/control/timer?action=new&type=3&channel_id=" + dboxChannel.getId() + "&alarm=" + alarm);
                IOUtilities.getStream(doswitch, true, 10000, ValneBex.getInstance().
                        getProperty("userName"), ValneBex.getInstance().getUserPassword()).close();

                programmToTimerIDs.put(program, getDboxTimerID());

                return true;
            }

            else {
                showNoChannelMsg(program);
            }
        } catch (Exception e) {

            String switchfailed = mLocalizer.msg("switchFailed","Failed: the webinterface of the Dbox2 did not answer.");
            JOptionPane.showMessageDialog(null, switchfailed, "Dbox2-Dialog:", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Answering yes opens the plugin settings with this device stored as the settings tab's
     * current device.
     */
    private void showNoChannelMsg(final Program program) {
        if (JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(ValneBex.getInstance().getSuperFrame()),
                program.getChannel().getName() + " " + mLocalizer.msg("notAssigned", "is not assigned yet."),
                Localizer.getLocalization("i18n_error"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            ValneBexSettingsTab.mCurrentDevice = this;
            ValneBex.getPluginManager().showSettings(ValneBex.getInstance());
        }
    }

    /**
     * write the data of this object to the output stream<br>
     * use the constructor taking an ObjectInputStream to read the object
     * @param out the data
     * @throws IOException
     */
    protected void writeData(final ObjectOutputStream out) throws IOException {
        // Always writes the newest layout with name and address first. A reader must pass version
        // 3 or later, or the name and address are misread as counts.
        out.writeUTF(mName);
        out.writeUTF(mIpAddress);
        // Each entry is a TV channel followed by its dbox channel. Hashtable order is unspecified,
        // which does no harm because the entries are read back into a table.
        out.writeInt(mChannelTable.size());
        Enumeration<Channel> channels = mChannelTable.keys();
        while (channels.hasMoreElements()) {
            Channel ch = channels.nextElement();
            ch.writeData(out);
            mChannelTable.get(ch).writeData(out);
        }
        out.writeInt(mAvailableChannels.size());
        for (DboxChannel channel : mAvailableChannels) {
            channel.writeData(out);
        }
        out.writeInt(mRecordingPrograms.size());
        for (Program prog : mRecordingPrograms) {
            prog.getDate().writeData(out);
            out.writeUTF(prog.getID());
        }
        out.writeInt(mSwitchingPrograms.size());
        for (Program prog : mSwitchingPrograms) {
            prog.getDate().writeData(out);
            out.writeUTF(prog.getID());
        }
        // Keys are written as date plus program id, which is how the constructor looks the
        // programs up again.
        out.writeInt(programmToTimerIDs.size());
        Enumeration<Program> enu = programmToTimerIDs.keys();
        while (enu.hasMoreElements()) {
            Program prog = enu.nextElement();
            int timerid = programmToTimerIDs.get(prog);
            prog.getDate().writeData(out);
            out.writeUTF(prog.getID());
            out.writeInt(timerid);
        }
    }

    /**
     *
     * @return a hash table with all known channels (last used in settings panel) of this dbox device
     */
    protected Hashtable<Channel, DboxChannel> getChannelTable() {
        // Returns the live table, so changes made by callers affect this device and what writeData
        // stores.
        return mChannelTable;
    }

    /**
     *
     * @return a list with the channels, that are known (last search) and existent on the dbox
     */
    protected ArrayList<DboxChannel> getAvailableChannels() {
        return mAvailableChannels;
    }

    /**
     * set the list of known and existent channels for this dbox
     * @param availableChannels the channels, that were found during the search -- all available channels after search is done
     */
    protected void setAvailableChannels(final ArrayList<DboxChannel> availableChannels) {
        // Keeps the given list itself, not a copy.
        mAvailableChannels = availableChannels;
    }

    /**
     * set the name of this device
     * @param name the new name
     */
    protected void setName(final String name) {
        mName = name;
    }

    /**
     * get the node for this mDevice (e.g for display in the navigation tree)
     * @return the node
     */
    protected PluginTreeNode getNodeForDevice() {
        // Rebuilt on every call from the recording and switching lists.
        PluginTreeNode node = new PluginTreeNode(mName);
        PluginTreeNode recording = node.addNode(mLocalizer.msg("treeRecordings", "Recordings"));
        PluginTreeNode switching = node.addNode(mLocalizer.msg("treeSwitchings", "Time switching"));
        for (Program prog : mRecordingPrograms) {
            recording.addProgram(prog);
        }
        for (Program prog : mSwitchingPrograms) {
            switching.addProgram(prog);
        }
        return node;
    }

    /**
     *
     * @return the device's name
     */
    @Override
    public String toString() {
        return mName;
    }

    /**
     *
     * @return number of all marked programs
     */
    protected int getProgramCount() {
        // A program that is in both lists is counted twice.
        return mRecordingPrograms.size() + mSwitchingPrograms.size();
    }

    /**
     * set the device's ip address
     * @param ipAddress the Ip address or DNS name of this device
     */
    protected void setIpAddress(final String ipAddress) {
        mIpAddress = ipAddress;
    }

    /**
     *
     * @return the Ip address or DNS name of this device
     */
    protected String getIpAddress() {
        return mIpAddress;
    }

    /**
     * Removes all markings caused by this dboxes' switches
     */
    protected void removeAllMarkings() {
        // A program stays marked while any device in the plugin's list still contains it.
        ArrayList<DboxDevice> devices = ValneBex.getInstance().getDevicesArray();
        ArrayList<Program> programs = new ArrayList<Program>(mRecordingPrograms);
        programs.addAll(mSwitchingPrograms);
        for (Program p : programs) {
            boolean found = false;
            for (DboxDevice device : devices) {
                if (device.contains(p)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                p.unmark(ValneBex.getInstance());
            }
        }
    }

    /**
     *
     * @param prog - the program to search in the lists
     * @return true, if the given program is in this devices' switches or timer record lists, false otherwise
     */
    protected boolean contains(final Program prog) {
        for (Program p : mRecordingPrograms) {
            if (p.equals(prog)) {
                return true;
            }
        }

        for (Program p : mSwitchingPrograms) {
            if (p.equals(prog)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the receive target used to send programs to this plugin (e.g. programs added to an existing receive target or deleted from an existing one)
     * @return the receive target specific to this device
     */
    protected ProgramReceiveTarget getReceiveTarget() {
        // The target id joins name and address with "##", so two devices get different targets
        // whenever their name or address differs.
        return new ProgramReceiveTarget(ValneBex.getInstance(), mName,
                mName + "##" + mIpAddress);
    }
}
