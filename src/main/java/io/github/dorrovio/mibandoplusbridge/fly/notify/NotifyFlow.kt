package io.github.dorrovio.mibandoplusbridge.fly.notify

import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.BaseBundle
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import io.github.dorrovio.mibandoplusbridge.fly.ResultForwarder
import io.github.dorrovio.mibandoplusbridge.fly.data.BandCatalog
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthHealthImportHook
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider
import io.github.dorrovio.mibandoplusbridge.fly.notify.HostCallState.Action
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyReplay.Held
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService
import java.time.Instant
import java.time.ZoneId
import java.lang.invoke.VarHandle
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.`XiaomiProto$Command` as Command

/**
 * The project's members of the shrunk SafeFlow: one object, its [block], and what the code does with it (held
 * notifications, the call-phase sender, a notice holder, the recent-key window); the companion keys notifications.
 */
open class NotifyFlow(@JvmField var block: Any?) {

    fun ackBatch(account: String?, recordIds: Array<String>?, revisions: IntArray?): Int {
        val hook = block as OHealthHealthImportHook
        val work = hook.work
        val worker: Handler = hook.worker
        val bundle = Bundle()
        bundle.putString("account", account)
        bundle.putStringArray("recordIds", recordIds)
        bundle.putIntArray("revisions", revisions)
        val trigger = hook.trigger
        // Every beginSelfAck is paired with the endSelfAck in finally. This includes a null
        // result, which throws, and a failing provider call.
        trigger.beginSelfAck()
        var anyAcknowledged = false
        try {
            val result: BaseBundle? = hook.context.contentResolver.call(HealthQueueProvider.URI, "ackBatch", null as String?, bundle)
            if (result != null) {
                // A zero count is returned, not thrown. Only a count above zero is reported to
                // endSelfAck as acknowledged.
                val acknowledged = result.getInt("acknowledged", 0)
                if (acknowledged > 0) {
                    anyAcknowledged = true
                }
                return acknowledged
            }
            throw IllegalStateException("IMPORT_RECEIPT_UNAVAILABLE")
        } finally {
            if (trigger.endSelfAck(SystemClock.elapsedRealtime(), anyAcknowledged)) {
                // The follow-up work is posted only when endSelfAck asks for it.
                worker.post(work)
            }
        }
    }

    @Synchronized
    public fun first(key: String, now: Long): Boolean {
        // Blank keys are always accepted and never recorded.
        if (!key.isBlank()) {
            val iterator = (block as HashMap<String, Long>).entries.iterator()
            while (iterator.hasNext()) {
                // Entries older than the 2000 ms window are pruned first, so the map only holds
                // keys seen within the window.
                if (now - iterator.next().value > 2000) {
                    iterator.remove()
                }
            }
            val lastSeen = (block as HashMap<String, Long>)[key]
            // A repeat within 2000 ms is rejected without refreshing the timestamp, so repeats do
            // not extend the window. A key accepted at 1000 is rejected at 3000 and accepted at
            // 3001.
            if (lastSeen != null && now - lastSeen.toLong() <= 2000) {
                return false
            }
            (block as HashMap<String, Long>)[key] = java.lang.Long.valueOf(now)
            return true
        }
        return true
    }

    @Synchronized
    public fun expire(now: Long): Int {
        val iterator = (block as ArrayList<Held>).iterator()
        var expired = 0
        while (iterator.hasNext()) {
            val held = iterator.next()
            // Calls expire after 15 s and other held notifications after 60 s. Reaching the
            // timeout exactly counts as expired: a call held at 1000 expires at 16000.
            val timeout = if (held.call) 15000L else 60000L
            if (now - held.atMs >= timeout) {
                // The hold is removed before fail runs, so anything fail triggers no longer finds
                // it in the list.
                iterator.remove()
                held.fail(IllegalStateException("NOTIFY_HOLD_EXPIRED"))
                expired++
            }
        }
        return expired
    }

