/*
 * Builds the Chinese weather text for one voice question-and-answer turn from a single Sample
 * snapshot. format resolves the snapshot's time zone first, because the publish time, the "today"
 * cutoff and each forecast date all depend on it. It then appends current conditions, the publish
 * time and up to two forecast days. conditionName, temperature, airQuality and windDirection turn
 * raw numbers into the words that format writes.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Day;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Sample;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * 将刚收到的天气快照整理为只用于当前一问一答的上下文。
 */
public abstract class WeatherConversationContext {

    /**
     * Forecast day label with month, day and full weekday name in Chinese, used for each kept
     * forecast entry.
     */
    public static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("M月d日 EEEE", Locale.CHINA);
    /**
     * Publish-time label with month, day and 24-hour time, rendered in the resolved zone.
     */
    public static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("M月d日 HH:mm", Locale.CHINA);

    public static String format(Sample sample) {
        long publishedMillis = sample.publishedAtMs;
        Double temperature = sample.temperature;
        Double pressure = sample.pressure;
        Integer uvIndex = sample.uvIndex;
        Integer windDegree = sample.windDegree;
        String unit = sample.unit;
        String timezone = sample.timezone;
        ZoneId zone;
        // A missing or blank zone falls back to UTC, so the publish time and every date below are
        // then UTC values.
        if (timezone == null || timezone.isBlank()) {
            zone = ZoneOffset.UTC;
        } else {
            // 先按小时偏移解析，不是数字时再按时区名解析
            try {
                // Numeric zones are hour offsets and may be fractional: "8" gives 28800 seconds
                // (+08:00), and "5.5" gives 19800 (+05:30).
                double hours = Double.parseDouble(timezone);
                zone = ZoneOffset.ofTotalSeconds(
                        (int) Math.round(hours * 3600D));
            } catch (NumberFormatException notNumeric) {
                try {
                    // Not a number, so the string is tried as a region ID such as Asia/Shanghai,
                    // and an unknown ID falls back to UTC.
                    zone = ZoneId.of(timezone);
                } catch (RuntimeException invalidZone) {
                    zone = ZoneOffset.UTC;
                }
            } catch (RuntimeException invalidZone) {
                // A numeric offset outside the allowed range, for example "20" hours, makes
                // ofTotalSeconds throw, and that also lands on UTC.
                zone = ZoneOffset.UTC;
            }
        }
        StringBuilder text = new StringBuilder();
        text.append("本轮本机天气快照（仅用于回答当前问题）：\n");
        text.append("地点：").append(sample.cityName);
        // The finer location name is added in parentheses only when it differs from the city name.
        if (!sample.locationName.equals(sample.cityName)) {
            text.append("（").append(sample.locationName).append("）");
        }
        text.append('\n');
        text.append("现在：").append(conditionName(sample.conditionCode))
                .append('，').append(temperature(temperature, unit));
        // Each optional field is appended only when present and carries its own leading comma, so
        // an absent field leaves no gap.
        if (sample.humidityPercent != null) {
            text.append("，湿度 ").append(sample.humidityPercent).append('%');
        }
        if (sample.aqi != null) {
            text.append("，空气质量指数 ").append(sample.aqi)
                    .append('（').append(airQuality(sample.aqi))
                    .append('）');
        }
        if (sample.windPower != null) {
            text.append("，风力 ").append(sample.windPower).append(" 级");
            // Wind direction is shown only together with wind power, so a degree without a power
            // value is dropped.
            if (windDegree != null) {
                text.append("（").append(windDirection(windDegree)).append("风）");
            }
        }
        if (uvIndex != null) {
            text.append("，紫外线指数 ").append(uvIndex);
        }
        if (pressure != null) {
            // 数值过大时视为帕斯卡，换算为百帕
            double hectopascals = pressure >= 80_000D
                    ? pressure / 100D : pressure;
            text.append("，气压 ")
                    .append(Math.round(hectopascals)).append(" hPa");
        }
        text.append("。\n");
        text.append("数据发布时间：")
                .append(TIME.format(Instant.ofEpochMilli(publishedMillis)
                        .atZone(zone))).append("。\n");
        // Forecast days dated before the publish date in the same zone are stale and are skipped.
        LocalDate today = Instant.ofEpochMilli(publishedMillis)
                .atZone(zone).toLocalDate();
        int written = 0;
        for (Day day : sample.daily) {
            LocalDate date = Instant.ofEpochMilli(day.timeMs)
                    .atZone(zone).toLocalDate();
            if (date.isBefore(today)) continue;
            // The forecast label goes before the first kept day, and a semicolon separates each
            // later day.
            if (written == 0) {
                text.append("预报：");
            } else {
                text.append("；");
            }
            text.append(DATE.format(date))
                    .append(' ').append(conditionName(day.dayCode));
            // When the night code differs from the day code, the entry shows a day-to-night
            // transition joined by 转.
            if (day.nightCode != day.dayCode) {
                text.append("转").append(conditionName(day.nightCode));
            }
            text.append("，").append(temperature(day.minTemp, unit))
                    .append('~')
                    .append(temperature(day.maxTemp, unit));
            written++;
            // At most two kept days are written, taken as the earliest ones in list order.
            if (written == 2) {
                break;
            }
        }
        // When no day is kept, the whole forecast line is omitted.
        if (written > 0) {
            text.append("。\n");
        }
        // trim removes the final newline left by the last appended line.
        return text.toString().trim();
    }

