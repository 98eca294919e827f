/*
 * Fills one of three screens from a list loaded off the UI thread: classId 0 rebuilds the voice
 * conversation history in MainActivity, 1 shows the sleep interruption label, and any other value
 * rebuilds the step audit list in BandDetailsActivity. The caller sets host, items and generation
 * before posting the runnable. run casts these to the types its branch expects, so a mismatched
 * host or item type throws ClassCastException. Each branch first compares generation with the
 * activity's current counter and returns without touching views when a newer load has started.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import androidx.appcompat.app.AppCompatActivity

import io.github.dorrovio.mibandoplusbridge.fly.data.StepAggregateAuditStore
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthSleepPlan
import io.github.dorrovio.mibandoplusbridge.fly.integration.BandDetailsActivity
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import io.github.dorrovio.mibandoplusbridge.fly.ui.`BridgeScreen$MiuixCard`
import io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceConversationHistory

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Comparator
import java.util.Locale

// Renders a loaded list on the UI thread; classId picks the screen, and results from a stale generation are dropped.
class LoadedListRenderer(private val classId: Byte) : Runnable {
    /**
     * Cast in run to MainActivity for classId 0 and to BandDetailsActivity otherwise; it must be
     * assigned before run, or run throws.
     */
    internal lateinit var host: AppCompatActivity
    internal lateinit var items: List<*>
    internal var generation = 0

    override fun run() {
        when (classId.toInt()) {
            0 -> {
                val activity = host as MainActivity
                val entries = items
                val request = generation
                val historyList = activity.voiceHistoryList
                val summary = activity.voiceHistorySummary
                // Besides a stale generation, a missing history list or summary view also stops
                // drawing, since there is nowhere to put the rows.
                if (request != activity.voiceHistoryRequest || historyList == null ||
                    summary == null
                ) return
                historyList.removeAllViews()
                if (entries.isEmpty()) {
                    summary.text = "本机对话记录为空。"
                    activity.voiceAssistantPage.bodyText(
                        activity.voiceAssistantPage.card(historyList),
                        "手环完成一次语音问答后，用户原话和助手回复会出现在这里。"
                    )
                    return
                }
                // The first entry is reported as the newest, so the list is expected newest first.
                val latest = Instant.ofEpochMilli((entries[0] as VoiceConversationHistory.Entry).timeMs)
                    .atZone(ZoneId.systemDefault())
                summary.text = "本机已保存 ${entries.size} 条，最新一条是 ${
                    latest.format(DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA))
                }。"
                // currentDay starts null, so the first entry always opens a day card. Later
                // entries open a new card only when their local date differs from the previous
                // entry's; for example, entries at 23:50 and at 00:10 the next day land in two
                // cards.
                var dayCard = null as `BridgeScreen$MiuixCard`?
                var currentDay = null as LocalDate?
                for (item in entries) {
                    val entry = item as VoiceConversationHistory.Entry
                    val time = Instant.ofEpochMilli(entry.timeMs).atZone(ZoneId.systemDefault())
                    if (time.toLocalDate() != currentDay) {
                        currentDay = time.toLocalDate()
                        dayCard = activity.voiceAssistantPage.card(historyList)
                        // Today and yesterday get relative labels, and older dates show month, day
                        // and weekday.
                        val today = LocalDate.now()
                        activity.voiceAssistantPage.overline(
                            dayCard,
                            when (currentDay) {
                                today -> "今天"
                                today.minusDays(1) -> "昨天"
                                else -> currentDay.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
                            }
                        )
                    }
                    val card = dayCard ?: continue
                    activity.voiceAssistantPage.overline(
                        card,
                        "你 · ${time.format(DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA))}"
                    )
                    activity.voiceAssistantPage.bodyText(card, entry.user)
                    // Kind ordinals 0 to 3 each map to a reply-source label, and any other ordinal
                    // throws.
                    activity.voiceAssistantPage.overline(card, "助手 · ${when (entry.kind.ordinal) {
                        0 -> "大模型"
                        1 -> "手环指令"
                        2 -> "天气问答"
                        3 -> "本地问答"
                        else -> throw IncompatibleClassChangeError()
                    }}")
                    activity.voiceAssistantPage.bodyText(card, entry.reply)
                }
            }
            1 -> {
                val activity = host as BandDetailsActivity
                val request = generation
                // Skips drawing when a newer sleep load has started or the activity is finishing
                // or destroyed.
                if (request != activity.sleepFragmentGeneration ||
                    activity.isFinishing || activity.isDestroyed
                ) return
                // Uses the night with the greatest bedtimeMs; an empty list gives null and hides
                // the label.
                @Suppress("UNCHECKED_CAST")
                val previous = (items as List<OHealthSleepPlan.Night>).stream()
                    .max(Comparator.comparingLong(OHealthSleepPlan.Night::bedtimeMs))
                    .orElse(null)
                if (previous == null) {
                    activity.sleepFragments.visibility = android.view.View.GONE
                } else {
                    val count = previous.snapshots
                    activity.sleepFragments.visibility = android.view.View.VISIBLE
                    // One snapshot or fewer counts as an uninterrupted night, so a count of 1
                    // reads as 0 interruptions, while 3 is shown as 3.
                    activity.sleepFragments.text = if (count <= 1) {
                        "本夜同步稳定，检测到 0 次打断"
                    } else {
                        "本夜被同步打断 $count 次（手环固件行为）"
                    }
                }
            }
            else -> {
                val activity = host as BandDetailsActivity
                val request = generation
                val audits = items
                if (request != activity.reviewGeneration ||
                    activity.isFinishing || activity.isDestroyed
                ) return
                // Clears old rows first; an empty audit list hides the whole section rather than
                // showing only the heading.
                activity.stepReviews.removeAllViews()
                activity.stepReviews.visibility =
                    if (audits.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
                if (audits.isEmpty()) return
                activity.screen.title(activity.stepReviews, "日汇总核对")
                activity.screen.caption(
                    activity.stepReviews,
                    "分钟记录与健康日汇总存在差异。确认当天实际步数后，按日期校正汇总。"
                )
                for (item in audits) {
                    val entry = item as StepAggregateAuditStore.Entry
                    val value = entry.review
                    val approved = entry.approved
                    activity.screen.bodyText(
                        activity.stepReviews,
                        "${BandDetailsActivity.stepDate(value.date)} · 分钟和设备记录 ${value.expectedSteps} 步\n" +
                            "健康合并 ${value.combinedSteps} 步 · 手机汇总 ${value.phoneSteps} 步"
                    )
                    // The button stays disabled for an already approved day and while
                    // approvingStepAudit is set, so a second confirmation cannot start during one
                    // in progress.
                    activity.screen.action(
                        activity.stepReviews,
                        if (approved) "已确认，等待健康校正" else "核对并校正",
                        Runnable { activity.confirmStepAudit(value) },
                        2
                    ).isEnabled = !approved && !activity.approvingStepAudit
                }
            }
        }
    }
}
