/*
 * Handles two broadcasts, chosen by classId: 0 ends a manual sync in MainActivity, and any other
 * value clears pending relay entries on BandNotificationListener. For sync, only the activity's
 * own awaited request counts, and a failure code becomes a status message.
 */
package io.github.dorrovio.mibandoplusbridge.fly

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.dorrovio.mibandoplusbridge.fly.notify.BandNotificationListener
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService

class MainActivityReceiver(
    private val owner: Any,
    private val classId: Byte
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (classId.toInt()) {
            0 -> {
                val activity = owner as MainActivity
                val requestId = intent.getStringExtra("syncRequestId")
                // Ignores the broadcast when no manual sync is awaited, when the request id is
                // missing or belongs to another request, or when the action only marks a round
                // starting.
                if (!activity.manualSyncAwaitingCompletion || requestId == null ||
                    requestId != activity.manualSyncRequestId ||
                    "io.github.dorrovio.mibandoplusbridge.fly.SYNC_ROUND_STARTED"
                        .equals(intent.action)
                ) return
                // Actions other than completed or failed pass through with no effect.
                if ("io.github.dorrovio.mibandoplusbridge.fly.SYNC_COMPLETED"
                        .equals(intent.action)
                ) {
                    activity.finishManualSyncFeedback()
                    activity.showStatus("已与设备同步数据")
                    android.widget.Toast.makeText(activity, "已与设备同步数据", android.widget.Toast.LENGTH_SHORT).show()
                    activity.refreshDevice()
                } else if ("io.github.dorrovio.mibandoplusbridge.fly.SYNC_FAILED"
                        .equals(intent.action)
                ) {
                    activity.finishManualSyncFeedback()
                    // A missing syncError becomes an empty string, so it falls to the generic
                    // retry message, as does any unknown code.
                    val message = when (intent.getStringExtra("syncError").orEmpty()) {
                        "HISTORY_SYNCING" -> "正在同步健康记录。"
                        "HISTORY_SYNC_QUEUED" -> "同步已排队，睡眠保护解除后继续。"
                        "HISTORY_CONFIRMATION_PENDING", "HEALTH_REPLAY_PAUSED" ->
                            "健康同步稍后继续，已保存的记录都在。"
                        "ACCOUNT_CONFIRMATION_REQUIRED" ->
                            "健康记录写入当前 OHealth 账号，由 OHealth 同步到云端。"
                        "HEALTH_STORAGE_UNAVAILABLE", "HISTORY_STORAGE_FAILED" ->
                            "清理一些存储空间后，健康同步会继续。"
                        "HEALTH_OUTBOX_FULL" -> "健康记录排队中，OHealth 处理完后会继续采集，记录都已保存。"
                        "HISTORY_FILE_REJECTED" -> "一份健康文件需要重新获取，下次同步时自动完成。"
                        "HISTORY_FORMAT_UNSUPPORTED" -> "部分健康文件以原始格式保存，等待后续版本解析。"
                        else -> "同步中断，再试一次。"
                    }
                    activity.showStatus(message)
                }
            }
            else -> {
                val listener = owner as BandNotificationListener
                // The relay map is edited under its own lock. Every entry loses its desired value,
                // and only entries that are neither busy nor holding a delivered value are
                // removed, so the rest stay in the map.
                synchronized(listener.relay) {
                    val iterator = listener.relay.entries.values.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        entry.desired = null
                        if (!entry.busy && entry.delivered == null) iterator.remove()
                    }
                }
                BandLiveService.cancelNotifications()
            }
        }
    }
}
