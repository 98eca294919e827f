/*
 * Declares an abstract base whose byte tag decides what the shared javaClass field holds, and
 * which concrete subclasses extend with accessors for raw memory, view layout and snapshot
 * observation. The concrete methods read that one field in different ways: the trace-frame methods
 * treat it as a list that collects ComposeStackTraceFrame entries, fromByteArray treats it as a
 * Class used to check parsed ASN.1 values, and supportsUnsafeArrayOperations treats it as a
 * sun.misc.Unsafe instance. appendGroupSourceInformation walks a tree of group source information
 * recursively and appends frames on the way back out, so the innermost group's frame is added
 * first. The companion factory builds orientation helpers from a layout manager.
 */
package org.bouncycastle.asn1

import android.graphics.Rect
import android.graphics.RenderEffect
import android.view.View
import androidx.compose.runtime.Composer
import androidx.compose.runtime.composer.gapbuffer.GapAnchor
import androidx.compose.runtime.composer.gapbuffer.GapGroupSourceInformation
import androidx.compose.runtime.tooling.ComposeStackTraceFrame
import androidx.recyclerview.widget.`OrientationHelper$1`
import androidx.recyclerview.widget.RecyclerView
import com.google.protobuf.UnsafeUtil
import java.io.IOException
import java.lang.reflect.Field
import kotlin.math.`MathKt$$ExternalSyntheticBUOutline0`
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import sun.misc.Unsafe

abstract class ASN1UniversalType {
    /**
     * Set once by each constructor and returned unchanged through classId; equals also switches on
     * it.
     */
    private val tagClass: Byte

    /**
     * Its runtime type depends on which constructor built the object, so each method that casts it
     * needs the matching construction or the cast throws ClassCastException.
     */
    var javaClass: Any? = null

    constructor(tagClass: Byte) {
        this.tagClass = tagClass
        // Tag 2 gets an empty list so appendTraceFrame can add to it; tag 3 leaves the field null,
        // and any other tag gets a plain placeholder object.
        when (tagClass.toInt()) {
            2 -> this.javaClass = ArrayList<Any?>()
            3 -> {}
            else -> this.javaClass = Any()
        }
    }


    constructor(obj: Any?, tagClass: Byte) {
        this.tagClass = tagClass
        this.javaClass = obj
    }


    constructor(layoutManager: RecyclerView.LayoutManager?) {
        // This path always uses tag 4 and stores the layout manager; the Rect built here is
        // discarded.
        this.tagClass = 4
        Rect()
        this.javaClass = layoutManager
    }

    internal abstract fun clearWatchSet(callbackFlowCoroutine: SendChannel<*>)

    internal abstract fun commitSubscriptionChanges()

    abstract fun createRenderEffect(): RenderEffect

    internal abstract fun dispose()

    abstract fun getBoolean(j: Long, obj: Any?): Boolean

    abstract fun getByte(j: Long, obj: Any?): Byte

    abstract fun getDecoratedEnd(view: View): Int

    abstract fun getDecoratedStart(view: View): Int

    abstract fun getDouble(j: Long, obj: Any?): Double

    abstract fun getEndAfterPadding(): Int

    abstract fun getFloat(j: Long, obj: Any?): Float

    abstract fun getStartAfterPadding(): Int

    abstract fun groupKeyOf(anchor: GapAnchor): Int

    abstract fun putBoolean(obj: Any?, j: Long, z: Boolean)

    abstract fun putByte(obj: Any?, j: Long, b: Byte)

    abstract fun putDouble(obj: Any?, j: Long, d: Double)

    abstract fun putFloat(obj: Any?, j: Long, f: Float)

    internal abstract fun readObserverFor(callbackFlowCoroutine: SendChannel<*>?): Function1<*, *>

    internal abstract fun reportSnapshotFlowCancellation(callbackFlowCoroutine: Channel<*>)

    abstract fun sourceInformationOf(anchor: GapAnchor): GapGroupSourceInformation

    abstract fun supportsUnsafeByteBufferOperations(): Boolean

    fun appendGroupSourceInformation(
        i: Int,
        gapGroupSourceInformation: GapGroupSourceInformation,
        anchor: Any?
    ): Boolean {
        val object1 = gapGroupSourceInformation.groups
        // With no children the group is a leaf: a closed leaf matches only an Int anchor inside
        // its data range, while an open leaf always matches and records a frame keyed by i.
        if (object1 == null) {
            return if (gapGroupSourceInformation.closed) {
                val i2: Int = gapGroupSourceInformation.dataStartOffset
                val i3: Int = gapGroupSourceInformation.dataEndOffset
                if (anchor is Int) {
                    val intValue = anchor.toInt()


                    // The range is half-open, and an empty range matches its single offset: start
                    // 2, end 6 matches 2 through 5 but not 6, while start 5, end 5 matches only 5.
                    val iNewer =
                        if (i2 <= intValue && intValue < i3) true else i2 == i3 && i2 == anchor.toInt()
                    if (iNewer) {
                        appendTraceFrame(gapGroupSourceInformation.key, gapGroupSourceInformation, null)
                    }
                    iNewer
                } else {
                    false
                }
            } else {
                appendTraceFrame(i, gapGroupSourceInformation, null)
                true
            }
        }
        // Children are scanned in order and the first match wins; a parent's frame is appended
        // after its descendants' frames, so the list runs from innermost to outermost group.
        for (objectAgain in object1) {
            if (objectAgain is GapAnchor) {
                if (objectAgain == anchor) {
                    appendTraceFrame(gapGroupSourceInformation.key, gapGroupSourceInformation, objectAgain)
                    return true
                }
            } else {
                // Any child that is neither an anchor nor nested source information ends the
                // search with false if the call below returns.
                if (objectAgain !is GapGroupSourceInformation) {
                    `MathKt$$ExternalSyntheticBUOutline0`.m(objectAgain, "Unexpected child source info ")
                    return false
                }
                if (appendGroupSourceInformation(i, objectAgain, anchor)) {
                    appendTraceFrame(gapGroupSourceInformation.key, gapGroupSourceInformation, objectAgain)
                    return true
                }
            }
        }
        return false
    }

