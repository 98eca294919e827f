/*
 * Normalises a voice transcript (full-width digits and colon, a few traditional characters) and
 * maps it to a WatchCommand through a fixed order of keyword checks. Find-phone, pause-music and
 * do-not-disturb are checked first, then app launch, then alarm listing and deletion, and finally
 * timer or alarm setting from an extracted duration or clock time. Durations come from the HOURS,
 * HALF_HOUR and MINUTES patterns, clock times from absoluteTime, and Chinese numerals are read by
 * number and digit. Every non-null result passes through withConfirmation, which sets the
 * confirmed flag from 确认 cues; null means nothing was recognised.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a colloquial voice transcript into a {@link WatchCommand}, or {@code null}
 * when nothing in the text is recognised as a band command.
 *
 * <p>Most cues need either an action verb paired with a band word (闹钟/计时/呼吸…)
 * or a clock time / duration pattern.</p>
 */
public abstract class WatchCommandParser {

    /**
     * Hour 0–23 and minute 0–59, one or two digits each; the digit lookarounds stop it taking part
     * of a longer number, so "123:45" yields no match rather than 23:45.
     */
    public static final Pattern CLOCK = Pattern.compile("(?<!\\d)([01]?\\d|2[0-3]):([0-5]?\\d)(?!\\d)");
    /**
     * Group 1 is the hour, group 2 the whole optional tail, group 3 only a numeric minute; "8点05分"
     * gives group 2 "05分" and group 3 "05", while "七点半" gives group 2 "半" and no group 3.
     */
    public static final Pattern HOUR = Pattern.compile(
            "(?<!\\d)([0-9]{1,2}|[一二两三四五六七八九十]{1,3})\\s*[点时](?:\\s*(半|一刻|三刻|零?([0-9]{1,2}|[一二两三四五六七八九十]{1,3})\\s*分?))?");
    /**
     * Group 2 captures the 半 of "一个半小时", which parse turns into an extra 30 minutes.
     */
    public static final Pattern HOURS = Pattern.compile("([0-9]+|[一二两三四五六七八九十]{1,3})\\s*个?\\s*(半)?\\s*(?:小时|钟头)");
    public static final Pattern MINUTES = Pattern.compile("([0-9]+|[一二两三四五六七八九十]{1,3})\\s*分钟");
    /**
     * Consulted only when HOURS finds nothing, so "半小时" alone counts as 30 minutes.
     */
    public static final Pattern HALF_HOUR = Pattern.compile("半\\s*(?:个)?\\s*(?:小时|钟头)");

    /**
     * Pairs a trigger keyword with the app it launches; entries are scanned in APP_WORDS order.
     */
    private static final class AppWord {
        final String keyword;
        final WatchCommand.WatchApp app;

        AppWord(String keyword, WatchCommand.WatchApp app) {
            this.keyword = keyword;
            this.app = app;
        }
    }

    /** A clock time (hour/minute) or, when {@code relative}, a duration in minutes. */
    public static final class TimeTarget {
        /**
         * When relative is true only minutes is meaningful and parse passes -1 for hour and
         * minute; otherwise hour/minute hold the clock time and minutes is 0.
         */
        final int hour;
        final int minute;
        final int minutes;
        final boolean relative;

        TimeTarget(int hour, int minute, int minutes, boolean relative) {
            this.hour = hour;
            this.minute = minute;
            this.minutes = minutes;
            this.relative = relative;
        }
    }

    // Checked in order; the first keyword contained in the text wins.
    public static final AppWord[] APP_WORDS = new AppWord[] {
            new AppWord("呼吸训练", WatchCommand.WatchApp.BREATHE),
            new AppWord("呼吸", WatchCommand.WatchApp.BREATHE),
            new AppWord("手电筒", WatchCommand.WatchApp.FLASHLIGHT),
            new AppWord("手电", WatchCommand.WatchApp.FLASHLIGHT),
            new AppWord("照明", WatchCommand.WatchApp.FLASHLIGHT),
            new AppWord("支付宝", WatchCommand.WatchApp.ALIPAY),
            new AppWord("卡包", WatchCommand.WatchApp.CARD_WALLET),
            new AppWord("钱包", WatchCommand.WatchApp.CARD_WALLET),
            new AppWord("计时器", WatchCommand.WatchApp.TIMER),
            new AppWord("秒表", WatchCommand.WatchApp.STOPWATCH),
            new AppWord("闹钟", WatchCommand.WatchApp.ALARM),
            new AppWord("天气", WatchCommand.WatchApp.WEATHER),
            new AppWord("设置", WatchCommand.WatchApp.SETTINGS),
            new AppWord("日历", WatchCommand.WatchApp.CALENDAR),
            new AppWord("睡眠", WatchCommand.WatchApp.SLEEP),
            new AppWord("心率", WatchCommand.WatchApp.HEART_RATE),
            new AppWord("血氧", WatchCommand.WatchApp.BLOOD_OXYGEN),
            new AppWord("压力", WatchCommand.WatchApp.STRESS),
            new AppWord("联系人", WatchCommand.WatchApp.CONTACTS),
            new AppWord("通讯录", WatchCommand.WatchApp.CONTACTS),
            new AppWord("待办", WatchCommand.WatchApp.TODO),
    };

