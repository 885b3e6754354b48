/*
 * Plain calendar date-time with conversions to and from text, Unix-style seconds and a day count
 * where day 0 is the first day of year 1 in the proleptic Gregorian calendar. to_epoch and
 * from_epoch go through to_days and from_days, shifted by EPOCH_OFFSET. Months run from 1 to 12
 * and index mdays directly.
 */
package melrarix.hyperplayer;

import java.util.Calendar;

class DateTime
{
    int year;
    int month;
    /**
     * Index 0 is a placeholder so month numbers 1 to 12 index the table directly; month_day
     * returns 29 instead of February's 28 in leap years.
     */
    static int mdays[] = {0,31,28,31,30,31,30,31,31,30,31,30,31};
    int day;
    int week_day;
    int hour;
    int minute;
    int second;
    int msec;

    static DateTime now()
    {
        // Only the date and clock fields are filled; week_day and msec keep their default of 0.
        DateTime t = new DateTime();
        Calendar c = Calendar.getInstance();
        t.year = c.get(Calendar.YEAR);
        t.month = c.get(Calendar.MONTH) + 1;
        t.day = c.get(Calendar.DAY_OF_MONTH);
        t.hour = c.get(Calendar.HOUR_OF_DAY);
        t.minute = c.get(Calendar.MINUTE);
        t.second = c.get(Calendar.SECOND);
        return t;
    }

    // parses yyyy-mm-dd-hh.mm.ss
    int from_str(String s)
    {
        // Needs at least four dash-separated parts, the last holding three dot-separated ones,
        // else returns -1 with no field changed; non-numeric parts throw NumberFormatException.
        String ss[] = s.split("-");
        if(ss.length < 4)
            return -1;
        String sss[] = ss[3].split("\\.");
        if(sss.length < 3)
            return -1;
        year = Integer.parseInt(ss[0]);
        month = Integer.parseInt(ss[1]);
        day = Integer.parseInt(ss[2]);
        hour = Integer.parseInt(sss[0]);
        minute = Integer.parseInt(sss[1]);
        second = Integer.parseInt(sss[2]);
        return 0;
    }

    String to_str() // yyyy-mm-dd hh:mm:ss
    {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    // f receives year, month, day, hour, minute, second in this order
    String format(String f)
    {
        return String.format(f, year, month, day, hour, minute, second);
    }

    void from_epoch(int t)
    {
        msec = 0;
        second = t % 60;
        t = t / 60;
        minute = t % 60;
        t = t / 60;
        hour = t % 24;
        t = t / 24;
        // What remains of t is whole days since the epoch, and adding EPOCH_OFFSET turns it into
        // the day count from_days expects.
        from_days(t + EPOCH_OFFSET);
    }

    int to_epoch()
    {
        int t;
        t = to_days() - EPOCH_OFFSET;
        t *= 24;
        t += hour;
        t *= 60;
        t += minute;
        t *= 60;
        t += second;
        return t;
    }

    int to_days()
    {
        int d;
        // Day count: days of all earlier years, plus the earlier months of this year, plus day
        // minus 1.
        d = day - 1;
        int y = year;
        int m = month;
        d += years_day(y - 1);
        while((--m) > 0)
            d += month_day(y, m);
        return d;
    }

    void from_days(int t)
    {
        int d;
        int y;
        int m;
        // t/365 over-estimates the number of completed years, so d can start at or below zero; the
        // loop then steps back one year at a time until d is positive.
        y = fast_divc(t, 365);
        d = t + 1 - years_day(y);
        y++;
        while(d <= 0)
        {
            y--;
            if(is_leap(y))
                d += 366;
            else
                d += 365;
        }

        m = 1;
        while(true)
        {
            int md = month_day(y, m);
            if(d <= md)
                break;
            d -= md;
            m++;
        }
        year = y;
        month = m;
        day = d;
        // Day 0 gives 1; the epoch's day count of 719162 gives (719162+1)%7 = 4.
        week_day = fast_modc(t + 1, 7);
    }

    /**
     * Equals to_days() of the epoch's first day: 1969*365 + (492 - 19 + 4) = 719162.
     */
    static final int EPOCH_OFFSET = 719162;

    static int years_day(int y)
    {
        // Days in years 1 through y: 365 each plus one per leap year, counted as y/4 - y/100 +
        // y/400.
        return fast_divc(y, 4) - fast_divc(y, 100) + fast_divc(fast_divc(y, 100), 4) + y * 365;
    }

    static int month_day(int y, int m)
    {
        if(is_leap(y) && m == 2)
            return 29;
        else
            return mdays[m];
    }

    static boolean is_leap(int y)
    {
        // Gregorian rule: y%4==0 with y%25!=0 means divisible by 4 but not by 100, and a multiple
        // of 100 is a multiple of 400 exactly when it is a multiple of 16.
        if(fast_modc(y, 16) == 0 || (fast_modc(y, 4) == 0 && fast_modc(y, 25) != 0))
            return true;
        else
            return false;
    }

    static int fast_modc(int n, int d)
    {
        return n % d;
    }

    static int fast_divc(int n, int d)
    {
        return n / d;
    }
}
