package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WatchCommandParserTest {
    @Test
    public void clockTimesDurationsAndLaunchesAreTold() {
        WatchCommand alarm = WatchCommandParser.parse("下午3点半叫我");
        assertEquals(WatchCommand.Kind.SET_ALARM, alarm.kind);
        assertEquals(15, alarm.hour);
        assertEquals(30, alarm.minute);

        WatchCommand timer = WatchCommandParser.parse("1个半小时20分钟");
        assertEquals(WatchCommand.Kind.SET_TIMER, timer.kind);
        assertEquals(110, timer.minutes);

        // minutes said with a leading 零, midnight said as 晚上12点, and hours in traditional script
        WatchCommand early = WatchCommandParser.parse("七点零五叫我");
        assertEquals(7, early.hour);
        assertEquals(5, early.minute);
        assertEquals(0, WatchCommandParser.parse("晚上12点叫我").hour);
        assertEquals(180, WatchCommandParser.parse("計時三鐘頭").minutes);

        // an out-of-range hour is neither an alarm nor a question for the time
        assertNull(WatchCommandParser.parse("24点叫我"));

        // an open verb with an app word launches, even with a time in the text
        WatchCommand open = WatchCommandParser.parse("开启7点的闹钟");
        assertEquals(WatchCommand.Kind.OPEN_WATCH_APP, open.kind);
        assertEquals(WatchCommand.WatchApp.ALARM, open.app);
    }
}
