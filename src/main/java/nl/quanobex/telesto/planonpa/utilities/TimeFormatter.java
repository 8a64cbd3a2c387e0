/*
 * Turns a count of seconds into localized text, using plural resources for years, months, days,
 * hours, minutes and seconds. formatPastTime picks the largest unit the value reaches and adds the
 * localized "ago" text, placing it first for French. formatTime picks the largest unit that
 * divides the value exactly, and formatTimeLeft writes hours and minutes with short suffixes. All
 * three share the fixed unit lengths below and read their resources through the Context.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import nl.quanobex.telesto.planonpa.R;

/**
 * Converts seconds to [yyyy] year [MM] months [dd] days [hh] hours [mm] minutes [ss] seconds
 */
public class TimeFormatter {

    /**
     * Years are fixed at 365 days (31,536,000 s) and months at 30 days (2,592,000 s), so twelve
     * months make 360 days, not a year.
     */
    private static final long YEAR = 60 * 60 * 24 * 365;
    private static final long MONTH = 60 * 60 * 24 * 30;
    private static final long DAY = 60 * 60 * 24;
    private static final long HOUR = 60 * 60;
    private static final long MINUTE = 60;

    private final Context context;

    public TimeFormatter(Context context) {
        this.context = context;
    }

    public String formatPastTime(long timeInSeconds) {
        // The division is integer division on longs, so the result is already truncated and
        // Math.round only converts it to int; for 90 seconds, minute is 1, not 2.
        int year = Math.round(timeInSeconds / YEAR);
        int month = Math.round(timeInSeconds / MONTH);
        int day = Math.round(timeInSeconds / DAY);
        int hour = Math.round(timeInSeconds / HOUR);
        int minute = Math.round(timeInSeconds / MINUTE);
        int second = (int) timeInSeconds;

        // The branches test from the largest unit down, so 86,400 seconds is reported in days
        // while 86,399 gives 23 hours; a negative value falls through to the seconds branch.
        if (context.getResources().getConfiguration().locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            if (timeInSeconds >= YEAR) { //in french, 'ago' comes before the amount
                // Formatting with Locale.US keeps the number in ASCII digits whatever the device
                // locale.
                return String.format(Locale.US, "%s %d %s", context.getString(R.string.text_ago), year, context.getResources().getQuantityString(R.plurals.time_years, year));

            } else if (timeInSeconds >= MONTH) {
                return String.format(Locale.US, "%s %d %s", context.getString(R.string.text_ago), month, context.getResources().getQuantityString(R.plurals.time_months, month));

            } else if (timeInSeconds >= DAY) {
                return String.format(Locale.US, "%s %d %s", context.getString(R.string.text_ago), day, context.getResources().getQuantityString(R.plurals.time_days, day));

            } else if (timeInSeconds >= HOUR) {
                return String.format(Locale.US, "%s %d %s", context.getString(R.string.text_ago), hour, context.getResources().getQuantityString(R.plurals.time_hours, hour));

            } else if (timeInSeconds >= MINUTE) {
                return String.format(Locale.US, "%s %d %s", context.getString(R.string.text_ago), minute, context.getResources().getQuantityString(R.plurals.time_minutes, minute));

            } else {
                return String.format(Locale.US, "%s %d %s", context.getString(R.string.text_ago), second, context.getResources().getQuantityString(R.plurals.time_seconds, second));
            }

        } else { //applies for all other locales
            if (timeInSeconds >= YEAR) {
                return String.format(Locale.US, "%d %s %s", year, context.getResources().getQuantityString(R.plurals.time_years, year), context.getString(R.string.text_ago));

            } else if (timeInSeconds >= MONTH) {
                return String.format(Locale.US, "%d %s %s", month, context.getResources().getQuantityString(R.plurals.time_months, month), context.getString(R.string.text_ago));

            } else if (timeInSeconds >= DAY) {
                return String.format(Locale.US, "%d %s %s", day, context.getResources().getQuantityString(R.plurals.time_days, day), context.getString(R.string.text_ago));

            } else if (timeInSeconds >= HOUR) {
                return String.format(Locale.US, "%d %s %s", hour, context.getResources().getQuantityString(R.plurals.time_hours, hour), context.getString(R.string.text_ago));

            } else if (timeInSeconds >= MINUTE) {
                return String.format(Locale.US, "%d %s %s", minute, context.getResources().getQuantityString(R.plurals.time_minutes, minute), context.getString(R.string.text_ago));

            } else {
                return String.format(Locale.US, "%d %s %s", second, context.getResources().getQuantityString(R.plurals.time_seconds, second), context.getString(R.string.text_ago));
            }
        }
    }