    /**
     * Extracts a clock time ("HH:mm", or a colloquial "N点/时" with an optional
     * 半/一刻/三刻/minutes tail), shifted by 下午/晚上/傍晚/中午/凌晨 prefixes;
     * {@code null} when none is found or it is out of range.
     */
    public static TimeTarget absoluteTime(String t) {
        // CLOCK is tried first, so a "7:30" anywhere in the text wins over any 点/时 phrase.
        Matcher clock = CLOCK.matcher(t);
        if (clock.find()) {
            return new TimeTarget(Integer.parseInt(clock.group(1)), Integer.parseInt(clock.group(2)), 0, false);
        }
        Matcher hour = HOUR.matcher(t);
        if (hour.find()) {
            // number yields -1 for an unreadable numeral such as "二二", which the range check below
            // then rejects.
            int h = number(hour.group(1));
            int minute;
            String tail = hour.group(2);
            if (tail != null) {
                switch (tail) {
                    case "半":
                        minute = 30;
                        break;
                    case "一刻":
                        minute = 15;
                        break;
                    case "三刻":
                        minute = 45;
                        break;
                    default:
                        // Only the numeric-minute branch reaches here, and group 3 excludes the
                        // optional 零 and 分 around the minute.
                        minute = number(hour.group(3));
                        break;
                }
            } else {
                minute = 0;
            }
            // Out-of-range values such as "25点" make the whole lookup return null instead of
            // wrapping.
            if (h < 0 || h > 23 || minute < 0 || minute > 59) {
                return null;
            }
            // Only text before the matched time is inspected, so a period word placed after the
            // time has no effect.
            String prefix = t.substring(0, hour.start());
            // Example: "下午三点半" gives h 3, shifted to 15, with minute 30.
            if (containsAny(prefix, "下午", "晚上", "傍晚") && h < 12) {
                h += 12;
            }
            // The stricter bound keeps "中午12点" at 12 while "中午一点" becomes 13.
            if (containsAny(prefix, "中午") && h < 11) {
                h += 12;
            }
            // A 12 after 凌晨 or 晚上 means midnight; 晚上 was skipped above because 12 is not below 12,
            // so "晚上十二点" ends as 0.
            if (containsAny(prefix, "凌晨", "晚上") && h == 12) {
                h = 0;
            }
            return new TimeTarget(h, minute, 0, false);
        }
        return null;
    }

    /**
     * Returns true on the first needle found; with no needles it returns false.
     */
    public static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts exactly one character; both 二 and 两 read as 2, and anything else gives -1.
     */
    public static int digit(String token) {
        if (token == null || token.length() != 1) {
            return -1;
        }
        switch (token.charAt(0)) {
            case '零': return 0;
            case '一': return 1;
            case '二':
            case '两':
                return 2;
            case '三': return 3;
            case '四': return 4;
            case '五': return 5;
            case '六': return 6;
            case '七': return 7;
            case '八': return 8;
            case '九': return 9;
            default: return -1;
        }
    }

    /** Parses an Arabic run or a Chinese numeral up to 99 ("二十五" → 25), else -1. */
    public static int number(String token) {
        if (token == null || token.isBlank()) {
            return -1;
        }
        // Arabic digits parse directly; a run too long for an int returns -1 rather than throwing.
        if (token.matches("\\d+")) {
            try {
                return Integer.parseInt(token);
            } catch (NumberFormatException tooBig) {
                return -1;
            }
        }
        // The position of 十 splits tens from units: "十" → 10, "十五" → 15, "二十" → 20, "二十五" → 25; a
        // bad digit on either side gives -1.
        int shi = token.indexOf('十');
        if (shi < 0) {
            return digit(token);
        }
        int tens = shi == 0 ? 1 : digit(token.substring(0, shi));
        int units = shi == token.length() - 1 ? 0 : digit(token.substring(shi + 1));
        return tens < 0 || units < 0 ? -1 : tens * 10 + units;
    }

