// Stand-in for the EPG host program's plug-in API: a channel of the host.
package devplugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Channel {
    private final String mId;
    private final String mName;

    public Channel(final String id, final String name) {
        mId = id;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** stores the channel by its id */
    public void writeData(final ObjectOutputStream out) throws IOException {
        out.writeUTF(mId);
    }

    /** the host's channel of the stored id, or null when the host has it no more */
    public static Channel readData(final ObjectInputStream in, final boolean onlySubscribed) throws IOException {
        String id = in.readUTF();
        for (Channel channel : Plugin.getPluginManager().getSubscribedChannels()) {
            if (channel.mId.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    public String toString() {
        return mName;
    }
}