    public fun send(phase: Int): CompletableFuture<*> {
        // Phases: 1 = NONE, 2 = INCOMING, 3 = ACTIVE, 4 = OUTGOING.
        MacIds.line((block as PhoneCallMonitor).context, "CALL_PHASE " + when (phase) {
            1 -> "NONE"
            2 -> "INCOMING"
            3 -> "ACTIVE"
            4 -> "OUTGOING"
            else -> "null"
        })
        if (phase == 1) {
            val monitor = block as PhoneCallMonitor
            val context: Context = monitor.context
            // A negative savedRingerMode means nothing was saved. It is reset to -1 before the
            // restore is tried, so a missing AudioManager or a denied change is not retried on a
            // later NONE phase.
            if (monitor.savedRingerMode >= 0) {
                val audioManager = context.getSystemService(AudioManager::class.java)
                val savedRingerMode = monitor.savedRingerMode
                monitor.savedRingerMode = -1
                if (audioManager != null) {
                    try {
                        audioManager.ringerMode = savedRingerMode
                    } catch (e: SecurityException) {
                        MacIds.line(context, "CALL_RINGER_RESTORE denied")
                    }
                }
            }
        }
        val watchForm = BandCatalog.watchForm(LocalPrefs.open((block as PhoneCallMonitor).context, "band-state").getString("modelId", ""))
        val idle = phase == 1
        // The when branches below show ordinal mapping phase 1..4 onto 0..3. Any other phase
        // throws instead of sending.
        val session = when (phase - 1) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            else -> throw IncompatibleClassChangeError()
        }
        val action = (block as PhoneCallMonitor).wireState.update(session, watchForm, idle).action
        // Nothing is sent to the band. Callers still get a future, already completed with null.
        if (action == Action.NONE) {
            return CompletableFuture.completedFuture(null)
        }
        // END_CALL sends an end-call command whatever the phase.
        val command = if (action == Action.END_CALL) {
            BandNotificationCommand.endCall()
        } else {
            val phone = block as PhoneCallMonitor
            val now = Instant.now()
            val systemDefault = ZoneId.systemDefault()
            when (phase - 1) {
                0 -> {
                    BandNotificationCommand.endCall()
                }
                1 -> {
                    val context = phone.context
                    var caller: String? = null
                    val listener = BandNotificationListener.instance
                    run boundary@{
                        // Each failed precondition leaves caller null, so the name kept from an
                        // earlier call on phone.caller is used instead.
                        if (listener == null || !listener.listenerConnected || !BandNotificationListener.accessGranted(listener)) {
                            return@boundary
                        }
                        if (!BandLiveService.notificationSessionReady(listener)) {
                            return@boundary
                        }
                        if (!listener.settings.getBoolean("callsEnabled", false)) {
                            return@boundary
                        }
                        if (context.checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                            return@boundary
                        }
                        val telecom = context.getSystemService(TelecomManager::class.java) ?: return@boundary
                        // Only call notifications posted by the default dialer are considered.
                        val dialer = telecom.defaultDialerPackage ?: return@boundary
                        try {
                            var newest: StatusBarNotification? = null
                            for (row in listener.activeNotifications ?: return@boundary) {
                                val candidate = row.notification
                                // Visibility -1 is VISIBILITY_SECRET. Such notifications are never
                                // read. When several call notifications match, the most recently
                                // posted one wins.
                                if (dialer == row.packageName && candidate != null && "call" == candidate.category && candidate.visibility != -1) {
                                    if (newest == null || row.postTime > newest.postTime) newest = row
                                }
                            }
                            // While locked, a private notification's public version is read instead.
                            newest?.notification?.let { privateVersion ->
                                val effective = if (BandNotificationListener.locked(context) && privateVersion.visibility == Notification.VISIBILITY_PRIVATE) {
                                    privateVersion.publicVersion ?: privateVersion
                                } else privateVersion
                                // The public version may itself be secret, so visibility is
                                // checked again after the swap.
                                caller = if (effective.visibility == -1) {
                                    null
                                } else BandNotificationListener.extra(effective, Notification.EXTRA_TITLE).takeIf { it.isNotBlank() }
                            }
                        } catch (ignored: SecurityException) {
                            caller = null
                        }
                    }
                    val found = caller
                    // A blank or missing name never overwrites the stored caller. The stored name
                    // carries over to the ACTIVE phase.
                    if (found != null && found.isNotBlank()) phone.caller = found
                    BandNotificationCommand.call(phone.caller, 1, now, systemDefault)
                }
                2 -> {
                    // The incoming placeholder text is replaced by the in-call text. A real caller
                    // name is sent unchanged.
                    BandNotificationCommand.call(if ("来电" == phone.caller) "通话中" else phone.caller, 2, now, systemDefault)
                }
                3 -> {
                    // Outgoing calls always show a fixed label, never the stored caller.
                    BandNotificationCommand.call("去电", 3, now, systemDefault)
                }
                else -> throw IncompatibleClassChangeError()
            }
        }
        return BandLiveService.forwardHostNotification((block as PhoneCallMonitor).context, command)
    }

    public fun send(data: ByteArray): Boolean {
        // True means only that the data was handed to the client. The outcome is handled later in
        // the whenComplete callback, and false means there was no client or sendAivs threw
        // immediately.
        val client: SppDiagnosticClient = (block as BandLiveService).client ?: return false
        return try {
            val stage: CompletionStage<*> = client.sendAivs(data)
            val onComplete = ResultForwarder(1)
            onComplete.target = this
            VarHandle.storeStoreFence()
            stage.whenComplete(onComplete)
            true
        } catch (e: RuntimeException) {
            false
        }
    }

    companion object {
        @JvmStatic
        public fun dismiss(command: Command): Boolean {
            // Only subtype 1 with a dismiss payload counts as a dismissal.
            return command.subtype == 1 && command.hasNotification() && command.notification.hasNotificationDismiss()
        }

        @JvmStatic
        fun identity(command: Command?): String {
            // Null and unrecognised commands all map to "", so they share one identity.
            if (command != null && command.hasNotification()) {
                val notification = command.notification
                if (notification.hasNotification2() && notification.notification2.hasNotification3()) {
                    val notification3 = notification.notification2.notification3
                    return "post\n" + notification3.`package` + "\n" + notification3.key + "\n" + notification3.title + "\n" + notification3.body
                } else if (notification.hasNotificationDismiss() && notification.notificationDismiss.notificationIdCount > 0) {
                    val notificationId = notification.notificationDismiss.notificationId
                    return "dismiss\n" + notificationId.`package` + "\n" + notificationId.key + "\n" + notificationId.id
                }
            }
            return ""
        }

        @JvmStatic
        fun packageKey(command: Command): String {
            // Dismissals need subtype 1 here, while posts do not. Commands that are neither share
            // the key "\n".
            if (dismiss(command) && command.notification.notificationDismiss.notificationIdCount > 0) {
                val notificationId = command.notification.notificationDismiss.notificationId
                return notificationId.`package` + "\n" + notificationId.key
            } else if (command.hasNotification() && command.notification.hasNotification2() && command.notification.notification2.hasNotification3()) {
                val notification3 = command.notification.notification2.notification3
                return notification3.`package` + "\n" + notification3.key
            }
            return "\n"
        }
    }
}