    /**
     * raw must be non-null; characters are rewritten one by one so the later patterns only need
     * simplified characters, ASCII digits and an ASCII colon.
     */
    public static WatchCommand parse(String raw) {
        StringBuilder built = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Full-width digits map to ASCII so \d and [0-9] in the patterns match "７".
            if (c >= '０' && c <= '９') {
                c = (char) (c - '０' + '0');
            }
            switch (c) {
                case '點':
                    c = '点';
                    break;
                case '鐘':
                    c = '钟';
                    break;
                case '時':
                    c = '时';
                    break;
                case '計':
                    c = '计';
                    break;
                case '鈴':
                case '\u943a':
                    c = '铃';
                    break;
                case '\u9b27':
                    c = '闹';
                    break;
                // The full-width colon becomes ':' so "７：３０" is found by CLOCK.
                case '：':
                    c = ':';
                    break;
                default:
                    break;
            }
            built.append(c);
        }
        String t = built.toString()
                .replace("分鐘", "分钟")
                .replace("小時", "小时")
                .replace("钟頭", "钟头")
                .replace("\u9b27鈴", "闹铃")
                .trim();
        // Blank or whitespace-only input yields no command.
        if (t.isBlank()) {
            return null;
        }
        // Computed once and applied to whichever command is returned below.
        boolean confirmed = t.startsWith("确认") || containsAny(t, "确认删除", "确认取消");
        // ---- 找手机 / 暂停音乐 / 勿扰: evaluated before the app-launch and
        // alarm/timer families below.
        if (containsAny(t, "找手机", "查找手机", "查找我的手机", "找我的手机", "找一下手机", "手机在哪", "手机在哪里")) {
            return withConfirmation(WatchCommand.of(WatchCommand.Kind.FIND_PHONE), confirmed);
        }
        if (containsAny(t, "暂停音乐", "暂停播放", "停止播放", "把音乐暂停")) {
            return withConfirmation(WatchCommand.of(WatchCommand.Kind.PAUSE_MUSIC), confirmed);
        }
        if (containsAny(t, "勿扰", "免打扰")) {
            // Off verbs are checked before on verbs, so "取消勿扰" disables; a 勿扰 with neither kind of
            // verb falls through to the later checks.
            boolean off = containsAny(t, "关闭", "关掉", "退出", "取消", "解除");
            if (off) {
                return withConfirmation(new WatchCommand(WatchCommand.Kind.SET_DND, -1, -1, 0, false,
                        false, false, null, false), confirmed);
            }
            if (containsAny(t, "打开", "开启", "进入", "设置")) {
                return withConfirmation(new WatchCommand(WatchCommand.Kind.SET_DND, -1, -1, 0, false,
                        false, true, null, false), confirmed);
            }
        }
        // ---- device-local app launch: open-verb + word, or a standalone
        // launch phrase for a few app words that need no "打开".
        WatchCommand.WatchApp app = null;
        // With an open verb the first APP_WORDS keyword in the text picks the app; if none
        // appears, app stays null and parsing continues.
        if (containsAny(t, "打开", "开启", "进入", "启动", "开一下")) {
            for (AppWord word : APP_WORDS) {
                if (t.contains(word.keyword)) {
                    app = word.app;
                    break;
                }
            }
        } else if (t.startsWith("开手电")) {
            app = WatchCommand.WatchApp.FLASHLIGHT;
        } else if (t.startsWith("开支付宝")) {
            app = WatchCommand.WatchApp.ALIPAY;
        } else if (t.startsWith("开卡包") || t.startsWith("开钱包")) {
            app = WatchCommand.WatchApp.CARD_WALLET;
        }
        if (app != null) {
            return withConfirmation(new WatchCommand(WatchCommand.Kind.OPEN_WATCH_APP, -1, -1, 0,
                    false, false, true, app, false), confirmed);
        }
        boolean mentionsAlarm = containsAny(t, "闹钟", "闹鈴", "闹铃");
        boolean mentionsTimer = containsAny(t, "计时", "倒计时", "定时");
        boolean remindStyle = containsAny(t, "提醒我", "叫我", "叫醒我", "喊我");

