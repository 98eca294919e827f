/*
 * Turns a decoded WatchCommand into an action on the band or phone and returns the reply text to
 * speak. Alarm, timer and DND commands build BLE frames with BleV1Codec and send them through
 * BandLiveService. Alarm deletion and listing go through the owner's queryAlarms and deleteAlarms,
 * while music and find-phone use the notify helpers. Destructive alarm commands share one
 * pending-confirmation slot on the owner, guarded by its voiceCommandLock, so the two-step
 * confirmation spans separate calls. weatherContext separately supplies weather text for chat
 * prompts.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.notify.FindPhone;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneMusic;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandScheduleCommand;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceText;
import io.github.dorrovio.mibandoplusbridge.fly.voice.WatchCommand;
import io.github.dorrovio.mibandoplusbridge.fly.voice.WeatherConversationContext;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * Executes decoded voice watch commands over BLE and builds the spoken reply.
 */
public final class WatchCommandExecutor {
    /**
     * Must be assigned before weatherContext or any execute path that reads alarms, the
     * confirmation slot or the service context.
     */
    public BandLiveService owner;

    /**
     * Returns the spoken reply. Throws IllegalArgumentException with a code for a null command,
     * OPEN_WATCH_APP or an unhandled kind.
     */
    public String execute(WatchCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("VOICE_WATCH_COMMAND");
        }
        WatchCommand.Kind kind = command.kind;
        // Destructive alarm commands must be confirmed again within 15 seconds.
        if (kind == WatchCommand.Kind.DELETE_ALL_ALARMS
                || kind == WatchCommand.Kind.DELETE_NEXT_ALARM) {
            long nowMillis = System.currentTimeMillis();
            boolean confirmed;
            // Checking and updating the slot under the owner's lock keeps two overlapping voice
            // commands from both consuming or both arming the same confirmation.
            synchronized (owner.voiceCommandLock) {
                confirmed = command.confirmed
                    && owner.pendingDestructiveKind == kind
                    && nowMillis <= owner.pendingDestructiveUntil;
                // Example: an unconfirmed DELETE_ALL_ALARMS at 100000 ms arms the slot until
                // 115000. A confirmed DELETE_ALL_ALARMS at 110000 passes and clears it. One at
                // 116000, or a confirmed DELETE_NEXT_ALARM, fails and re-arms the slot for its own
                // kind.
                if (confirmed) {
                    owner.pendingDestructiveKind = null;
                    owner.pendingDestructiveUntil = 0L;
                } else {
                    owner.pendingDestructiveKind = kind;
                    owner.pendingDestructiveUntil = nowMillis + 15000L;
                }
            }
            // An unconfirmed request only returns the prompt; nothing is deleted.
            if (!confirmed) {
                return kind == WatchCommand.Kind.DELETE_ALL_ALARMS
                    ? "这会删除全部闹钟。请在 15 秒内再说一次“确认取消所有闹钟”来完成。"
                    : "这会取消最近一个已启用的闹钟。请在 15 秒内再说一次“确认取消闹钟”来完成。";
            }
        }
        switch (command.kind) {
            case SET_TIMER -> {
                // The upper bound of 1439 minutes is 23 h 59 min, which keeps the target inside
                // the next 24 hours.
                if (command.minutes < 1 || command.minutes > 1439) {
                    return "计时需要在 1 分钟到 23 小时 59 分钟之间。";
                }
                // LocalTime wraps past midnight, so 23:30 plus 45 minutes rings at 00:15. The
                // alarm is sent as non-daily at that clock time.
                LocalTime target = LocalTime.now().plusMinutes(command.minutes);
                BandLiveService.sendWatchCommand(BleV1Codec.createAlarm(
                    false, target.getHour(), target.getMinute()));
                // Example: 45 gives the minutes form, 120 gives 2 hours alone, and 90 gives 1 hour
                // and 30 minutes.
                String duration = command.minutes < 60
                    ? command.minutes + " 分钟"
                    : command.minutes % 60 == 0
                    ? command.minutes / 60 + " 小时"
                    : command.minutes / 60 + " 小时 "
                        + command.minutes % 60 + " 分钟";
                return "已设置 " + duration
                    + " 后的提醒，"
                    + BandLiveService.clockText(
                        target.getHour(),
                        target.getMinute())
                    + " 响铃。";
            }
            case SET_ALARM -> {
                BandLiveService.sendWatchCommand(
                    BleV1Codec.createAlarm(
                        command.daily,
                        command.hour,
                        command.minute));
                return "已设置"
                    + (command.daily ? "每天 " : " ")
                    + BandLiveService.clockText(
                        command.hour,
                        command.minute)
                    + " 的闹钟。";
            }
            case DELETE_NEXT_ALARM -> {
                List<BandScheduleCommand.Alarm> alarms =
                    owner.queryAlarms();
                LocalDateTime now = LocalDateTime.now();
                BandScheduleCommand.Alarm next = null;
                // A null or empty list, or one with no enabled alarm, leaves next null and yields
                // the empty-list reply.
                if (alarms != null && !alarms.isEmpty() && now != null) {
                    long soonest = Long.MAX_VALUE;
                    for (BandScheduleCommand.Alarm alarm : alarms) {
                        if (!alarm.enabled) {
                            continue;
                        }
                        int today = now.getDayOfWeek().getValue();
                        // Minutes until the alarm next rings within the coming week;
                        // repeat mode 5 rings only on the days set in repeatFlags.
                        long minutesUntil = Long.MAX_VALUE;
                        // Offsets 0 through 7 cover eight dates, so an alarm whose time already
                        // passed today is still found on the same weekday next week.
                        for (int offset = 0; offset <= 7; offset++) {
                            // getValue numbers Monday 1 through Sunday 7, so day runs 0 for Monday
                            // to 6 for Sunday and picks a bit of repeatFlags. On Wednesday (3),
                            // offset 0 gives day 2 and offset 5 gives day 0.
                            int day = (today - 1 + offset) % 7;
                            if (alarm.repeatMode != 5 || (alarm.repeatFlags & 1 << day) != 0) {
                                LocalDateTime ring = now.toLocalDate().plusDays(offset)
                                    .atTime(alarm.hour, alarm.minute);
                                // Example: at Wednesday 10:00, an 08:00 alarm not in repeat mode 5
                                // fails at offset 0 and rings Thursday 08:00, giving 1320 minutes.
                                if (ring.isAfter(now)) {
                                    minutesUntil = Duration.between(now, ring).toMinutes();
                                    break;
                                }
                            }
                        }
                        // The strict comparison keeps the earlier alarm in list order on ties. An
                        // alarm that never matched keeps Long.MAX_VALUE and is never chosen.
                        if (minutesUntil < soonest) {
                            soonest = minutesUntil;
                            next = alarm;
                        }
                    }
                }
                if (next == null) return "手环里的已启用闹钟列表为空。";
                // Only the single chosen alarm is deleted.
                owner.deleteAlarms(List.of(next));
                return "已取消最近的一个闹钟："
                    + BandLiveService.clockText(
                        next.hour,
                        next.minute)
                    + "。";
            }
            case DELETE_ALL_ALARMS -> {
                List<BandScheduleCommand.Alarm> alarms =
                    owner.queryAlarms();
                // The count spoken is the size of the same list passed to deleteAlarms.
                if (alarms.isEmpty()) return "手环里的闹钟列表为空。";
                owner.deleteAlarms(alarms);
                return "已删除手环里的 "
                    + alarms.size()
                    + " 个闹钟。";
            }
            case DELETE_ALARM_AT -> {
                List<BandScheduleCommand.Alarm> alarms =
                    owner.queryAlarms();
                // Every alarm at the spoken time is removed, enabled or not, so several alarms at
                // one time all go.
                List<BandScheduleCommand.Alarm> matches =
                    alarms.stream()
                        .filter(alarm -> alarm.hour == command.hour
                            && alarm.minute == command.minute)
                        .toList();
                if (matches.isEmpty()) {
                    return "手环里暂无 "
                        + BandLiveService.clockText(
                            command.hour,
                            command.minute)
                        + " 的闹钟。";
                }
                owner.deleteAlarms(matches);
                return "已取消 "
                    + BandLiveService.clockText(
                        command.hour,
                        command.minute)
                    + " 的闹钟。";
            }
            case LIST_ALARMS -> {
                List<BandScheduleCommand.Alarm> alarms =
                    owner.queryAlarms();
                if (alarms.isEmpty()) return "手环里的闹钟列表为空。";
                StringBuilder answer = new StringBuilder();
                answer.append("手环里有 ")
                    .append(alarms.size())
                    .append(" 个闹钟：");
                // At most five times are spoken. With seven alarms the reply gives the count 7,
                // names the first five and ends with the trailing etc. marker.
                int spoken = Math.min(5, alarms.size());
                for (int i = 0; i < spoken; i++) {
                    BandScheduleCommand.Alarm alarm =
                        alarms.get(i);
                    if (i > 0) answer.append('、');
                    answer.append(BandLiveService.clockText(
                        alarm.hour,
                        alarm.minute));
                    // Disabled alarms are still listed, marked as closed.
                    if (!alarm.enabled) {
                        answer.append("（已关闭）");
                    }
                }
                if (alarms.size() > spoken) {
                    answer.append(" 等");
                }
                return answer.append('。').toString();
            }
            case FIND_PHONE -> {
                FindPhone.dispatch(owner, true);
                return "正在让手机响铃。";
            }
            case PAUSE_MUSIC -> {
                // Falls back to native dispatch when the phone session does not take it.
                if (!PhoneMusic.handle(false, 1, 0)) {
                    NativeMusic.dispatch(owner, 1, 0, false);
                }
                return "已暂停手机音乐。";
            }
            case SET_DND -> {
                // The DND state frame goes first, then the phone-rules frame stamped with the
                // current time through activatedAt. The reply depends only on command.enabled.
                BandLiveService.sendWatchCommand(
                    BleV1Codec.state(command.enabled));
                BandLiveService.sendWatchCommand(BleV1Codec.phoneRules(
                    BleV1Codec.activatedAt(
                        System.currentTimeMillis()),
                    command.enabled));
                return command.enabled
                    ? "已打开勿扰模式。"
                    : "已关闭勿扰模式。";
            }
            case OPEN_WATCH_APP -> {
                // This kind is refused here and reported to the caller by its code.
                throw new IllegalArgumentException("VOICE_WATCH_APP_REQUIRES_AIVS");
            }
            case ASK_ALARM_TIME -> {
                return "要设置几点的闹钟？可以说“设置明早七点的闹钟”。";
            }
            case ASK_DURATION -> {
                return "要计时多久？可以说“计时十分钟”或“半小时后提醒我”。";
            }
            default -> {
                throw new IllegalArgumentException("VOICE_WATCH_COMMAND");
            }
        }
    }

    /**
     * Returns weather text for a chat prompt when VoiceText.asks accepts the text. It returns an
     * empty string when there is no weather sync, the text does not ask, or sampling fails.
     */
    public String weatherContext(String text) {
        WeatherSync sync = owner.weatherSync;
        if (sync == null || !VoiceText.asks(text)) return "";
        try {
            // Chat gets a fresh weather sample.
            return WeatherConversationContext.format(WeatherSync.freshSample(sync.snapshot()));
        } catch (Exception error) {
            // Any failure is logged with its code and turned into an empty context, so the chat
            // goes on without weather.
            MacIds.line(sync.context, "WEATHER_CHAT unavailable=" + WeatherSync.code(error));
            return "";
        }
    }
}
