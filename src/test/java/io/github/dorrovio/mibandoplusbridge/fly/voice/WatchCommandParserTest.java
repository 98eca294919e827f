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

        // an out-of-range hour is neither an alarm nor a question for the time
        assertNull(WatchCommandParser.parse("24点叫我"));

        // an open verb with an app word launches, even with a time in the text
        WatchCommand open = WatchCommandParser.parse("开启7点的闹钟");
        assertEquals(WatchCommand.Kind.OPEN_WATCH_APP, open.kind);
        assertEquals(WatchCommand.WatchApp.ALARM, open.app);
    }
}