    /** 将 OHealth 天气编号转换为中文天气名称。 */
    public static String conditionName(int code) {
        // The code is first mapped through BleV1Codec.fromOHealth, and any result outside 0 to 33
        // gives a placeholder saying the condition is unconfirmed.
        switch (BleV1Codec.fromOHealth(code)) {
            case 0: return "晴";
            case 1: return "多云";
            case 2: return "阴";
            case 3: return "阵雨";
            case 4: return "雷阵雨";
            case 5: return "冰雹";
            case 6: return "雨夹雪";
            case 7: return "小雨";
            case 8: return "中雨";
            case 9: return "大雨";
            case 10: return "暴雨";
            case 11: return "大暴雨";
            case 12: return "特大暴雨";
            case 13: return "阵雪";
            case 14: return "小雪";
            case 15: return "中雪";
            case 16: return "大雪";
            case 17: return "暴雪";
            case 18: return "薄雾";
            case 19: return "冻雨";
            case 20: return "沙尘暴";
            case 21: return "小到中雨";
            case 22: return "中到大雨";
            case 23: return "大雨到暴雨";
            case 24: return "暴雨到大暴雨";
            case 25: return "大暴雨到特大暴雨";
            case 26: return "小到中雪";
            case 27: return "中到大雪";
            case 28: return "大到暴雪";
            case 29: return "浮尘";
            case 30: return "大风";
            case 31: return "强沙尘暴";
            case 32: return "大雾";
            case 33: return "雪";
            default: return "天气状况待确认";
        }
    }

    public static String temperature(double value, String unit) {
        // Only the exact lowercase unit "f" is converted, and any other unit, including null, is
        // taken as Celsius. Example: 68 becomes (68-32)*5/9 = 20, giving "20°C".
        double celsius = "f".equals(unit) ? (value - 32D) * 5D / 9D : value;
        return Math.round(celsius) + "°C";
    }

    private static String airQuality(int aqi) {
        // Upper bounds are inclusive: 50 gives 优, 51 gives 良, and anything over 300 gives 严重污染.
        if (aqi <= 50) return "优";
        if (aqi <= 100) return "良";
        if (aqi <= 150) return "轻度污染";
        if (aqi <= 200) return "中度污染";
        if (aqi <= 300) return "重度污染";
        return "严重污染";
    }

    private static String windDirection(int degree) {
        String[] names = {"北", "东北", "东", "东南",
                "南", "西南", "西", "西北"};
        // Each name covers 45 degrees centred on its bearing. For example, 350/45 rounds to 8 and
        // wraps to 0 (north), while -90 gives -2, which floorMod wraps to 6 (west).
        int index = Math.floorMod(Math.round(degree / 45F), 8);
        return names[index];
    }
}
