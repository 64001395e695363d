package com.inet.helpdesk.android.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A due date with time, changed part by part by the date and time pickers. The month is 0-based
 * as in {@link Calendar}.
 */
public class DueDateTime implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Calendar calendar = Calendar.getInstance();

	/**
	 * A due date of now.
	 */
	public DueDateTime() {
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * @param millis the due date in milliseconds since the epoch
	 */
	public DueDateTime(long millis) {
		calendar.setTimeInMillis(millis);
	}

	public Date getDate() {
		return calendar.getTime();
	}

	public String getDateDisplay() {
		return new SimpleDateFormat("dd.MM.yyyy").format(getDate());
	}

	public String getTimeDisplay() {
		return new SimpleDateFormat("HH:mm").format(getDate());
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public void setYear(int year) {
		calendar.set(Calendar.YEAR, year);
	}

	public void setMonth(int month) {
		calendar.set(Calendar.MONTH, month);
	}

	public void setDay(int day) {
		calendar.set(Calendar.DAY_OF_MONTH, day);
	}

	public void setHour(int hour) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
	}

	public void setMinute(int minute) {
		calendar.set(Calendar.MINUTE, minute);
	}
}
