/*
 * Runs one of sixteen unrelated actions, chosen by the byte given to the constructor. Each action
 * uses the two captured values f$0 and f$1, which must be set before invoke. Each branch casts f$0
 * and f$1 to the types it needs, so a value of the wrong type throws ClassCastException. Most
 * branches act on Compose runtime or UI objects for their side effects and return Unit. Case 5
 * returns a ComposeStackTrace, case 10 returns the key dispatch result and case 13 returns a Rect
 * or null. Case 14 and the final branch work on the menu's CouiMenuAnchor and CouiMenuPanel.
 */
package com.ralbevio.coui.menu

import android.view.KeyEvent

import androidx.collection.MutableScatterSet
import androidx.compose.foundation.BackgroundNode
import androidx.compose.foundation.FocusableNode
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableState
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda1`
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.composer.gapbuffer.SlotTableKt
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.tooling.ComposeStackTrace
import androidx.compose.runtime.tooling.CompositionErrorContextImpl
import androidx.compose.runtime.tooling.ObjectLocation
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawModifierNodeImpl
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.input.pointer.HitPathTracker
import androidx.compose.ui.layout.PinnableContainerKt
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat
import androidx.compose.ui.platform.ScrollObservationScope
import androidx.compose.ui.platform.`ViewCompositionStrategy$DisposeOnDetachedFromWindow$installFor$listener$1`
import androidx.compose.ui.semantics.AdjustedSemanticsNode
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.core.os.BundleKt
import androidx.core.view.MenuHostHelper

import kotlin.jvm.internal.Ref
import kotlin.math.MathKt

class `MenuKt$$ExternalSyntheticLambda21`(@JvmField val `$r8$classId`: Byte) : Function0<Any?> {

    /**
     * First captured value; its type depends on the case, for example a BackgroundNode in case 1
     * or a CouiMenuAnchor in case 14.
     */
    @JvmField
    var `f$0`: Any? = null

    /**
     * Second captured value; case 13 casts it to a non-null NodeCoordinator, so null there throws.
     */
    @JvmField
    var `f$1`: Any? = null

    override fun invoke(): Any? {
        val arity = `$r8$classId`
        // location is set only by case 5, and o carries the result of cases 5 and 13; both start
        // null, so case 13 returns null when it finds no rectangle.
        var location: ObjectLocation? = null
        var o: Any? = null
        val unit = Unit
        when (arity.toInt()) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val tempState1 = `f$0` as ParcelableSnapshotMutableState<Any?>
                @Suppress("UNCHECKED_CAST")
                val tempState2 = `f$1` as ParcelableSnapshotMutableState<Any?>
                // The second state is cleared only while the first holds null; a non-null Int
                // leaves both untouched, and a non-Int value throws ClassCastException.
                if ((tempState1.value as Int?) == null) {
                    tempState2.value = null
                }
                return unit
            }

            1 -> {
                val backgroundNode = `f$0` as BackgroundNode
                val canvasDrawScope = `f$1` as LayoutNodeDrawScope
                // Rebuilds the outline from the current draw size and layout direction, passing
                // the draw scope itself as the density argument, and keeps it in tmpOutline.
                backgroundNode.tmpOutline = backgroundNode.shape.createOutline_Pq9zytI(canvasDrawScope.canvasDrawScope.size_NH_jbRc, canvasDrawScope.layoutDirection, canvasDrawScope)
                return unit
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                val ref = `f$0` as Ref.ObjectRef<Any?>
                val focusableNode = `f$1` as FocusableNode
                // Reads the pinnable container composition local as seen from the focusable node
                // and hands it back through the ref.
                ref.element = HitTestResultKt.currentValueOf(focusableNode, PinnableContainerKt.LocalPinnableContainer)
                return unit
            }

            3 -> {
                val menuHostHelper = `f$0` as MenuHostHelper
                val recomposerExternalSyntheticLambda1 = `f$1` as `Recomposer$$ExternalSyntheticLambda1`
                // The lambda runs only while the atomic counter reads 0; any other value skips it.
                if ((menuHostHelper.mOnInvalidateMenuCallback as AtomicInt).get() == 0) {
                    recomposerExternalSyntheticLambda1.invoke()
                }
                return unit
            }

            4 -> {
                @Suppress("UNCHECKED_CAST")
                val mutableScatterSet = `f$0` as MutableScatterSet<Any?>
                val compositionImpl = `f$1` as CompositionImpl
                // Walks the set's table word by word: each metadata Long packs eight one-byte slot
                // flags, and a byte below 128 marks a slot that holds an element.
                val elements = mutableScatterSet.elements
                val meta = mutableScatterSet.metadata
                val lastIndex = meta.size - 2
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var slot = meta[i]
                        // skip metadata words whose slots are all empty or deleted
                        if ((slot.inv() shl 7 and slot and -0x7f7f7f7f7f7f7f80) != -0x7f7f7f7f7f7f7f80) {
                            // bitCount is 8 for every word before lastIndex and 7 at lastIndex. At
                            // lastIndex, (0).inv() is -1 and its top bit shifted down gives 1.
                            // Below lastIndex the difference is negative, its inverse is
                            // non-negative and the shift gives 0.
                            val bitCount = 8 - ((i - lastIndex).inv() ushr 31)
                            var j2 = 0
                            while (j2 < bitCount) {
                                if ((slot and 0xFFL) < 128L) {
                                    // The element index is the word index times 8 plus the byte
                                    // position; for example word 2, byte 3 gives index 19. Each
                                    // element found is recorded as written in the composition.
                                    val element = elements[(i shl 3) + j2]
                                    compositionImpl.recordWriteOf(element)
                                }
                                slot = slot shr 8
                                j2++
                            }
                            // A short word occurs only at lastIndex, so this ends the scan after
                            // the final word.
                            if (bitCount != 8) break
                        }
                        if (i == lastIndex) break
                        i++
                    }
                }
                return unit
            }

            5 -> {
                val errorContext = `f$0` as CompositionErrorContextImpl
                val obj = `f$1`
                val composer = errorContext.composer
                val slotTable = composer.slotTable
                // Scans groups in order with a reader that the finally block closes even if a
                // lookup throws; the first group whose node or slot matches wins.
                val reader = slotTable.openReader()
                try {
                    var group = 0
                    search@ while (group < slotTable.groupsSize) {
                        // a group matches when its node or one of its slots is the object or a holder wrapping it
                        if (reader.isNode(group)) {
                            val node = reader.node(group)
                            if (node === obj || (node as? RememberObserverHolder)?.wrapped === obj) {
                                location = ObjectLocation(group, null)
                                break
                            }
                        }
                        val groups = reader.groups
                        val slotAnchor = SlotTableKt.slotAnchor(group, groups)
                        val next = group + 1
                        // Each group takes five ints in groups, the fifth holding its slot anchor.
                        // The slot count is the next group's anchor minus this one, or the table's
                        // slot total minus it for the last group; for example anchors 10 and 14
                        // give 4 slots.
                        val slotCount = (if (next < reader.groupsSize) groups[next * 5 + 4] else reader.slotsSize) - slotAnchor
                        for (slotIndex in 0 until slotCount) {
                            val value = reader.groupGet(group, slotIndex)
                            if (value === obj || (value as? RememberObserverHolder)?.wrapped === obj) {
                                location = ObjectLocation(group, slotIndex)
                                break@search
                            }
                        }
                        group = next
                    }
                } finally {
                    reader.close()
                }
                // A match becomes trace entries read through a second reader, also closed in
                // finally, with the composer's parent trace appended after them. Without a match
                // the trace is empty but keeps the source-marker setting.
                if (location != null) {
                    val group = location.group
                    val dataOffset = location.dataOffset
                    val reader2 = slotTable.openReader()
                    val data = try {
                        MathKt.traceForGroup(reader2, group, dataOffset)
                    } finally {
                        reader2.close()
                    }
                    o = ComposeStackTrace(data + composer.`parentStackTrace$runtime`(), composer.sourceMarkersEnabled)
                } else {
                    o = ComposeStackTrace(emptyList(), composer.sourceMarkersEnabled)
                }

                return o
            }

            6 -> {
                val cacheDrawModifierNodeImpl = `f$0` as CacheDrawModifierNodeImpl
                val cacheDrawScope = `f$1` as CacheDrawScope
                // Runs the node's stored block against the cache scope.
                cacheDrawModifierNodeImpl.block.invoke(cacheDrawScope)
                return unit
            }

            7 -> {
                @Suppress("UNCHECKED_CAST")
                val ref = `f$0` as Ref.ObjectRef<Any?>
                val focusTargetNode = `f$1` as FocusTargetNode
                // Puts the focus target's current focus properties in the ref for the caller.
                ref.element = focusTargetNode.`fetchFocusProperties$ui`()
                return unit
            }

            8 -> {
                val hitPathTracker = `f$0` as HitPathTracker
                val pointerInputModifierNode = `f$1` as Modifier.Node
                hitPathTracker.removePointerInputModifierNode(pointerInputModifierNode)
                return unit
            }

            9 -> {
                val layoutNode = `f$0` as LayoutNode
                @Suppress("UNCHECKED_CAST")
                val ref = `f$1` as Ref.ObjectRef<Any?>
                // Applies semantics from the node's modifier chain into ref.element, walking from
                // tail to head and visiting only nodes whose kind set has bit 8. When the head's
                // aggregate child mask lacks that bit, the walk is skipped.
                val nodeChain = layoutNode.nodes
                if ((nodeChain.head.aggregateChildKindSet and 8) != 0) {
                    var tail: Modifier.Node? = nodeChain.tail
                    while (tail != null) {
                        if ((tail.kindSet and 8) != 0) {
                            var vector: MutableVector<Modifier.Node>? = null
                            var child: Modifier.Node? = tail
                            while (child != null) {
                                if (child is SemanticsModifierNode) {
                                    // A clearing node replaces ref.element with a fresh
                                    // configuration, which drops whatever earlier nodes nearer the
                                    // tail had applied.
                                    if (child.shouldClearDescendantSemantics) {
                                        ref.element = SemanticsConfiguration().apply {
                                            this.isClearingSemantics = true
                                        }
                                    }
                                    if (child.shouldMergeDescendantSemantics) {
                                        // The cast needs ref.element to already hold a
                                        // SemanticsConfiguration when a merging node is reached.
                                        val configuration = ref.element as SemanticsConfiguration
                                        configuration.isMergingSemanticsOfDescendants = true
                                    }
                                    child.applySemantics(ref.element as SemanticsPropertyReceiver)
                                } else {
                                    if ((child.kindSet and 8) != 0 && child is DelegatingNode) {
                                        // Delegates with the bit are counted. The first becomes
                                        // the next node to visit directly. From the second on, the
                                        // held node and each further delegate are pushed on the
                                        // vector, so two matching delegates leave both in the
                                        // vector.
                                        var count = 0
                                        var delegate = child.delegate
                                        while (delegate != null) {
                                            if ((delegate.kindSet and 8) != 0) {
                                                count++
                                                if (count == 1) {
                                                    child = delegate
                                                } else {
                                                    if (vector == null) {
                                                        vector = MutableVector(arrayOfNulls<Modifier.Node>(16))
                                                    }
                                                    if (child != null) {
                                                        vector.add(child)
                                                        child = null
                                                    }
                                                    vector.add(delegate)
                                                }
                                            }
                                            delegate = delegate.child
                                        }
                                        if (count == 1) {
                                            // With exactly one matching delegate, the loop goes
                                            // round again on child without popping, so that
                                            // delegate is handled next.
                                            continue
                                        }
                                    }
                                }
                                // Continues with a node taken from the vector; the inner loop ends
                                // once this yields null.
                                child = HitTestResultKt.pop(vector)
                            }
                        }
                        tail = tail.parent
                    }
                }
                return unit
            }

            10 -> {
                val composeView = `f$0` as AndroidComposeView
                val keyEvent = `f$1` as KeyEvent
                return AndroidComposeView.`dispatchKeyEvent$lambda$0`(composeView, keyEvent)
            }

            11 -> {
                val monitor = `f$0` as ScrollObservationScope
                val accessibilityDelegateCompat = `f$1` as AndroidComposeViewAccessibilityDelegateCompat
                val axisRange = monitor.horizontalScrollAxisRange
                val axisRange2 = monitor.verticalScrollAxisRange
                val oldX = monitor.oldXValue
                val oldY = monitor.oldYValue
                // A delta stays 0 when its axis is missing or no earlier value was stored, so the
                // first observation sends no events and only records the current values below.
                var dx = 0.0f
                var dy = 0.0f
                if (axisRange != null && oldX != null) {
                    val scrollX = (axisRange.value.invoke() as Number).toFloat()
                    // For example, an old X of 10 and a current scroll of 25 give dx = 15.
                    dx = scrollX - oldX
                }
                if (axisRange2 != null && oldY != null) {
                    val scrollY = (axisRange2.value.invoke() as Number).toFloat()
                    dy = scrollY - oldY
                }
                val scrolledToAnotherNode = dx != 0.0f || dy != 0.0f
                // Any nonzero movement refreshes the bounds of focused nodes, redraws the view and
                // queues scroll events; otherwise only the stored old values change.
                if (scrolledToAnotherNode) {
                    val virtualNodeId = accessibilityDelegateCompat.semanticsNodeIdToAccessibilityVirtualNodeId(monitor.semanticsNodeId)
                    val accessibilityFocusedSemanticsNode = accessibilityDelegateCompat.currentSemanticsNodes[accessibilityDelegateCompat.accessibilityFocusedVirtualViewId] as AdjustedSemanticsNode?
                    if (accessibilityFocusedSemanticsNode != null) {
                        // An IllegalStateException while refreshing bounds is ignored, so the
                        // remaining updates still run.
                        try {
                            val accessibilityNodeInfo = accessibilityDelegateCompat.currentlyAccessibilityFocusedANI
                            if (accessibilityNodeInfo != null) {
                                val bounds = accessibilityDelegateCompat.boundsInScreen(accessibilityFocusedSemanticsNode)
                                accessibilityNodeInfo.setBoundsInScreen(bounds)
                            }
                        } catch (t: IllegalStateException) {
                        }
                    }
                    val focusedSemanticsNode = accessibilityDelegateCompat.currentSemanticsNodes[accessibilityDelegateCompat.focusedVirtualViewId] as AdjustedSemanticsNode?
                    if (focusedSemanticsNode != null) {
                        try {
                            val accessibilityNodeInfo2 = accessibilityDelegateCompat.currentlyFocusedANI
                            if (accessibilityNodeInfo2 != null) {
                                val bounds2 = accessibilityDelegateCompat.boundsInScreen(focusedSemanticsNode)
                                accessibilityNodeInfo2.setBoundsInScreen(bounds2)
                            }
                        } catch (t: IllegalStateException) {
                        }
                    }
                    accessibilityDelegateCompat.view.invalidate()
                    // Scroll events are queued under the virtual id only when the node and its
                    // layout node are present, and the subtree change notice goes to that layout
                    // node.
                    val node = accessibilityDelegateCompat.currentSemanticsNodes[virtualNodeId] as AdjustedSemanticsNode?
                    if (node != null) {
                        val semanticsNode = node.semanticsNode
                        if (semanticsNode != null) {
                            val node2 = semanticsNode.layoutNode
                            if (node2 != null) {
                                if (axisRange != null) {
                                    accessibilityDelegateCompat.pendingHorizontalScrollEvents.set(virtualNodeId, axisRange)
                                }
                                if (axisRange2 != null) {
                                    accessibilityDelegateCompat.pendingVerticalScrollEvents.set(virtualNodeId, axisRange2)
                                }
                                accessibilityDelegateCompat.notifySubtreeAccessibilityStateChangedIfNeeded(node2)
                            }
                        }
                    }
                }
                // Current values are saved whether or not anything moved, so the next call
                // measures from here; the cast expects each range value to be a Float.
                if (axisRange != null) {
                    monitor.oldXValue = axisRange.value.invoke() as Float?
                }
                if (axisRange2 != null) {
                    monitor.oldYValue = axisRange2.value.invoke() as Float?
                }
                return unit
            }

            12 -> {
                val abstractComposeView = `f$0` as AbstractComposeView
                val installForView = `f$1` as `ViewCompositionStrategy$DisposeOnDetachedFromWindow$installFor$listener$1`
                abstractComposeView.removeOnAttachStateChangeListener(installForView)
                return unit
            }

            13 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = `f$0` as Function0<Rect?>?
                var coordinator: NodeCoordinator? = `f$1` as NodeCoordinator
                // The callback's rectangle wins when it returns one; otherwise the coordinator's
                // measured size is used.
                if (callback != null) {
                    val textBoundingRect = callback.invoke()
                    if (textBoundingRect != null) {
                        return textBoundingRect
                    }
                }
                // A detached tail node makes the result null; an attached one gives a rect from
                // the origin (packed offset 0) to the measured size.
                if (!coordinator!!.tail.isAttached) {
                    coordinator = null
                }
                if (coordinator != null) {
                    o = RectKt.Rect_tz77jQw(0L, BundleKt.toSize_ozmzZPI(coordinator.measuredSize))
                }
                return o
            }

            14 -> {
                val anchor = `f$0` as CouiMenuAnchor
                @Suppress("UNCHECKED_CAST")
                val state = `f$1` as MutableState<Any?>
                // The pending position is read before it is cleared, so it moves into
                // clickPosition, and then the state flag is set to true.
                val pendingTouchPosition = anchor.pendingTouchPosition
                anchor.clickPosition = pendingTouchPosition
                anchor.pendingTouchPosition = null
                state.value = true
                return unit
            }

            else -> {
                val panel = `f$0` as CouiMenuPanel
                @Suppress("UNCHECKED_CAST")
                ((`f$1` as MutableState<*>).value as Function2<CouiMenuPanel, Int, Any?>).invoke(panel, 0)
                return unit
            }
        }
    }
}
