// Stand-in for the EPG host program's plug-in API: a tab of the host's settings dialog.
package devplugin;

import javax.swing.JPanel;

public interface SettingsTab {
    JPanel createSettingsPanel();

    /** called when the dialog is closed with OK */
    void saveSettings();
}
