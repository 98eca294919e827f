/*
 * Implements a cold flow together with a set of helpers that all read the single untyped block
 * field, each casting it to the type it needs: a suspend flow body, a byte stream for ASN.1
 * definite- and indefinite-length output, fragment host callbacks, a profile-install receiver, a
 * nested scroll view, or another instance wrapping a window insets controller. Which methods work
 * on an instance depends on what was stored in block, and a mismatched object makes the cast throw
 * ClassCastException. The ASN.1 writers are all built on the two write overloads, and the
 * companion's size helpers compute the byte counts those writers emit. Where fields are set on an
 * object before it is handed to another component, a store-store fence follows the assignments.
 */
package kotlinx.coroutines.flow

import android.app.Notification
import android.content.Context
import android.media.AudioManager
import android.os.BaseBundle
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.runtime.Stack
import androidx.compose.runtime.State
import androidx.compose.ui.layout.`LayoutNodeSubcompositionsState$$ExternalSyntheticLambda2`
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda7`
import androidx.compose.ui.text.platform.`DefaultImpl$getFontLoadState$initCallback$1`
import androidx.compose.ui.text.platform.ImmutableBool
import androidx.core.view.WindowInsetsAnimationCompat.Callback
import androidx.core.view.WindowInsetsAnimationCompat.Impl30.ProxyCallback
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.widget.NestedScrollView
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
import androidx.fragment.app.FragmentActivity.HostCallbacks
import androidx.fragment.app.FragmentManagerImpl
import androidx.fragment.app.`SpecialEffectsController$Operation$LifecycleImpact$EnumUnboxingSharedUtility`
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback
import androidx.tracing.Trace
import com.google.android.material.internal.MaterialCheckable.OnCheckedChangeListener
import io.github.dorrovio.mibandoplusbridge.fly.ResultForwarder
import io.github.dorrovio.mibandoplusbridge.fly.ResultShareTask
import io.github.dorrovio.mibandoplusbridge.fly.data.BandCatalog
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs
import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds
import io.github.dorrovio.mibandoplusbridge.fly.hook.OHealthHealthImportHook
import io.github.dorrovio.mibandoplusbridge.fly.integration.HealthQueueProvider
import io.github.dorrovio.mibandoplusbridge.fly.notify.BandNotificationListener
import io.github.dorrovio.mibandoplusbridge.fly.notify.HostCallState.Action
import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyReplay.Held
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneCallMonitor
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandNotificationCommand
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.invoke.VarHandle
import java.time.Instant
import java.time.ZoneId
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ThreadPoolExecutor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.internal.NoOpContinuation
import kotlinx.coroutines.flow.internal.SafeCollector
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto.Command
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DEROutputStream
import org.bouncycastle.asn1.DLOutputStream

/**
 * block is the state every method reads; the no-argument constructor leaves it null, so it must be
 * assigned before any method that casts it.
 */
public open class SafeFlow(@JvmField var block: Any?) : MetadataRepoLoader, DiagnosticsCallback, OnCheckedChangeListener, Flow<Any?> {

    constructor() : this(null)

    /**
     * Wraps the downstream collector in a SafeCollector that records the collecting coroutine's
     * context, then runs block as the flow body against that wrapper rather than the raw
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val context: CoroutineContext = currentCoroutineContext()
        val collector1 = SafeCollector<Any?>(NoOpContinuation, EmptyCoroutineContext)
        collector1.collector = collector
        collector1.collectContext = context
        collector1.collectContextSize = context.fold(0, `SaversKt$$ExternalSyntheticLambda7`(21) as (Int, CoroutineContext.Element) -> Int)
        // Publishes the wrapper's fields before the body can see the wrapper.
        VarHandle.storeStoreFence()
        try {
            (block as suspend (FlowCollector<Any?>) -> Unit)(collector1)
        } finally {
            // Runs whether the body completes normally or throws.
            collector1.releaseIntercepted()
        }
    }

    open fun addExtraDataToAccessibilityNodeInfo(virtualViewId: Int, info: AccessibilityNodeInfoCompat?, extraDataKey: String?, arguments: Bundle?) {}

    /**
     * Default provider hooks do nothing, return null or return false until a subclass overrides
     * them.
     */
    open fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    open fun findFocus(focus: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    /**
     * Both sub-stream getters wrap the ByteArrayOutputStream in block directly, so bytes written
     * through them land in the same buffer as this object's own writes.
     */
    fun getDERSubStream(): DEROutputStream {
        return DEROutputStream(block as ByteArrayOutputStream)
    }

    fun getDLSubStream(): DLOutputStream {
        return DLOutputStream(block as ByteArrayOutputStream)
    }

    /**
     * If EmojiCompat reports load state 1, this returns a constant true. Otherwise it returns a
     * mutable state that starts at false and registers an init callback that is given that state
     * and this object.
     */
    fun getFontLoadState(): State<*> {
        val emojiCompat = EmojiCompat.get()
        if (emojiCompat.loadState == 1) {
            return ImmutableBool(true)
        }
        val loaded = Stack.`mutableStateOf$default`(false)
        val initCallback = `DefaultImpl$getFontLoadState$initCallback$1`()
        initCallback.`$mutableLoaded` = loaded
        initCallback.`this$0` = this
        VarHandle.storeStoreFence()
        emojiCompat.registerInitCallback(initCallback)
        return loaded
    }

    /**
     * Creates a background executor and hands it, the trace and this object to a ResultShareTask
     * built with 1; the loading work runs inside that task on the executor.
     */
    override fun load(trace: Trace) {
        val executor: ThreadPoolExecutor = Trace.createBackgroundPriorityExecutor("EmojiCompatInitializer")
        val task = ResultShareTask(1)
        task.`f$0` = this
        task.`f$1` = trace
        task.`f$2` = executor
        VarHandle.storeStoreFence()
        executor.execute(task)
    }

    /**
     * Only acts when the manager still has a host. It clears the saved and stopped flags and then
     * calls noteStateNotSaved on each fragment's child manager, which extends the reset to nested
     * managers.
     */
    fun noteStateNotSaved() {
        val fragmentManager: FragmentManagerImpl = (block as HostCallbacks).mFragmentManager
        if (fragmentManager.mHost != null) {
            fragmentManager.mStateSaved = false
            fragmentManager.mStopped = false
            for (fragment in fragmentManager.mFragmentStore.fragments) {
                // The fragment store can hold null entries, and these are skipped.
                if (fragment == null) {
                    continue
                }
                fragment.mChildFragmentManager.noteStateNotSaved()
            }
        }
    }

    override fun onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Maps the result code to a constant name. For example, 10 fails every test up to the != 10
     * check and takes the final branch, while 9, 0 and 12 all end up with an empty message.
     */
    override fun onResultReceived(code: Int, data: Any?) {
        var message: String
        if (code == 1) {
            message = "RESULT_INSTALL_SUCCESS"
        } else if (code == 2) {
            message = "RESULT_ALREADY_INSTALLED"
        } else if (code == 3) {
            message = "RESULT_UNSUPPORTED_ART_VERSION"
        } else if (code == 4) {
            message = "RESULT_NOT_WRITABLE"
        } else if (code == 5) {
            message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
        } else if (code == 6) {
            message = "RESULT_BASELINE_PROFILE_NOT_FOUND"
        } else if (code == 7) {
            message = "RESULT_IO_EXCEPTION"
        } else if (code == 8) {
            message = "RESULT_PARSE_EXCEPTION"
        } else if (code != 10) {
            message = if (code != 11) "" else "RESULT_DELETE_SKIP_FILE_SUCCESS"
        } else {
            message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
        }
        when (code) {
            // Failure codes 6 to 8 log at error level with data cast to Throwable, so data must be
            // a Throwable or null for them. Every other code logs at debug level. The code is then
            // stored on the receiver held in block.
            6, 7, 8 -> Log.e("ProfileInstaller", message, data as Throwable?)
            else -> Log.d("ProfileInstaller", message)
        }
        (block as ProfileInstallReceiver).setResultCode(code)
    }

    open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    /**
     * block must be another instance whose own block is a WindowInsetsController; mask 16 limits
     * the change to that one appearance bit, so false clears only it.
     */
    public fun setAppearanceLightNavigationBars(isLight: Boolean) {
        ((block as SafeFlow).block as WindowInsetsController).setSystemBarsAppearance(if (isLight) 16 else 0, 16)
    }

    /**
     * Same as the navigation-bar setter, using bit 8.
     */
    public fun setAppearanceLightStatusBars(isLight: Boolean) {
        ((block as SafeFlow).block as WindowInsetsController).setSystemBarsAppearance(if (isLight) 8 else 0, 8)
    }

    companion object {
        @JvmStatic
        fun getLengthOfDL(length: Int): Int {
            if (length < 128) {
                return 1
            }
            var count = 2
            var remaining = length
            while (true) {
                remaining = remaining ushr 8
                if (remaining == 0) {
                    return count
                }
                count++
            }
        }

        @JvmStatic
        fun getLengthOfEncodingDL(length: Int, withId: Boolean): Int {
            return getLengthOfDL(length) + (if (withId) 1 else 0) + length
        }

        @JvmStatic
        fun getLengthOfIdentifier(tag: Int): Int {
            if (tag < 31) {
                return 1
            }
            var count = 2
            var remaining = tag
            while (true) {
                remaining = remaining ushr 7
                if (remaining == 0) {
                    return count
                }
                count++
            }
        }

        @JvmStatic
        fun obtain(selected: Boolean, rowIndex: Int, rowSpan: Int, columnIndex: Int, columnSpan: Int): SafeFlow {
            val info = AccessibilityNodeInfo
                .CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected)
            val safeFlow = SafeFlow()
            safeFlow.block = info
            VarHandle.storeStoreFence()
            return safeFlow
        }

        @JvmStatic
        fun setCallback(view: View, callback: Callback?) {
            val proxyCallback: ProxyCallback?
            if (callback != null) {
                proxyCallback = ProxyCallback(callback.mDispatchMode)
                proxyCallback.mAnimations = HashMap()
                proxyCallback.mCompat = callback
                VarHandle.storeStoreFence()
            } else {
                proxyCallback = null
            }
            view.setWindowInsetsAnimationCallback(proxyCallback)
        }
    }

    /**
     * Stops any fling in progress by aborting the scroller of the NestedScrollView held in block.
     */
    fun stopDifferentialMotionFling() {
        (block as NestedScrollView).mScroller.abortAnimation()
    }

    /**
     * Single-byte output always goes to the ByteArrayOutputStream in block.
     */
    @Throws(IOException::class)
    public open fun write(b: Int) {
        (block as ByteArrayOutputStream).write(b)
    }

    @Throws(IOException::class)
    public fun writeDL(length: Int) {
        if (length < 128) {
            write(length)
            return
        }
        val buf = ByteArray(5)
        var pos = 5
        var remaining = length
        while (true) {
            val next = pos - 1
            buf[next] = remaining.toByte()
            remaining = remaining ushr 8
            if (remaining != 0) {
                pos = next
            } else {
                // Long form: a prefix byte holding the count of length bytes, with the high bit set.
                val start = pos - 2
                buf[start] = ((5 - next) or 128).toByte()
                write(buf, start, 6 - next)
                return
            }
        }
    }

    @Throws(IOException::class)
    public fun writeElements(elements: Array<ASN1Encodable>) {
        for (element in elements) {
            element.toASN1Primitive().encode(this, true)
        }
    }

    @Throws(IOException::class)
    public fun writeEncodingDL(bytes: ByteArray, tag: Int, withID: Boolean) {
        writeIdentifier(tag, withID)
        writeDL(bytes.size)
        write(bytes, 0, bytes.size)
    }

    @Throws(IOException::class)
    public fun writeEncodingIL(withID: Boolean, tag: Int, elements: Array<ASN1Encodable>) {
        writeIdentifier(tag, withID)
        write(128)
        writeElements(elements)
        write(0)
        write(0)
    }

    @Throws(IOException::class)
    public fun writeIdentifier(flags: Int, tag: Int) {
        if (tag < 31) {
            write(flags or tag)
            return
        }
        // High tag number form: base-128 digits, all but the last with the high bit set.
        val buf = ByteArray(6)
        buf[5] = (tag and 127).toByte()
        var remaining = tag
        var pos = 5
        while (remaining > 127) {
            remaining = remaining ushr 7
            pos--
            buf[pos] = ((remaining and 127) or 128).toByte()
        }
        val start = pos - 1
        buf[start] = ((flags or 31).toByte())
        write(buf, start, 6 - start)
    }

    @Throws(IOException::class)
    public fun writePrimitive(primitive: ASN1Primitive) {
        primitive.encode(this, true)
    }

    @Throws(IOException::class)
    public fun writePrimitives(primitives: Array<ASN1Primitive>) {
        for (p in primitives) {
            p.encode(this, true)
        }
    }

    @Throws(IOException::class)
    public fun write(bytes: ByteArray, offset: Int, length: Int) {
        (block as ByteArrayOutputStream).write(bytes, offset, length)
    }

    @Throws(IOException::class)
    public fun writeIdentifier(tag: Int, withID: Boolean) {
        if (withID) {
            write(tag)
        }
    }
}
