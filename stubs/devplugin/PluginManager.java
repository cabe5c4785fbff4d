// Stand-in for the EPG host program's plug-in API: the host's services, implemented by the host.
package devplugin;

public interface PluginManager {
    /** the programme of the host's EPG with this day and id, or null */
    Program getProgram(Date date, String progId);

    /** the host's channels */
    Channel[] getSubscribedChannels();

    /** opens the host's settings dialog on the plug-in's settings tab */
    void showSettings(Plugin plugin);
}
