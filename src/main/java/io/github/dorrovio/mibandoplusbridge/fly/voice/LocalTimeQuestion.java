/*
 * Answers a few time questions locally from the system clock, returning a Chinese sentence, or
 * null when the text is not one it handles. answer first maps full-width digits and the full-width
 * colon, comma and question mark to ASCII, then trims and lowercases. It then tries, in order, a
 * Spring Festival countdown or date, a US time-zone clock and finally a plain current-time
 * question. containsAny does all keyword matching, and monthDay and clockText format the replies.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/** Local answers for clock, US time zone and Spring Festival questions. */
public abstract class LocalTimeQuestion {
    public static final ZoneId EASTERN = ZoneId.of("America/New_York");
    public static final ZoneId CENTRAL = ZoneId.of("America/Chicago");
    public static final ZoneId PACIFIC = ZoneId.of("America/Los_Angeles");
    /**
     * Must stay in ascending order, because answer takes the first date that is not before today;
     * once the last date has passed, answer returns a fixed reply.
     */
    public static final LocalDate[] SPRING_FESTIVALS = {
            LocalDate.of(2026, 2, 17), LocalDate.of(2027, 2, 6),
            LocalDate.of(2028, 1, 26), LocalDate.of(2029, 2, 13),
            LocalDate.of(2030, 2, 3), LocalDate.of(2031, 1, 23),
            LocalDate.of(2032, 2, 11), LocalDate.of(2033, 1, 31),
            LocalDate.of(2034, 2, 19), LocalDate.of(2035, 2, 8),
            LocalDate.of(2036, 1, 28), LocalDate.of(2037, 2, 15),
            LocalDate.of(2038, 2, 4), LocalDate.of(2039, 1, 24),
            LocalDate.of(2040, 2, 12)
    };

    public static String answer(String text) {
        Clock clock = Clock.systemDefaultZone();
        // text must be non-null; blank input gets no local answer.
        if (text.isBlank() || clock == null) {
            return null;
        }

        StringBuilder normalizedBuilder = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char input = text.charAt(index);
            // Full-width digits are shifted by their offset from the full-width zero, so '５'
            // becomes '5'.
            if (input >= '０' && input <= '９') {
                input = (char) ('0' + input - '０');
            }
            if (input == '：') {
                input = ':';
            } else if (input == '，') {
                input = ',';
            } else if (input == '？') {
                input = '?';
            }
            normalizedBuilder.append(input);
        }

        String normalized = normalizedBuilder.toString().trim().toLowerCase(Locale.ROOT);
        // Tried before the alarm check below, so a countdown word used together with the festival
        // name still gets a festival answer rather than null.
        if (normalized.contains("春节") && containsAny(
                normalized, "还有", "多久", "几天", "距离", "离", "倒计时", "哪一天", "哪天")) {
            LocalDate today = LocalDate.now(clock);
            LocalDate next = null;
            for (LocalDate festival : SPRING_FESTIVALS) {
                // !isBefore includes today, so on the festival day next is today and days is 0.
                if (!festival.isBefore(today)) {
                    next = festival;
                    break;
                }
            }
            if (next == null) {
                return "内置的春节日期只到 2040 年。";
            }
            // A which-day word takes precedence over the countdown, even when both kinds of word
            // appear.
            if (normalized.contains("哪一天") || normalized.contains("哪天")) {
                String weekday;
                switch (next.getDayOfWeek().getValue()) {
                    case 1: weekday = "星期一"; break;
                    case 2: weekday = "星期二"; break;
                    case 3: weekday = "星期三"; break;
                    case 4: weekday = "星期四"; break;
                    case 5: weekday = "星期五"; break;
                    case 6: weekday = "星期六"; break;
                    default: weekday = "星期日"; break;
                }
                return next.getYear() + " 年春节是 " + monthDay(next) + "，"
                        + weekday + "。";
            }
            // For example, today 2026-02-10 and next 2026-02-17 give 7, which produces the
            // countdown sentence.
            long days = ChronoUnit.DAYS.between(today, next);
            if (days == 0L) {
                return "今天是春节，祝你新年快乐！";
            }
            if (days == 1L) {
                return "明天就是春节（" + monthDay(next) + "）。";
            }
            return "距离 " + next.getYear() + " 年春节（" + monthDay(next)
                    + "）还有 " + days + " 天。";
        }