    public String formatTime(long timeInSeconds) {
        int year = Math.round(timeInSeconds / YEAR);
        int month = Math.round(timeInSeconds / MONTH);
        int day = Math.round(timeInSeconds / DAY);
        int hour = Math.round(timeInSeconds / HOUR);
        int minute = Math.round(timeInSeconds / MINUTE);
        int second = (int) timeInSeconds;

        // A unit is chosen only when it divides the value exactly, trying the largest first. So
        // 7,200 gives 2 hours, 5,400 is not a whole hour and gives 90 minutes, 61 gives 61
        // seconds, and 0 gives 0 seconds.
        if (timeInSeconds >= YEAR && timeInSeconds % YEAR == 0) {
            return String.format(Locale.US, "%d %s", year, context.getResources().getQuantityString(R.plurals.time_years, year));

        } else if (timeInSeconds >= MONTH && timeInSeconds % MONTH == 0) {
            return String.format(Locale.US, "%d %s", month, context.getResources().getQuantityString(R.plurals.time_months, month));

        } else if (timeInSeconds >= DAY && timeInSeconds % DAY == 0) {
            return String.format(Locale.US, "%d %s", day, context.getResources().getQuantityString(R.plurals.time_days, day));

        } else if (timeInSeconds >= HOUR && timeInSeconds % HOUR == 0) {
            return String.format(Locale.US, "%d %s", hour, context.getResources().getQuantityString(R.plurals.time_hours, hour));

        } else if (timeInSeconds >= MINUTE && timeInSeconds % MINUTE == 0) {
            return String.format(Locale.US, "%d %s", minute, context.getResources().getQuantityString(R.plurals.time_minutes, minute));

        } else {
            return String.format(Locale.US, "%d %s", second, context.getResources().getQuantityString(R.plurals.time_seconds, second));
        }
    }

    /**
     * long time in seconds spread over hours and minutes
     */
    public String formatTimeLeft(long secondsLeft) {
        // Hours are taken first, then minutes from the remainder; leftover seconds are dropped and
        // there is no day unit. Example: 3,725 gives 1 hour, the remaining 125 s give 2 minutes,
        // and 5 s are dropped; 90,000 gives 25 hours.
        long time = secondsLeft;

        String timeLeftString = "";

        if (time >= HOUR) {
            int timeLeft = Math.round(time / HOUR);
            timeLeftString = timeLeft + context.getString(R.string.short_hour);
            time -= timeLeft * HOUR;
        }

        if (time >= MINUTE) {
            // The space is added only when an hour part was already written.
            if (!TextUtils.isEmpty(timeLeftString)) {
                timeLeftString += " ";
            }

            int timeLeft = Math.round(time / MINUTE);
            timeLeftString += timeLeft + context.getString(R.string.short_minute);
            time -= timeLeft * MINUTE;
        }

        // Values from 0 to 59 produce only the zero-minute text, while a negative value passes no
        // check and returns an empty string.
        if (time >= 0 && TextUtils.isEmpty(timeLeftString)) {
            timeLeftString += "0" + context.getString(R.string.short_minute);
        }

        return timeLeftString;
    }

}
