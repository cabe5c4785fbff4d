/*
 * Runs the plugin end to end. Each test starts ExampleHost on a sample programme guide with a
 * fresh temporary data folder, adds a device "Box" aimed at a local BoxStandIn server, and maps
 * the host channel of a programme to a dbox channel. Tests trigger context menu entries looked up
 * by device and entry name, then check the server's state string, the programme's marking and the
 * plugin tree. Helpers answer modal dialogs from a second thread, read tree nodes and compute a
 * programme's start time; restart tests store data, or write it by hand, and call start again.
 */
package valnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import devplugin.ActionMenu;
import devplugin.Date;
import devplugin.PluginTreeNode;
import devplugin.Program;
import host.BoxStandIn;
import host.ExampleHost;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** the jobs, driven through the example host and the plug-in against the box stand-in */
public class ValneBexTest {
    /**
     * The dbox channel id mapped to tatort's host channel; state strings are matched against it.
     */
    static final String DAS_ERSTE = "0001-0000-0001-0000";
    /**
     * The text of the dialog shown when the box does not answer, as read back by answer.
     */
    static final String FAILED = "Failed: the webinterface of the Dbox2 did not answer.";

    BoxStandIn box;
    File data;
    ExampleHost host;
    ValneBex plugin;
    DboxDevice device;
    Program tatort;

    @Before
    public void setUp() throws Exception {
        box = new BoxStandIn(0, "stubs/channels.txt", "root", "dbox2");
        // A new folder for each test keeps stored data from leaking between tests.
        data = Files.createTempDirectory("valnebex").toFile();
        // plugin is only set by start, so the properties are set afterwards.
        start();
        plugin.setProperty("userName", "root");
        plugin.setProperty("password", "dbox2");
        device = new DboxDevice("Box");
        // The port is read from the running box, so no test fixes it in advance.
        device.setIpAddress("127.0.0.1:" + box.getPort());
        // Only tatort's host channel is mapped here; other channels, such as ZDF, start
        // unassigned.
        device.getChannelTable().put(tatort.getChannel(), new DboxChannel("Das Erste", DAS_ERSTE));
        plugin.getDevicesArray().add(device);
    }

    @After
    public void tearDown() {
        box.stop();
    }

    /** starts the example host on the sample EPG and the test's data folder */
    void start() throws Exception {
        host = new ExampleHost(new File("stubs/sample.epg"), data);
        // Read after the host is built, so a second start yields the instance of the new host,
        // which has read the stored data.
        plugin = ValneBex.getInstance();
        // Tomorrow's programme is always in the future, so timer entries are offered for it.
        tatort = program(1, "Das Erste_20:15");
    }

    /**
     * day is an offset from today: -1 is yesterday and 0 is today.
     */
    Program program(final int day, final String id) {
        return host.getProgram(new Date(LocalDate.now().plusDays(day)), id);
    }

    /** the entry of the device's submenu for the programme, null if there is none */
    static Action entry(final Program program, final String device, final String name) {
        // Top-level submenus are one per device, headed by the device name; a missing entry
        // returns null, which tests use to assert that an entry is not offered.
        for (ActionMenu menu : ValneBex.getInstance().getContextMenuActions(program).getSubItems()) {
            for (ActionMenu item : menu.getSubItems()) {
                if (menu.getAction().getValue(Action.NAME).equals(device)
                        && item.getAction().getValue(Action.NAME).equals(name)) {
                    return item.getAction();
                }
            }
        }
        return null;
    }

    void click(final Program program, final String name) {
        // Actions run with a null event.
        entry(program, "Box", name).actionPerformed(null);
    }

