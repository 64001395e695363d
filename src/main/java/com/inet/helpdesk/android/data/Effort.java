package com.inet.helpdesk.android.data;

import java.io.Serializable;

/**
 * An effort of hours and minutes, as entered in the effort picker.
 */
public class Effort implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int hours;
	private final int minutes;

	public Effort(int hours, int minutes) {
		this.hours = hours;
		this.minutes = minutes;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	/**
	 * The effort as shown on its button, e.g. "1:05".
	 */
	@Override
	public String toString() {
		return String.format("%d:%02d", hours, minutes);
	}
}
