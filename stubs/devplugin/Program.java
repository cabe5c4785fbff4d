// Stand-in for the EPG host program's plug-in API: a programme of the host's EPG.
package devplugin;

import java.util.HashSet;

/**
 * Derives the start from the day's calendar plus hours and minutes: 20:15 lasting 90 minutes ends
 * at day start plus 78,300,000 ms; one marking plug-in suffices for isMarked.
 */
public class Program {
    private final Channel mChannel;
    private final Date mDate;
    private final int mHours;
    private final int mMinutes;
    private final int mLength;
    private final String mTitle;
    private final String mId;
    private final HashSet<Plugin> mMarkers = new HashSet<Plugin>();

    public Program(final Channel channel, final Date date, final int hours, final int minutes,
            final int length, final String title, final String id) {
        mChannel = channel;
        mDate = date;
        mHours = hours;
        mMinutes = minutes;
        mLength = length;
        mTitle = title;
        mId = id;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public Date getDate() {
        return mDate;
    }

    public int getHours() {
        return mHours;
    }

    public int getMinutes() {
        return mMinutes;
    }

    /** the length in minutes */
    public int getLength() {
        return mLength;
    }

    public String getID() {
        return mId;
    }

    private long startMillis() {
        return mDate.getCalendar().getTimeInMillis() + (mHours * 60L + mMinutes) * 60000L;
    }

    /** true when the programme has ended */
    public boolean isExpired() {
        return startMillis() + mLength * 60000L <= System.currentTimeMillis();
    }

    /** true while the programme runs */
    public boolean isOnAir() {
        return startMillis() <= System.currentTimeMillis() && !isExpired();
    }

    public void mark(final Plugin plugin) {
        mMarkers.add(plugin);
    }

    public void unmark(final Plugin plugin) {
        mMarkers.remove(plugin);
    }

    public boolean isMarked() {
        return !mMarkers.isEmpty();
    }

    public String toString() {
        return mDate + " " + String.format("%02d:%02d", mHours, mMinutes) + " " + mChannel + ": " + mTitle;
    }
}