        // The central-time phrase is not in this list, so it only counts when another listed word,
        // such as the word for the US, is also present.
        boolean worldTime = containsAny(
                normalized, "美国", "纽约", "华盛顿", "波士顿", "芝加哥",
                "洛杉矶", "加州", "旧金山", "西雅图", "东部时间",
                "西部时间", "太平洋时间");
        if (worldTime && containsAny(normalized, "几点", "时间", "现在", "now", "what time")) {
            ZonedDateTime now = ZonedDateTime.now(clock);
            boolean pacific = containsAny(
                    normalized, "洛杉矶", "加州", "旧金山", "西雅图",
                    "太平洋时间", "西部时间");
            // Zones are checked in a fixed order: Pacific, then Central, then Eastern. A text that
            // names both a western and an eastern city therefore gets Pacific time.
            if (pacific) {
                return "美国太平洋时间现在是 "
                        + clockText(now.withZoneSameInstant(PACIFIC)) + "。";
            }

            boolean central = containsAny(normalized, "芝加哥", "中部时间");
            if (central) {
                return "美国中部时间现在是 "
                        + clockText(now.withZoneSameInstant(CENTRAL)) + "。";
            }

            boolean eastern = containsAny(
                    normalized, "纽约", "华盛顿", "波士顿", "东部时间");
            ZonedDateTime time = now.withZoneSameInstant(EASTERN);
            if (eastern) {
                return "美国东部时间现在是 "
                        + clockText(time) + "。";
            }

            // Reached when only a general US word matched; both Eastern and Pacific times are
            // given.
            return "美国东部时间现在是 " + clockText(time)
                    + "；太平洋时间现在是 "
                    + clockText(now.withZoneSameInstant(PACIFIC)) + "。";
        }

        // Requests mentioning alarms, reminders or timers get no local answer.
        boolean deviceAlarm = containsAny(
                normalized, "闹钟", "提醒", "计时", "倒计时", "定时", "叫我", "叫醒");
        // A plain clock reply needs one of these exact phrases and no alarm, reminder or timer
        // word; anything else returns null.
        if (deviceAlarm || !containsAny(
                normalized, "现在几点", "几点了", "现在时间", "当前时间",
                "现在是什么时间", "what time", "current time")) {
            return null;
        }

        return "现在是 " + clockText(ZonedDateTime.now(clock)) + "。";
    }

    public static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, 2026-02-17 gives "2月17日".
     */
    public static String monthDay(LocalDate date) {
        return date.getMonthValue() + "月" + date.getDayOfMonth() + "日";
    }

    public static String clockText(ZonedDateTime time) {
        String weekday;
        // getValue runs from 1 for Monday to 7 for Sunday, so the default branch is Sunday.
        switch (time.getDayOfWeek().getValue()) {
            case 1: weekday = "星期一"; break;
            case 2: weekday = "星期二"; break;
            case 3: weekday = "星期三"; break;
            case 4: weekday = "星期四"; break;
            case 5: weekday = "星期五"; break;
            case 6: weekday = "星期六"; break;
            default: weekday = "星期日"; break;
        }
        // For example, 09:05 on Tuesday 17 February gives "09:05，2月17日 星期二"; the hour and minute
        // are zero-padded, but the month and day are not.
        return String.format(
                Locale.CHINA,
                "%02d:%02d，%d月%d日 %s",
                time.getHour(),
                time.getMinute(),
                time.getMonthValue(),
                time.getDayOfMonth(),
                weekday);
    }

}
