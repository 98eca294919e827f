/*
 * Bundles several two-argument callbacks in one class: the byte given at construction selects a
 * branch, first and second hold the values that branch casts and uses, and p1 and p2 carry
 * per-call arguments. Branches 0, 3, 7, 10 and the fallback are composable bodies that run their
 * content only when shouldExecute passes and otherwise skip to the group end. Branch 2 measures by
 * subcomposing content through a new instance with id 3, and the rest handle slot removal,
 * content-capture appearance, layer drawing, dialog layout and sub-menu hit testing.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.ReusableGapRememberObserverHolder
import androidx.compose.runtime.Stack
import androidx.compose.runtime.`Updater$$ExternalSyntheticLambda0`
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.composer.gapbuffer.changelist.Operation
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.ui.Modifier
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutNodeSubcompositionsState.NodeState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.node.LayoutNodeKt
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.node.`NodeCoordinator$$ExternalSyntheticLambda2`
import androidx.compose.ui.platform.SemanticsNodeCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.window.AndroidDialog_androidKt

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.menu.CouiMenuPanel
import com.ralbevio.coui.menu.SubMenuState

import kotlin.ResultKt

class TopAppBarLambda(
    private val classId: Byte,
) : (Any?, Any?) -> Any? {
    /**
     * Values captured for the chosen branch; each branch casts them to its own types, so they must
     * match classId before invoke.
     */
    var first: Any? = null
    var second: Any? = null
    /**
     * classId picks the branch; any id other than 0 to 11 falls through to the actions branch at
     * the end.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        0.toByte() -> {
            val colors = first as CouiTopAppBarColors
            val content = second as ComposableLambdaImpl
            val composer = p1 as GapComposer
            val changed = p2 as Int
            // Bit 0 and bits 0–1 of changed go to shouldExecute; a low-bit value of 2 marks the
            // inputs as unchanged so the group may be skipped, e.g. changed 6 has low bits 2 while
            // 5 has 1.
            if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // Gives the content the navigation icon colour from colors.
                ResultKt.ProvideCouiContent_euL9pac(colors.navigationIconColor, null, false, content, composer, 0, 6)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        1.toByte() -> {
            val modifier = first as Modifier
            val onDraw = second as Function1<*, *>
            val composer = p1 as GapComposer
            // p2 is unused here, since Canvas gets fixed changed flags instead of the caller's.
            ImageKt.Canvas(modifier, onDraw, composer, Stack.updateChangedFlags(7))
            Unit
        }
        2.toByte() -> {
            val policy = first as MeasurePolicy
            val content = second as ComposableLambdaImpl
            val scope = p1 as SubcomposeMeasureScope
            val constraints = p2 as Constraints
            val value = constraints.value
            // The box scope takes its density from the measure scope and the constraints of this
            // pass, so the content sees the current limits.
            val boxScope = BoxWithConstraintsScopeImpl()
            boxScope.density = scope
            boxScope.constraints = value
            // Runs the content with the box scope built for these constraints
            val boxContent = TopAppBarLambda(3)
            boxContent.second = content
            boxContent.first = boxScope
            // The content is subcomposed inside the measure pass, and the resulting measurables go
            // to policy, whose measure result this branch returns.
            policy.measure_3p2s80s(
                scope,
                scope.subcompose(ComposableLambdaImpl(-431986394, true, boxContent)),
                constraints.value,
            )
        }
        3.toByte() -> {
            val content = second as ComposableLambdaImpl
            val boxScope = first as BoxWithConstraintsScopeImpl
            val composer = p1 as GapComposer
            val changed = p2 as Int
            if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // The box scope is the content's receiver, giving it the constraints stored in
                // branch 2.
                content.invoke(boxScope, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        4.toByte() -> {
            val value = first as ProvidedValue<*>
            val content = second as ComposableLambdaImpl
            val composer = p1 as GapComposer
            // Supplies one composition local to the content; p2 is unused and fixed flags are
            // passed.
            Stack.CompositionLocalProvider(value, content, composer, Stack.updateChangedFlags(57))
            Unit
        }
        5.toByte() -> {
            val dispatcher = first as RememberEventDispatcher
            val writer = second as SlotWriter
            val slot = p1 as Int
            // Sorts a slot value leaving the table: lifecycle callbacks queue on
            // dispatcher.leaving, remember holders are removed and forgotten, recompose scopes are
            // removed and released, and any other value is left alone.
            if (p2 is ComposeNodeLifecycleCallback) {
                (dispatcher.leaving as MutableVector<Any?>).add(p2)
            } else if (p2 !is ReusableGapRememberObserverHolder) {
                // Reusable holders were excluded just above, so only other holders reach this
                // removal.
                if (p2 is RememberObserverHolder) {
                    Stack.removeData(writer, slot, p2)
                    dispatcher.forgetting(p2)
                } else if (p2 is RecomposeScopeImpl) {
                    Stack.removeData(writer, slot, p2)
                    p2.release()
                }
            }
            Unit
        }
        6.toByte() -> {
            val parent = first as SemanticsNodeCopy
            val manager = second as AndroidContentCaptureManager
            val virtualId = p1 as Int
            val node = p2 as SemanticsNode
            // Only nodes that were not children before have appeared
            if (!parent.children.contains(node.id)) {
                manager.updateBuffersOnAppeared(virtualId, node)
                // trySend does not suspend; if the channel cannot take the signal now, it is
                // dropped rather than awaited.
                manager.boundsUpdateChannel.trySend_JP2dKIU(Unit)
            }
            Unit
        }
        7.toByte() -> {
            val holder = first as NodeState
            val content = second as ComposableLambdaImpl
            val composer = p1 as GapComposer
            val changed = p2 as Int
            if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // activeState decides whether the subcomposition runs or is deactivated in place.
                val isActive = holder.activeState.value as Boolean
                // Reuse the group when only the active state differs from the stored one
                if (!composer.inserting && composer.reader.groupKey == 207 &&
                    composer.reader.groupAux != isActive && composer.reusingGroup < 0
                ) {
                    // The current group becomes the reusing group, so its content recomposes in
                    // reuse mode until the reader returns to its parent below.
                    composer.reusingGroup = composer.reader.currentGroup
                    composer.reusing = true
                }
                // Key 207 with isActive as aux lets the next pass compare the stored flag through
                // groupAux.
                composer.start_AzEfcrM(207, 0, null, isActive)
                // Records isActive in the slot table and reports whether it differs from the last
                // composition.
                val activeChanged = composer.changed(isActive)
                if (isActive) {
                    content.invoke(composer, 0)
                } else {
                    // An inactive group must emit no nodes first, or composition fails with a
                    // runtime error.
                    if (composer.groupNodeCount != 0) {
                        ComposerKt.composeImmediateRuntimeError("No nodes can be emitted before calling deactivateToEndGroup")
                    }
                    // When not inserting, an inactive state unchanged since last time only skips
                    // the reader; a fresh change to inactive records a DeactivateCurrentGroup
                    // operation, drops pending invalidations in currentGroup..currentEnd, then
                    // skips.
                    if (!composer.inserting) {
                        if (!activeChanged) {
                            composer.skipReaderToGroupEnd()
                        } else {
                            val reader = composer.reader
                            val currentGroup = reader.currentGroup
                            val currentEnd = reader.currentEnd
                            val changeListWriter = composer.changeListWriter
                            changeListWriter.realizeOperationLocation(false)
                            changeListWriter.changeList.operations.pushOp(Operation.DeactivateCurrentGroup)
                            Stack.removeRange(composer.invalidations, currentGroup, currentEnd)
                            composer.reader.skipToGroupEnd()
                        }
                    }
                }
                // Reuse mode ends once the reader is back at the group that started it.
                if (composer.reusing && composer.reader.parent == composer.reusingGroup) {
                    composer.reusingGroup = -1
                    composer.reusing = false
                }
                composer.end(false)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        8.toByte() -> {
            val coordinator = first as NodeCoordinator
            val drawBlock = second as `NodeCoordinator$$ExternalSyntheticLambda2`
            val canvas = p1 as Canvas
            val layer = p2 as GraphicsLayer
            val layoutNode = coordinator.layoutNode
            // Only placed nodes draw: the canvas and layer are stored on the coordinator, then
            // drawBlock runs while observeReads tracks its state reads under
            // onCommitAffectingLayer; an unplaced node just marks the drawing as skipped.
            if (layoutNode.isPlaced) {
                coordinator.drawBlockCanvas = canvas
                coordinator.drawBlockParentLayer = layer
                val snapshotObserver = LayoutNodeKt.requireOwner(layoutNode).snapshotObserver
                val onCommitAffectingLayer = NodeCoordinator.onCommitAffectingLayer
                snapshotObserver.observer.observeReads(coordinator, onCommitAffectingLayer, drawBlock)
                coordinator.lastLayerDrawingWasSkipped = false
            } else {
                coordinator.lastLayerDrawingWasSkipped = true
            }
            Unit
        }
        9.toByte() -> {
            val modifier = first as Modifier
            val content = second as Function2<*, *, *>
            val composer = p1 as GapComposer
            // Lays out dialog content with the given modifier; p2 is unused.
            AndroidDialog_androidKt.DialogLayout(modifier, content, composer, Stack.updateChangedFlags(1))
            Unit
        }
        10.toByte() -> {
            val content = second as ComposableLambdaImpl
            val backdrop = first as CouiBackdrop
            val composer = p1 as GapComposer
            val changed = p2 as Int
            if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                // The content receives a Modifier carrying the backdrop.
                content.invoke(Modifier.couiBackdrop(backdrop), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        11.toByte() -> {
            val state = first as SubMenuState
            val menuPanel = second as CouiMenuPanel
            val offset = p1 as Offset
            val startedInChild = p2 as Boolean
            val rootCoordinates = state.rootCoordinates
            // && binds tighter than ||, so a hit counts if the touch began directly in the child
            // or the offset lies inside the panel; both need the menu open and known root
            // coordinates, otherwise null is returned.
            if (state.open && rootCoordinates != null &&
                (startedInChild && state.childTouchStartedDirectly || menuPanel.contains(rootCoordinates, offset))
            ) menuPanel.surfaceCoordinates else null
        }
        else -> {
            val colors = first as CouiTopAppBarColors
            val actions = second as Function3<*, *, *, *>
            val composer = p1 as GapComposer
            val changed = p2 as Int
            if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                val actionIconColor = colors.actionIconColor
                // actions is wrapped and remembered under a fixed key, so recomposition reuses the
                // same composable lambda, which then gets the action icon colour.
                val actionsContent = `Updater$$ExternalSyntheticLambda0`(24.toByte())
                actionsContent.`f$0` = actions
                ResultKt.ProvideCouiContent_euL9pac(
                    actionIconColor, null, false,
                    Expect_jvmKt.rememberComposableLambda(-1468504989, actionsContent, composer), composer, 3072, 6,
                )
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
