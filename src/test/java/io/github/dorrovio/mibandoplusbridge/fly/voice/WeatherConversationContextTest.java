/*
 * Checks WeatherConversationContext.format on a sample with a fractional hour offset. The timezone
 * string 5.5 must be read as +05:30, the publish time must be shown in that zone, and the forecast
 * must be cut to the two days starting at the local today.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import static org.junit.Assert.assertEquals;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Day;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Sample;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class WeatherConversationContextTest {
    @Test
    public void formatReadsAnHourOffsetAndWritesTwoDaysFromTheLocalToday() {
        ZoneOffset zone = ZoneOffset.ofHoursMinutes(5, 30);
        Sample sample = new Sample();
        sample.timezone = "5.5";
        sample.unit = "c";
        sample.cityName = "孟买";
        sample.locationName = "孟买";
        // 20:00 UTC is 01:30 of 18 December at +05:30, so the 17th is a past day there
        sample.publishedAtMs = LocalDate.of(2026, 12, 17).atTime(20, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        sample.conditionCode = 1;
        sample.temperature = 24.4;
        List<Day> daily = new ArrayList<>();
        for (int d = 17; d <= 20; d++) {
            long start = LocalDate.of(2026, 12, d).atStartOfDay().toInstant(zone).toEpochMilli();
            // Day d has low 18+(d−17) and high 30+(d−17), so the 18th gives 19~31 and the 19th
            // gives 20~32, as the expected text shows. The 17th is dropped as past and the 20th as
            // beyond two days.
            daily.add(new Day(start, 0, d == 18 ? 1 : 0, 18 + d - 17, 30 + d - 17));
        }
        sample.daily = daily;
        assertEquals("本轮本机天气快照（仅用于回答当前问题）：\n地点：孟买\n现在：多云，24°C。\n"
                + "数据发布时间：12月18日 01:30。\n"
                + "预报：12月18日 星期五 晴转多云，19°C~31°C；12月19日 星期六 晴，20°C~32°C。",
                WeatherConversationContext.format(sample));
    }
}
