/*
 * Converts /Date(ms+zone)/ strings and PT…H…M…S duration strings into display text.
 * getMilliseconds extracts epoch milliseconds, which formatDate, getDayOfWeek and getTime then
 * format using the language in Hadir's preferences, and formatDate also follows the calendar
 * setting. convertToAr swaps Western digits for Arabic-Indic ones.
 */
package sa.weltavio.hadir.util;

import android.content.Context;

import com.drasania.hijricalendar.HijriCalendarDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;

/**
 * A class that provides methods for formatting time and date.
 *
 */
public class DateUtils {

    /**
     * Output is dd-MM-yyyy in the device's default time zone unless the calendar preference is
     * exactly h, in which case the Hijri library formats the same instant.
     */
    public static String formatDate(String unformatted) {

        long time = getMilliseconds(unformatted, null);
        String results;
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        if (Hadir.getInstance().getPreferences().getCal().equals("h")) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            results = HijriCalendarDate.getSimpleDate(calendar, 0);
        } else
            results = sdf.format(date);

        if (Hadir.getInstance().getPreferences().getLang()
                .equals("ar"))
            return convertToAr(results);
        return results;
    }

    public static String getDayOfWeek(String unformatted) {

        long time = getMilliseconds(unformatted, null);
        Date date = new Date(time);

        // EE yields the abbreviated day name in the stored language's locale, such as Mon for en.
        SimpleDateFormat sdf = new SimpleDateFormat("EE", new Locale(Hadir
                .getInstance().getPreferences().getLang()));

        return sdf.format(date);
    }

    /**
     * For example, /Date(1500000000000+0300)/ drops its /Date( prefix and is cut at the +, giving
     * 1500000000000, and the zone offset is discarded.
     */
    public static long getMilliseconds(String unformatted, Context ctx) {

        String s = unformatted.replaceAll("^/Date\\(", "");
        String results = "";

        if (s.contains("+")) {
            results = s.substring(0, s.indexOf('+'));
        } else if (s.contains("-")) {
            results = s.substring(0, s.indexOf('-'));
        } else {
            results = s.substring(0, s.indexOf(')'));
        }

        return Long.parseLong(results);
    }

    public static String getTime(String unformatted) {

        long time = getMilliseconds(unformatted, null);
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String results = sdf.format(date);

        if (Hadir.getInstance().getPreferences().getLang()
                .equals("ar"))
            return convertToAr(results);
        return results;
    }

    static Pattern p = Pattern
            .compile("PT(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+)S)?");

    public static String parseTime(String s, Context ctx) {
        String result = "";
        Matcher m = p.matcher(s);
        // The input must contain PT, or find fails and the group calls throw
        // IllegalStateException.
        m.find();
        String hh = m.group(1);
        String mm = m.group(2);
        String ss = m.group(3);
        // Missing parts take the zeros string resource and present ones are zero-padded to two
        // digits, so PT8H30M gives 08:30 followed by the zeros text for seconds.
        hh = hh == null ? ctx.getResources().getString(R.string.zeros)
                : String.format("%02d", Integer.parseInt(hh));
        mm = mm == null ? ctx.getResources().getString(R.string.zeros)
                : String.format("%02d", Integer.parseInt(mm));
        ss = ss == null ? ctx.getResources().getString(R.string.zeros)
                : String.format("%02d", Integer.parseInt(ss));
        result = hh + ":" + mm + ":" + ss;

        if (Hadir.getInstance().getPreferences().getLang()
                .equals("ar"))
            return convertToAr(result);

        return result;
    }

    private static String convertToAr(String str) {
        char arabicChars[] = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))
                    && (str.charAt(i) - 48) < arabicChars.length) {
                builder.append(arabicChars[str.charAt(i) - 48]);
            } else {
                builder.append(str.charAt(i));
            }
        }
        return builder.toString();
    }

}
