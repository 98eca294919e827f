/*
 * Holds the sleep-protection window as minutes of the day, read from the "features" prefs with
 * defaults 1320 and 480, that is 22:00 to 08:00. Every check reduces minutes modulo 1440 first, so
 * a window may wrap past midnight.
 */
package io.github.dorrovio.mibandoplusbridge.fly.notify;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SleepProtectionSchedule {
    public static final Pattern HOUR = Pattern.compile("^(\\d{1,2})(?::00)?$");

    private SleepProtectionSchedule(){}

    public static Window load(Context context){
        LocalPrefs prefs=LocalPrefs.open(context,"features");
        int start=prefs.json.optInt("sleepProtectionStartMinute",1320);
        int end=prefs.json.optInt("sleepProtectionEndMinute",480);
        // If the stored pair spans under 240 minutes, both values are replaced by the default;
        // otherwise they are kept exactly as stored.
        return isValid(start,end)?new Window(start,end):new Window(1320,480);
    }

    public static Integer parseHour(String text){
        Matcher matcher=HOUR.matcher(text==null?"":text.trim());
        if(!matcher.matches())return null;
        // Only "7" or "07:00" forms match, and both give 420; "7:30" fails the pattern and "24"
        // fails the range, and both of those give null.
        int hour=Integer.parseInt(matcher.group(1));
        return hour<0||hour>23?null:hour*60;
    }

    public static boolean isValid(int startMinute,int endMinute){
        // The span is measured forward from the start, so 1320 to 480 gives 600 and passes, while
        // equal start and end give 0 and fail.
        return forwardMinutes(normalize(startMinute),normalize(endMinute))>=240;
    }

    public static int forwardMinutes(int startMinute,int candidateMinute){
        return Math.floorMod(normalize(candidateMinute)-normalize(startMinute),1440);
    }

    // Morning ends between 06:00 and 08:00 stay protected until 14:00.
    public static boolean inSafetyTail(Window window,int minute){
        int end=normalize(window.endMinute);
        return end>=360&&end<=480&&normalize(minute)>=end&&normalize(minute)<840;
    }

    public static String label(int minuteOfDay){
        // Minutes past the hour are dropped, so 1350 labels as "22:00".
        return String.format(Locale.ROOT,"%02d:00",normalize(minuteOfDay)/60);
    }

    private static int normalize(int minute){
        return Math.floorMod(minute,1440);
    }

    public static final class Window{
        public final int startMinute;
        public final int endMinute;

        public Window(int startMinute,int endMinute){
            this.startMinute=startMinute;
            this.endMinute=endMinute;
        }
    }
}
