// Stand-in for the EPG host program's plug-in API: a day of the programme guide.
package devplugin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.util.Calendar;

public class Date {
    private final LocalDate mDay;

    public Date(final LocalDate day) {
        mDay = day;
    }

    public Date(final ObjectInputStream in) throws IOException {
        mDay = LocalDate.ofEpochDay(in.readLong());
    }

    public void writeData(final ObjectOutputStream out) throws IOException {
        out.writeLong(mDay.toEpochDay());
    }

    /** a new calendar at the start of this day */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mDay.getYear(), mDay.getMonthValue() - 1, mDay.getDayOfMonth());
        return calendar;
    }

    public boolean equals(final Object o) {
        return o instanceof Date && ((Date) o).mDay.equals(mDay);
    }

    public int hashCode() {
        return mDay.hashCode();
    }

    public String toString() {
        return mDay.toString();
    }
}
