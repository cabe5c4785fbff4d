// Stand-in for the EPG host program: a short example host that loads the plug-in, serves it the
// programmes of an EPG file, shows them with the plug-in's menu and tree, and keeps the plug-in's
// settings and data in a folder. Start: java -cp target/classes host.ExampleHost <EPG file> <data folder>
// An EPG line: day offset from today;HH:mm;length in minutes;channel;title
package host;

import devplugin.ActionMenu;
import devplugin.Channel;
import devplugin.Date;
import devplugin.Plugin;
import devplugin.PluginManager;
import devplugin.PluginTreeNode;
import devplugin.Program;
import devplugin.ProgramReceiveTarget;
import devplugin.SettingsTab;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * Reads each EPG line with five semicolon fields, skipping any other, into a Program dated today
 * plus the offset, with one Channel per distinct name in order of first use and the id
 * channel_HH:mm, so "1;20:15;90;One;News" gives tomorrow 20:15, 90 minutes, id One_20:15.
 * Registration as plug-in manager comes before valnebex.ValneBex is created by reflection, then
 * its settings and data are loaded where their files exist. show() lists the programmes, orange
 * when marked, with a right-click menu of the plug-in's actions and one Send to item per receive
 * target; the tree's update callback reloads the model, expands its rows and repaints the list on
 * the event thread. Closing the window stores settings, then data; getProgram searches the list
 * for matching day and id.
 */
public class ExampleHost implements PluginManager {
    private final ArrayList<Program> mPrograms = new ArrayList<Program>();
    private final Channel[] mChannels;
    private final File mSettingsFile;
    private final File mDataFile;
    private final Plugin mPlugin;
    private JFrame mFrame;

    /** reads the EPG file, creates the plug-in and gives it its settings and data */
    public ExampleHost(final File epgFile, final File dataFolder) throws Exception {
        LinkedHashMap<String, Channel> channels = new LinkedHashMap<String, Channel>();
        for (String line : Files.readAllLines(epgFile.toPath())) {
            String[] field = line.split(";", 5);
            if (field.length == 5) {
                Channel channel = channels.computeIfAbsent(field[3], name -> new Channel(name, name));
                String[] time = field[1].split(":");
                mPrograms.add(new Program(channel, new Date(LocalDate.now().plusDays(Integer.parseInt(field[0]))),
                        Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(field[2]), field[4],
                        field[3] + "_" + field[1]));
            }
        }
        mChannels = channels.values().toArray(new Channel[0]);
        mSettingsFile = new File(dataFolder, "valnebex.prop");
        mDataFile = new File(dataFolder, "valnebex.dat");
        Plugin.setPluginManager(this);
        mPlugin = (Plugin) Class.forName("valnebex.ValneBex").getDeclaredConstructor().newInstance();
        Properties settings = new Properties();
        if (mSettingsFile.exists()) {
            try (InputStream in = new FileInputStream(mSettingsFile)) {
                settings.load(in);
            }
        }
        mPlugin.loadSettings(settings);
        if (mDataFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mDataFile))) {
                mPlugin.readData(in);
            }
        }
    }

    /** stores the plug-in's settings and data */
    public void store() throws IOException {
        mDataFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(mSettingsFile)) {
            mPlugin.storeSettings().store(out, null);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mDataFile))) {
            mPlugin.writeData(out);
        }
    }

    public Program getProgram(final Date date, final String progId) {
        for (Program program : mPrograms) {
            if (program.getDate().equals(date) && program.getID().equals(progId)) {
                return program;
            }
        }
        return null;
    }

    public Channel[] getSubscribedChannels() {
        return mChannels;
    }

    public void showSettings(final Plugin plugin) {
        SettingsTab tab = plugin.getSettingsTab();
        if (JOptionPane.showConfirmDialog(mFrame, tab.createSettingsPanel(), "Settings", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            tab.saveSettings();
        }
    }

    private static JMenuItem toMenuItem(final ActionMenu menu) {
        if (menu.getSubItems() == null) {
            return new JMenuItem(menu.getAction());
        }
        JMenu subMenu = new JMenu(menu.getAction());
        for (ActionMenu item : menu.getSubItems()) {
            subMenu.add(toMenuItem(item));
        }
        return subMenu;
    }

    /** the window: programmes (marked ones orange) with the plug-in's menu, the plug-in's tree, Settings */
    public void show() {
        mFrame = new JFrame("Example host");
        mPlugin.setParentFrame(mFrame);
        JList<Program> list = new JList<Program>(mPrograms.toArray(new Program[0]));
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(final JList<?> l, final Object value, final int index,
                    final boolean selected, final boolean focus) {
                super.getListCellRendererComponent(l, value, index, selected, focus);
                if (((Program) value).isMarked()) {
                    setBackground(Color.ORANGE);
                }
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mousePressed(final MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (SwingUtilities.isRightMouseButton(e) && index >= 0) {
                    Program program = mPrograms.get(index);
                    JPopupMenu popup = new JPopupMenu();
                    popup.add(toMenuItem(mPlugin.getContextMenuActions(program)));
                    for (ProgramReceiveTarget target : mPlugin.getProgramReceiveTargets()) {
                        JMenuItem send = new JMenuItem("Send to " + target);
                        send.addActionListener(a -> mPlugin.receivePrograms(new Program[] {program}, target));
                        popup.add(send);
                    }
                    popup.show(list, e.getX(), e.getY());
                }
            }
        });
        PluginTreeNode root = mPlugin.getRootNode();
        DefaultTreeModel model = new DefaultTreeModel(root);
        JTree tree = new JTree(model);
        root.setOnUpdate(() -> SwingUtilities.invokeLater(() -> {
            model.reload();
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
            list.repaint();
        }));
        root.update();
        JButton settings = new JButton("Settings");
        settings.addActionListener(e -> showSettings(mPlugin));
        mFrame.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(tree)));
        mFrame.add(settings, BorderLayout.SOUTH);
        mFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                try {
                    store();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        mFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mFrame.setSize(900, 500);
        mFrame.setVisible(true);
    }

    public static void main(final String[] args) throws Exception {
        ExampleHost host = new ExampleHost(new File(args[0]), new File(args[1]));
        SwingUtilities.invokeLater(host::show);
    }
}
