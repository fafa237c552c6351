/*
 * Parses W3C date-time strings, from a bare year up to a full time with a zone, into a Date,
 * returning null for null or non-matching input. The pattern and the UTC zone are built on first
 * call and cached in static fields. A missing month or day defaults to 1 and missing time parts to
 * 0, and the zone offset is then removed so the result is the UTC instant.
 */
package com.altero.pugpig.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils
{
    private static Pattern dateRegex = null;
    private static TimeZone tzUTC = null;

    public static Date dateWithW3CDTFString(String string) {
        if (string == null)
            return null;

        if (dateRegex == null) {
            // Groups: 1 year, 2 month, 3 day, 4 and 5 hour and minute, 6 optional seconds, 7 Z, 8
            // to 10 offset sign, hours and minutes. Fractional seconds are matched but not kept,
            // and a time must carry Z or an offset.
            String datePattern = "^\\s*([0-9]{4})(?:-([0-9]{2})(?:-([0-9]{2})(?:T([0-9]{2}):([0-9]{2})(?::([0-9]{2})(?:\\.[0-9]+)?)?(?:(Z)|(?:([-+])([0-9]{2}):([0-9]{2}))))?)?)?\\s*$";
            dateRegex = Pattern.compile(datePattern);
        }

        if (tzUTC == null) {
            tzUTC = TimeZone.getTimeZone("UTC");
        }

        Matcher match = dateRegex.matcher(string);
        if (!match.matches())
            return null;

        int year = 0;
        int month = 1;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int tzOffset = 0;

        year = Integer.parseInt(match.group(1));
        if (match.group(2) != null) {
            month = Integer.parseInt(match.group(2));
            if (match.group(3) != null) {
                day = Integer.parseInt(match.group(3));
                if (match.group(4) != null) {
                    hour = Integer.parseInt(match.group(4));
                    minute = Integer.parseInt(match.group(5));
                    if (match.group(6) != null)
                        second = Integer.parseInt(match.group(6));
                    if (match.group(8) != null) {
                        String tzSign = match.group(8);
                        int tzHour = Integer.parseInt(match.group(9));
                        int tzMinute = Integer.parseInt(match.group(10));
                        // Offset in seconds: +02:30 gives (2 * 60 + 30) * 60 = 9000, negated for a
                        // minus sign; Z leaves it 0.
                        tzOffset = (tzHour * 60 + tzMinute) * 60;
                        if (tzSign.equals("-"))
                            tzOffset = -tzOffset;
                    }
                }
            }
        }

        // Calendar months are zero-based, hence month - 1. The fields are computed in UTC once the
        // zone is set, and subtracting the offset turns 10:30 at +02:30 into 08:00 UTC.
        Calendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        calendar.setTimeZone(tzUTC);
        calendar.add(Calendar.SECOND, -tzOffset);
        return calendar.getTime();
    }
}
