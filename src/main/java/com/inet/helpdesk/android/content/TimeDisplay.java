/*
 * Turns millisecond time stamps into short labels: a time of day for today, "yesterday" or a
 * weekday name for the previous seven days, and a date for anything older. The day boundaries and
 * the three result caches are static, so every instance shares them, while the formats and label
 * come from each instance's Context. convert rebuilds the day table on first use and again once
 * the computed next midnight has passed, then picks the label by range.
 */
package com.inet.helpdesk.android.content;

import android.content.Context;
import android.util.SparseArray;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.service.HDRPCService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeDisplay {
    /**
     * Keyed by whole seconds since today's midnight.
     */
    private static final SparseArray<String> TIME_CACHE = new SparseArray<>();
    /**
     * Kept in descending order of startTimeStamp, matching DayEntry.compareTo, so binarySearch can
     * be used on it.
     */
    private static final List<DayEntry> DAY_CACHE = new ArrayList<>();
    private static final Map<Long, String> DATE_CACHE = new HashMap<>();
    private static final long ONE_HOUR = 1000l * 60l * 60l;
    private static final long ONE_DAY = ONE_HOUR * 24l;
    private static long nextUpdate = 0;
    private static long oneWeekAgo;
    private static long today;
    private DateFormat timeFormat;
    private SimpleDateFormat weekFormat;
    private DateFormat dateFormat;
    private String lblYesterDay;

    public TimeDisplay(Context context) {
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.weekFormat = new SimpleDateFormat("EEEE", HDRPCService.getDefaultLocale());
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.lblYesterDay = context.getString(R.string.yesterday);
    }

    public String convert(long timeStamp) {
        // nextUpdate starts at 0, so the first call always builds the table; the clear is needed
        // because cacheDays only appends.
        if (System.currentTimeMillis() > nextUpdate) {
            DAY_CACHE.clear();
            cacheDays();
            nextUpdate = today + ONE_DAY;
        }

        // Zero is treated as "no time" and gives an empty string.
        if (timeStamp == 0) {
            return "";
        }

        if (timeStamp >= today) {
            // Example: 09:30:15 today gives (9*3600 + 30*60 + 15) = 34215 as the cache key.
            int ticketSeconds = (int) ((timeStamp - today) / 1000);
            String result = TIME_CACHE.get(ticketSeconds);
            if (result == null) {
                result = timeFormat.format(timeStamp);
                TIME_CACHE.put(ticketSeconds, result);
            }
            return result;
        }

        // Between the start of the seventh day back and today's midnight.
        if (timeStamp >= oneWeekAgo) {
            return getWeekDayLabel(timeStamp);
        }

        Long key = timeStamp / (ONE_HOUR / 60); // one key per minute, so timestamps of the same minute share a cache entry
        String result = DATE_CACHE.get(key);
        if (result == null) {
            result = dateFormat.format(new Date(timeStamp));
            DATE_CACHE.put(key, result);
        }

        return result;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public DateFormat getTimeFormat() {
        return timeFormat;
    }


    /**
     * Sets today to local midnight and fills DAY_CACHE with eight entries holding the last
     * millisecond of each previous day, newest first: yesterday labelled with lblYesterDay, then
     * days 2 to 8 back labelled with their weekday name.
     */
    private void cacheDays() {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        today = cal.getTimeInMillis();
        // Steps back to 23:59:59.999 of yesterday, the end of that day.
        cal.add(Calendar.MILLISECOND, -1);
        DAY_CACHE.add(0, new DayEntry(lblYesterDay, cal.getTimeInMillis()));
        for (int loop = 0; loop < 7; loop++) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            DAY_CACHE.add(new DayEntry(weekFormat.format(cal.getTime()), cal.getTimeInMillis()));
        }
        // The last entry (end of day 8 back) plus one ms is the start of day 7 back; that entry
        // only acts as a lower bound and its label is never returned.
        oneWeekAgo = DAY_CACHE.get(DAY_CACHE.size() - 1).startTimeStamp + 1l;
        // Raising the first entry above today's midnight makes every time stamp from yesterday
        // fall before the second entry.
        DAY_CACHE.get(0).startTimeStamp = today + 1;
    }

    private String getWeekDayLabel(long timeStamp) {
        // Example: yesterday at noon lies between the first entry (today+1) and the second (end of
        // day 2 back), so the insertion point is 1, binarySearch returns -2, the index becomes 0
        // and the label is "yesterday".
        int index = Collections.binarySearch(DAY_CACHE, new DayEntry(null, timeStamp));
        if (index < 0) {
            // the entry before the insertion point is the day containing the time stamp
            index = -(index + 1) - 1;
        }
        return DAY_CACHE.get(index).label;
    }

    private static class DayEntry implements Comparable<DayEntry> {
        private String label;
        private long startTimeStamp;

        public DayEntry(String label, long startTimeStamp) {
            this.label = label;
            this.startTimeStamp = startTimeStamp;
        }

        @Override
        public int compareTo(DayEntry entry) {
            // Reversed comparison: a larger time stamp sorts first.
            return (startTimeStamp < entry.startTimeStamp ? 1 : (startTimeStamp == entry.startTimeStamp ? 0 : -1));
        }
    }

}