        // ---- 闹钟管理: list query / delete ----
        if (mentionsAlarm && containsAny(t, "查看", "看看", "有哪些", "列表", "还有几个", "几个闹钟")) {
            return withConfirmation(WatchCommand.of(WatchCommand.Kind.LIST_ALARMS), confirmed);
        }
        boolean cancelVerb = containsAny(t, "取消", "关闭", "关掉", "删除", "删掉", "停止");
        if ((mentionsAlarm || mentionsTimer) && cancelVerb) {
            // An "all" cue deletes every alarm regardless of any time in the text.
            if (containsAny(t, "所有", "全部", "都取消", "都关")) {
                return withConfirmation(new WatchCommand(WatchCommand.Kind.DELETE_ALL_ALARMS, -1, -1, 0,
                        false, true, false, null, false), confirmed);
            }
            // A clock time in the text targets that alarm, e.g. "删除七点的闹钟" gives DELETE_ALARM_AT
            // 7:00; otherwise the next alarm is deleted.
            TimeTarget cancelTarget = absoluteTime(t);
            WatchCommand action;
            if (cancelTarget != null && !cancelTarget.relative) {
                action = new WatchCommand(WatchCommand.Kind.DELETE_ALARM_AT, cancelTarget.hour,
                        cancelTarget.minute, 0, false, false, false, null, false);
            } else {
                action = WatchCommand.of(WatchCommand.Kind.DELETE_NEXT_ALARM);
            }
            return withConfirmation(action, confirmed);
        }

        // ---- duration extraction: hours (or half an hour) plus minutes ----
        int durationMinutes = 0;
        // Example: "一个半小时十分钟" gives 一 × 60 = 60, plus 30 for 半, plus 10 from MINUTES, for 100
        // minutes.
        Matcher hourMatch = HOURS.matcher(t);
        if (hourMatch.find()) {
            durationMinutes += number(hourMatch.group(1)) * 60;
            if (hourMatch.group(2) != null) {
                durationMinutes += 30;
            }
        } else if (HALF_HOUR.matcher(t).find()) {
            durationMinutes += 30;
        }
        Matcher minuteMatch = MINUTES.matcher(t);
        if (minuteMatch.find()) {
            durationMinutes += number(minuteMatch.group(1));
        }
        // A positive duration takes precedence; a clock time is looked up only when no duration
        // was found.
        TimeTarget time = durationMinutes > 0 ? new TimeTarget(-1, -1, durationMinutes, true) : null;
        if (time == null) {
            time = absoluteTime(t);
        }
        // A timer is chosen on a timer word or on any duration, even without a timer word.
        boolean wantsTimer = mentionsTimer || (time != null && time.relative);

        if (wantsTimer) {
            if (time != null && time.relative) {
                return withConfirmation(new WatchCommand(WatchCommand.Kind.SET_TIMER, -1, -1,
                        time.minutes, false, false, false, null, false), confirmed);
            }
            // A timer word with no duration, or with only a clock time, asks for the duration.
            return withConfirmation(WatchCommand.of(WatchCommand.Kind.ASK_DURATION), confirmed);
        }
        if (mentionsAlarm || remindStyle) {
            if (time != null) {
                if (time.relative) {
                    // 闹钟/提醒 phrased as a duration ("2分钟后叫我") is a countdown.
                    return withConfirmation(new WatchCommand(WatchCommand.Kind.SET_TIMER, -1, -1,
                            time.minutes, false, false, false, null, false), confirmed);
                }
                // The daily flag only applies to clock-time alarms.
                boolean daily = containsAny(t, "每天", "每日", "天天");
                return withConfirmation(new WatchCommand(WatchCommand.Kind.SET_ALARM, time.hour, time.minute,
                        0, daily, false, false, null, false), confirmed);
            }
            // Asks for a time only when no time pattern is present; a pattern that absoluteTime
            // rejected, such as "25点", falls through to null instead.
            if (!CLOCK.matcher(t).find() && !HOUR.matcher(t).find()) {
                return withConfirmation(WatchCommand.of(WatchCommand.Kind.ASK_ALARM_TIME), confirmed);
            }
        }
        return null;
    }

    /**
     * Returns the same instance when the flag already matches; otherwise copies every field with
     * the new confirmed value.
     */
    public static WatchCommand withConfirmation(WatchCommand command, boolean desired) {
        if (command.confirmed == desired) {
            return command;
        }
        return new WatchCommand(command.kind, command.hour, command.minute, command.minutes,
                command.daily, command.all, command.enabled, command.app, desired);
    }
}
