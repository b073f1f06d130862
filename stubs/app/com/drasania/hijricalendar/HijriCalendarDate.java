/*
 * Stand-in for the outside Hijri calendar library, which no registry serves:
 * only the members the app calls, handing the conversion on to the JDK's
 * java.time.chrono.HijrahDate (Umm al-Qura).
 */
package com.drasania.hijricalendar;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Calendar;

public class HijriCalendarDate {

	private static HijrahDate toHijri(Calendar calendar, int dayAdjustment) {
		LocalDate date = LocalDate.of(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
		return HijrahDate.from(date.plusDays(dayAdjustment));
	}

	/** The Hijri date as dd-MM-yyyy. */
	public static String getSimpleDate(Calendar calendar, int dayAdjustment) {
		HijrahDate date = toHijri(calendar, dayAdjustment);
		return String.format("%02d-%02d-%04d", date.get(ChronoField.DAY_OF_MONTH),
				date.get(ChronoField.MONTH_OF_YEAR), date.get(ChronoField.YEAR));
	}

	public static String getSimpleDateDay(Calendar calendar, int dayAdjustment) {
		return String.valueOf(toHijri(calendar, dayAdjustment).get(ChronoField.DAY_OF_MONTH));
	}

	/** The Hijri month, 1 to 12. */
	public static String getSimpleDateMonth(Calendar calendar, int dayAdjustment) {
		return String.valueOf(toHijri(calendar, dayAdjustment).get(ChronoField.MONTH_OF_YEAR));
	}

	public static String getSimpleDateYear(Calendar calendar, int dayAdjustment) {
		return String.valueOf(toHijri(calendar, dayAdjustment).get(ChronoField.YEAR));
	}
}