    fun appendTraceFrame(
        i: Int,
        gapGroupSourceInformation: GapGroupSourceInformation,
        anchor: Any?
    ) {
        // Only i reaches the frame; the source information and anchor arguments are not stored.
        // The add needs javaClass to hold an ArrayList, as tag 2 provides.
        val composeStackTraceFrame = ComposeStackTraceFrame(
            i,
            null,
            null
        )
        (javaClass as ArrayList<Any?>).add(composeStackTraceFrame)
    }

    val classId: Byte
        get() = tagClass

    override fun equals(other: Any?): Boolean {
        // Tag 0 compares by reference; every other tag defers to the superclass.
        return when (tagClass.toInt()) {
            0 -> this === other
            else -> super.equals(other)
        }
    }

    @Throws(IOException::class)
    fun fromByteArray(bArr: ByteArray): ASN1Primitive {
        val aSN1Primitive = ASN1Primitive.fromByteArray(bArr)
        // Needs javaClass to hold a Class, which only the two-argument constructor can supply; if
        // the call below returns, the parsed value is returned regardless of the check.
        if (!(javaClass as Class<*>).isInstance(aSN1Primitive)) {
            `MathKt$$ExternalSyntheticBUOutline0`.`m$1`("unexpected object: " + aSN1Primitive.javaClass.getName())
        }
        return aSN1Primitive
    }

    fun processEdge(
        i: Int,
        anchor: Any?,
        gapGroupSourceInformation: GapGroupSourceInformation,
        anchor2: Any?
    ) {
        // A frame keyed by i is recorded only when anchor is Composer.Empty; every other anchor
        // returns without any change.
        if (anchor != Composer.Empty) {
            return
        }
        appendTraceFrame(i, gapGroupSourceInformation, null)
    }

    fun sourceInformationOf(obj: Any?): GapGroupSourceInformation? {
        // A GapAnchor is resolved through the abstract overload, source information passes through
        // as is, and anything else yields null after the call below.
        if (obj is GapAnchor) {
            return sourceInformationOf(obj)
        }
        if (obj is GapGroupSourceInformation) {
            return obj
        }
        `MathKt$$ExternalSyntheticBUOutline0`.m(obj, "Unexpected child source info ")
        return null
    }

    // Checks that the held Unsafe instance exposes the methods needed for array access.
    fun supportsUnsafeArrayOperations(): Boolean {
        // A null field reports false; a non-null field that is not an Unsafe fails this cast
        // outside the try.
        val unsafe = javaClass as Unsafe? ?: return false
        try {
            val clsAsUnsafe = unsafe.javaClass
            // getMethod throws when a signature is absent, so reaching return true means all nine
            // lookups succeeded; the catch logs the failure through UnsafeUtil and reports false.
            clsAsUnsafe.getMethod("objectFieldOffset", Field::class.java)
            clsAsUnsafe.getMethod("arrayBaseOffset", Class::class.java)
            clsAsUnsafe.getMethod("arrayIndexScale", Class::class.java)
            val itemField = java.lang.Long.TYPE
            val field3 = java.lang.Integer.TYPE
            val field2 = Any::class.java
            clsAsUnsafe.getMethod("getInt", field2, itemField)
            clsAsUnsafe.getMethod("putInt", field2, itemField, field3)
            clsAsUnsafe.getMethod("getLong", field2, itemField)
            clsAsUnsafe.getMethod("putLong", field2, itemField, itemField)
            clsAsUnsafe.getMethod("getObject", field2, itemField)
            clsAsUnsafe.getMethod("putObject", field2, itemField, field2)
            return true
        } catch (th: Throwable) {
            UnsafeUtil.logMissingMethod(th)
            return false
        }
    }

    companion object {
        @JvmStatic
        fun createOrientationHelper(manager: RecyclerView.LayoutManager?, i: Int): ASN1UniversalType? {
            // Orientations 0 and 1 each build an OrientationHelper$1 with that same value as its
            // byte tag; any other value returns null after the call below.
            if (i != 0) {
                if (i == 1) {
                    return `OrientationHelper$1`(manager, 1.toByte())
                }
                `MathKt$$ExternalSyntheticBUOutline0`.m("invalid orientation")
                return null
            }
            return `OrientationHelper$1`(manager, 0.toByte())
        }
    }
}
