package valnebex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * class representing a channel on te dbox
 */
public class DboxChannel {
    private String mName;
    private String mId;

    /**
     * create a new dbox channel
     * @param name the channels name
     * @param id the corosponding dbox-id (e.g. 0002-0000-000a-0000)
     */
    public DboxChannel(final String name, final String id) {
        mName = name;
        mId = id;
    }
    
    /**
     * read the data for this channel and create and object
     * @param in the input stream to read from
     * @return the created object
     * @throws IOException
     */
    public static DboxChannel readData(final ObjectInputStream in) throws IOException {
        // The leading short is consumed but not checked; writeData always writes 1 here.
        in.readShort();
        String name = in.readUTF();
        String id = in.readUTF();
        return new DboxChannel(name, id);
    }
    
    /**
     * write the data of this object to the output stream<br>
     * use the static readData function to read the object
     * @param out
     * @throws IOException
     */
    public void writeData(final ObjectOutputStream out) throws IOException {
        // Field order must match readData: marker short, name, id.
        out.writeShort(1);
        out.writeUTF(mName);
        out.writeUTF(mId);
    }

    /**
     * get the dbox-id for this channel
     * @return dbox-id, as string (e.g. 0002-0000-000a-0000)
     */
    public String getId() {
        return mId;
    }

    /**
     *
     * @return the channel's name as string
     */
    @Override
    public String toString() {
        return mName;
    }

    /**
     *  is this object equal to the given object?
     * @param o the object to compare this object to
     * @return true if both objects represent the same channel, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Two channels are equal only when both id and name match, so the same id under another
        // name counts as a different channel.
        if (! (o instanceof DboxChannel)) {
            return false;
        }
        if (! ((DboxChannel)o).mId.equals(mId) || ! ((DboxChannel)o).mName.equals(mName)) {
            return false;
        }
        return true;
    }

    /**
     * @return a hash code built from id and name, as equals compares them
     */
    @Override
    public int hashCode() {
        return 31 * mId.hashCode() + mName.hashCode();
    }
}