    /**
     * runs the action on its own thread and answers each dialog it opens with the next value
     * @return the dialogs' messages
     */
    static List<String> answer(final Runnable action, final Object... values) throws Exception {
        // The action gets its own thread because its dialogs are modal and would block the caller
        // until answered.
        Thread thread = new Thread(action);
        thread.start();
        List<String> messages = new ArrayList<String>();
        for (Object value : values) {
            JOptionPane pane = null;
            // Polls every 20 ms, up to 500 times (about 10 s), for a showing dialog and takes its
            // first content component as the option pane.
            for (int i = 0; pane == null && i < 500; i++) {
                Thread.sleep(20);
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof JDialog) {
                        pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    }
                }
            }
            // getMessage returns an Object, so String.valueOf turns it into text.
            messages.add(String.valueOf(pane.getMessage()));
            // a dialog resets its value once it is shown; answer after that
            Thread.sleep(100);
            JOptionPane shown = pane;
            // Runs on the event thread; the input value answers text prompts such as a device name
            // and the value answers option choices such as YES_OPTION, so either kind of dialog
            // closes.
            SwingUtilities.invokeAndWait(() -> {
                shown.setInputValue(value);
                shown.setValue(value);
            });
            // Waiting for the dialog to close keeps the next search from finding the same dialog
            // again.
            while (pane.isShowing()) {
                Thread.sleep(20);
            }
        }
        // The join is bounded, so an action that hangs cannot stop the test forever.
        thread.join(10000);
        return messages;
    }

    /** the programmes under the device's tree node of that index */
    static List<Object> tree(final int device, final int node) {
        List<Object> programs = new ArrayList<Object>();
        // Tests read node 1 of a device, which lists the programmes that have timers.
        PluginTreeNode parent = (PluginTreeNode) ValneBex.getInstance().getRootNode().getChildAt(device).getChildAt(node);
        for (int i = 0; i < parent.getChildCount(); i++) {
            programs.add(parent.getChildAt(i).toString());
        }
        return programs;
    }

    /** the programme's start in Unix seconds */
    static long alarm(final Program program) {
        // getCalendar starts at midnight of the day in the default time zone; for 20:15 the result
        // is that midnight plus 72900 s.
        Calendar start = program.getDate().getCalendar();
        start.set(Calendar.HOUR_OF_DAY, program.getHours());
        start.set(Calendar.MINUTE, program.getMinutes());
        return start.getTimeInMillis() / 1000;
    }

    @Test
    public void switchNow() {
        click(tatort, "Switch now");
        // The trailing space makes the whole id match, not a prefix of a longer one.
        assertTrue(box.state(), box.state().startsWith("channel=" + DAS_ERSTE + " "));
    }

    @Test
    public void recordMarksListsAndOffersRemoval() {
        // An array lets the lambda change the count.
        int[] redraws = {0};
        plugin.getRootNode().setOnUpdate(() -> redraws[0]++);
        click(tatort, "Record");
        assertEquals(1, redraws[0]);
        long alarm = alarm(tatort);
        // The stop time lies 90 × 60 = 5400 s after the alarm.
        assertTrue(box.state(), box.state().contains("[1 rs=1 channel_id=" + DAS_ERSTE + " alarm=" + alarm
                + " stop=" + (alarm + 90 * 60) + "]"));
        assertTrue(tatort.isMarked());
        assertEquals(List.of(tatort.toString()), tree(0, 1));
        // After recording, the Record entry is replaced by a removal entry.
        assertNull(entry(tatort, "Box", "Record"));
        assertTrue(entry(tatort, "Box", "timer removed") != null);
    }

    @Test
    public void switchInTime() {
        click(tatort, "Switch in time");
        assertTrue(box.state(), box.state().contains("[1 type=3 channel_id=" + DAS_ERSTE + " alarm=" + alarm(tatort) + "]"));
        assertTrue(tatort.isMarked());
        assertEquals(List.of(tatort.toString()), tree(0, 1));
    }

    @Test
    public void removeTimer() {
        click(tatort, "Switch in time");
        // Removal must clear the box's timers, unmark the programme, empty the tree node and offer
        // the timer entry again.
        click(tatort, "timer removed");
        assertTrue(box.state(), box.state().endsWith("timers=[]"));
        assertFalse(tatort.isMarked());
        assertEquals(List.of(), tree(0, 1));
        assertTrue(entry(tatort, "Box", "Switch in time") != null);
    }

    @Test
    public void onOffMuteAndVolume() {
        // From the asserted numbers, the volume starts at 50 and moves by 5: one step up gives 55,
        // two steps down give 45.
        click(tatort, "On/off");
        click(tatort, "Mute");
        click(tatort, "Volume +");
        assertTrue(box.state(), box.state().contains("power=off mute=on volume=55"));
        click(tatort, "Volume -");
        click(tatort, "Volume -");
        click(tatort, "Mute");
        click(tatort, "On/off");
        assertTrue(box.state(), box.state().contains("power=on mute=off volume=45"));
    }

    @Test
    public void unassignedChannelOffersTheSettingsOnThatDevice() throws Exception {
        Program news = program(1, "ZDF_21:00");
        // ZDF has no mapping in setUp, so Record opens a dialog first; it is answered with yes,
        // and the dialog that follows with cancel.
        List<String> messages = answer(() -> click(news, "Record"), JOptionPane.YES_OPTION, JOptionPane.CANCEL_OPTION);
        assertEquals("ZDF is not assigned yet.", messages.get(0));
        assertSame(device, ValneBexSettingsTab.mCurrentDevice);
        assertFalse(news.isMarked());
        // No timer may reach the box when the channel is unassigned.
        assertTrue(box.state().endsWith("timers=[]"));
    }

    @Test
    public void boxDown() throws Exception {
        // With the box stopped, each action shows exactly one failure dialog, answered with 0.
        box.stop();
        assertEquals(List.of(FAILED), answer(() -> click(tatort, "Switch now"), 0));
        assertEquals(List.of(FAILED), answer(() -> click(tatort, "Record"), 0));
        assertFalse(tatort.isMarked());
        assertEquals(List.of(FAILED), answer(() -> click(tatort, "Mute"), 0));
    }

    @Test
    public void expiredAndOnAirProgrammesOfferNoTimerInThePast() {
        // Yesterday's programme gets no timer entries; the one that started at midnight today
        // still gets Record but not Switch in time.
        Program yesterday = program(-1, "Das Erste_20:15");
        Program onAir = program(0, "Das Erste_00:00");
        assertNull(entry(yesterday, "Box", "Record"));
        assertNull(entry(yesterday, "Box", "Switch in time"));
        assertTrue(entry(yesterday, "Box", "Switch now") != null);
        assertTrue(entry(onAir, "Box", "Record") != null);
        assertNull(entry(onAir, "Box", "Switch in time"));
    }

    @Test
    public void dataAcrossRestarts() throws Exception {
        click(tatort, "Record");
        // store writes the data into the data folder, and start builds a new host that reads it
        // back.
        host.store();
        start();
        assertEquals("Box", plugin.getDevicesArray().get(0).toString());
        assertTrue(tatort.isMarked());
        assertEquals(List.of(tatort.toString()), tree(0, 1));
        click(tatort, "Switch now");
        assertTrue(box.state(), box.state().startsWith("channel=" + DAS_ERSTE + " "));
        click(tatort, "timer removed");
        assertTrue(box.state(), box.state().endsWith("timers=[]"));
        assertFalse(tatort.isMarked());
    }

    @Test
    public void version2DataWithoutTimerIdStillUnmarks() throws Exception {
        // ValneBex.readData reads no device count below version 3, so the rest is one device's
        // data; it holds tatort's date and ID, and the test expects tatort marked.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(data, "valnebex.dat")))) {
            out.writeShort(2);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1);
            tatort.getDate().writeData(out);
            out.writeUTF(tatort.getID());
            out.writeInt(0);
        }
        // The old single-device address is stored under ipbox, with the colon escaped in
        // Properties syntax.
        Files.writeString(new File(data, "valnebex.prop").toPath(), "ipbox=127.0.0.1\\:" + box.getPort() + "\n");
        start();
        assertEquals("Standard", plugin.getDevicesArray().get(0).toString());
        assertEquals("127.0.0.1:" + box.getPort(), plugin.getDevicesArray().get(0).getIpAddress());
        assertTrue(tatort.isMarked());
        // Version 2 data holds no timer id, so the box cannot find the timer, yet removal still
        // unmarks the programme.
        assertEquals(List.of("Couldn't find timer on your dbox"), answer(() -> entry(tatort, "Standard", "timer removed").actionPerformed(null), 0));
        assertFalse(tatort.isMarked());
        assertEquals(List.of(), tree(0, 1));
    }

    @Test
    public void receivedProgrammesSwitchTheBox() {
        // The target is matched by its target id, so the first device switches.
        plugin.receivePrograms(new Program[] {tatort}, plugin.getProgramReceiveTargets()[0]);
        assertTrue(box.state(), box.state().startsWith("channel=" + DAS_ERSTE + " "));
    }

    @Test
    public void devicesAndCredentials() throws Exception {
        click(tatort, "Record");
        ValneBexSettingsTab tab = (ValneBexSettingsTab) plugin.getSettingsTab();
        tab.createSettingsPanel();
        // The added device becomes selected, so the fields below edit it, and the name typed next
        // replaces "Living room".
        answer(() -> tab.mAdd.doClick(), "Living room");
        tab.mName.setText("Kitchen");
        tab.mAddress.setText("127.0.0.1:" + box.getPort());
        // The password is plugin-wide, so a wrong one makes every device's requests fail until it
        // is corrected.
        tab.mPassword.setText("wrong");
        tab.saveSettings();
        DboxDevice kitchen = plugin.getDevicesArray().get(1);
        assertEquals("Kitchen", kitchen.toString());
        assertEquals(List.of(FAILED), answer(() -> entry(tatort, "Kitchen", "On/off").actionPerformed(null), 0));
        tab.mPassword.setText("dbox2");
        tab.saveSettings();
        entry(tatort, "Kitchen", "On/off").actionPerformed(null);
        assertTrue(box.state(), box.state().contains("power=off"));
        // Selecting Box fires the chooser listener, which saves Kitchen and shows Box; removing
        // Box also unmarks tatort, which Box recorded.
        tab.mDeviceBox.setSelectedItem(device);
        tab.mRemove.doClick();
        tab.saveSettings();
        assertEquals(List.of(kitchen), plugin.getDevicesArray());
        assertFalse(tatort.isMarked());
        assertEquals(1, plugin.getRootNode().getChildCount());
    }

    @Test
    public void searchAndAssignChannels() throws Exception {
        ValneBexSettingsTab tab = (ValneBexSettingsTab) plugin.getSettingsTab();
        tab.createSettingsPanel();
        tab.mSearch.doClick();
        // The empty channel leads the list, hence the empty first element.
        assertEquals("[, Das Erste, ZDF, arte]", device.getAvailableChannels().toString());
        assertEquals(new DboxChannel("Das Erste", DAS_ERSTE), tab.mChoices.get(0).getSelectedItem());
        assertTrue(new HashSet<DboxChannel>(device.getAvailableChannels()).contains(new DboxChannel("Das Erste", DAS_ERSTE)));
        // Row 0 set to the empty channel unassigns tatort's channel; row 1 set to index 2 maps the
        // ZDF row to the second listed box channel.
        tab.mChoices.get(0).setSelectedIndex(0);
        tab.mChoices.get(1).setSelectedIndex(2);
        tab.saveSettings();
        assertNull(device.getChannelTable().get(tatort.getChannel()));
        click(program(1, "ZDF_21:00"), "Switch now");
        assertTrue(box.state(), box.state().startsWith("channel=0002-0000-0002-0000 "));
        box.stop();
        // A failed search leaves the four channels found earlier in place.
        assertEquals(List.of(FAILED), answer(() -> tab.mSearch.doClick(), 0));
        assertEquals(4, device.getAvailableChannels().size());
    }
}
