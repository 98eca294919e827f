/*
 * Turns one single-finger touch gesture over a menu's main panel and its sub-panel into row
 * highlights, row activation, drag scrolling with fling, and dwell-based opening or closing of the
 * sub-panel. The handler's event loop keeps all per-gesture state in Ref holders that it shares
 * with the helpers, so a helper's writes are seen by the next loop iteration. Every new press goes
 * through cancelPanel before sendDown, so the previous highlight, drag channel and drag job are
 * cleared first. Drag deltas flow through an unlimited channel to a launched scroll job, which
 * flings once the channel is closed. Each wait for the next event is bounded by the earlier of the
 * dwell deadline and the sub-panel close deadline.
 */
package com.ralbevio.coui.menu

import android.os.SystemClock
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Velocity
import com.ralbevio.coui.motion.isCouiTouchCancelled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sign

/**
 * Ends the current press: clears its highlight and closes its drag channel, which ends the job's
 * delta loop. It cancels the drag job only if this press started a drag, then resets the press
 * state so the next sendDown starts clean.
 */
private fun cancelPanel(
    panelRef: Ref.ObjectRef<CouiMenuPanel?>,
    channelRef: Ref.ObjectRef<Channel<Float>?>,
    flingStartedRef: Ref.BooleanRef,
    jobRef: Ref.ObjectRef<Job?>,
    indexRef: Ref.ObjectRef<Int?>,
) {
    panelRef.element?.let { it.selection.pressedIndex.value = null }
    channelRef.element?.close()
    channelRef.element = null
    // With no drag started, jobRef is not cancelled here, even if it holds an earlier job.
    if (flingStartedRef.element) jobRef.element?.cancel()
    flingStartedRef.element = false
    panelRef.element = null
    indexRef.element = null
}

/**
 * Starts a press on [panel]: drops the previous press, restarts velocity tracking at the touch
 * position and highlights the row under the pointer unless the panel is still scrolling.
 */
private fun sendDown(
    panelRef: Ref.ObjectRef<CouiMenuPanel?>,
    positionRef: Ref.ObjectRef<Offset>,
    coordinates: LayoutCoordinates,
    lastPositionRef: Ref.ObjectRef<Offset>,
    slopRef: Ref.FloatRef,
    coroutine: AwaitPointerEventScope,
    tracker: VelocityTracker,
    indexRef: Ref.ObjectRef<Int?>,
    channelRef: Ref.ObjectRef<Channel<Float>?>,
    flingStartedRef: Ref.BooleanRef,
    jobRef: Ref.ObjectRef<Job?>,
    panel: CouiMenuPanel,
    down: Offset,
    timeMillis: Long,
) {
    // Clearing first keeps an earlier press's highlight and channel from staying alive beside the
    // new one.
    cancelPanel(panelRef, channelRef, flingStartedRef, jobRef, indexRef)
    panelRef.element = panel
    val scroll = panel.scroll
    val selection = panel.selection
    // Drag positions are tracked in the panel surface's own coordinates.
    val position = panel.surfaceCoordinates?.localPositionOf(coordinates, down) ?: down
    positionRef.element = position
    lastPositionRef.element = position
    // A touch on a panel that is already scrolling needs no slop, so the next move drags at once
    // and no row is highlighted.
    slopRef.element = if (scroll.isScrollInProgress) 0f else coroutine.viewConfiguration.touchSlop
    tracker.resetTracking()
    // The tracker samples surface-local positions, matching the samples added while dragging and
    // on release.
    tracker.addPosition(timeMillis, positionRef.element)
    indexRef.element =
        if (scroll.isScrollInProgress) null else panel.indexAt(coordinates, down)
    selection.restartIndicator()
    selection.pressedIndex.value = indexRef.element
    selection.pressedIndicatorIndex.value = indexRef.element
}

/**
 * Tracks the row under the pointer that can open a submenu (or, in compact mode, the sub-panel's
 * first row) and, once the dwell is armed, sets a deadline 650 ms ahead for it.
 */
private fun updateDwell(
    flingStartedRef: Ref.BooleanRef,
    coordinates: LayoutCoordinates,
    openedPanelRef: Ref.ObjectRef<CouiMenuPanel?>,
    openedIndexRef: Ref.ObjectRef<Int?>,
    dwellPanelRef: Ref.ObjectRef<CouiMenuPanel?>,
    dwellIndexRef: Ref.ObjectRef<Int?>,
    dwellScrollRef: Ref.IntRef,
    dwellPositionRef: Ref.ObjectRef<Offset>,
    movedRef: Ref.BooleanRef,
    panel: CouiMenuPanel,
    main: CouiMenuPanel,
    timeoutRef: Ref.LongRef,
    coroutine: AwaitPointerEventScope,
    state: SubMenuState,
    compact: MutableState<Boolean>,
    position: Offset,
) {
    // While a drag is in progress, no dwell is tracked and any armed deadline is dropped.
    if (flingStartedRef.element) {
        dwellPanelRef.element = null
        dwellIndexRef.element = null
        timeoutRef.element = Long.MAX_VALUE
        return
    }

    // The sub-panel is the target only when it has a parent row and holds the pointer; everywhere
    // else the main panel is.
    val touchablePanel =
        if (state.parentIndex != null && panel.contains(coordinates, position)) panel else main
    // Only two kinds of row can dwell: a main row whose item has children, and row 0 of the
    // sub-panel in compact mode.
    val dwellIndex = touchablePanel.indexAt(coordinates, position)?.takeIf { index ->
        (touchablePanel == main && main.items[index].children.isNotEmpty()) ||
            (touchablePanel == panel && compact.value && index == 0)
    }
    if (dwellIndex == null) {
        dwellPanelRef.element = null
        dwellIndexRef.element = null
        timeoutRef.element = Long.MAX_VALUE
        return
    }

    // The row that was already opened by a dwell doesn't start another one.
    if (touchablePanel == openedPanelRef.element && dwellIndex == openedIndexRef.element) {
        dwellPanelRef.element = null
        dwellIndexRef.element = null
        timeoutRef.element = Long.MAX_VALUE
        return
    }

    // On a new dwell target, the scroll offset and position are recorded as a baseline, and any
    // earlier deadline is reset.
    if (!(touchablePanel == dwellPanelRef.element && dwellIndex == dwellIndexRef.element)) {
        dwellPanelRef.element = touchablePanel
        dwellIndexRef.element = dwellIndex
        dwellScrollRef.element = touchablePanel.scroll.value
        dwellPositionRef.element = position
        // The dwell counts as moved at once unless it targets the sub-panel after a dwell opened
        // from main. Only in that case must the pointer first move past touch slop before the
        // deadline arms.
        movedRef.element = touchablePanel != panel || openedPanelRef.element != main
        timeoutRef.element = Long.MAX_VALUE
    }
    if (!movedRef.element &&
        (position - dwellPositionRef.element).getDistance() > coroutine.viewConfiguration.touchSlop
    ) {
        movedRef.element = true
    }
    // The deadline is set only once per target, so staying on the row doesn't push it back. For
    // example, arming at uptime 1000 gives 1650.
    if (movedRef.element && timeoutRef.element == Long.MAX_VALUE) timeoutRef.element = SystemClock.uptimeMillis() + 650L
}

/**
 * Handles one touch gesture across the main panel and the sub-panel: row presses and activation,
 * drag scrolling with fling, opening submenus by dwelling on a row, and closing the sub-panel when
 * the pointer leaves it for the main panel.
 */
suspend fun AwaitPointerEventScope.handleSubMenuPointerInput(
    accessibility: AccessibilityManager?,
    state: SubMenuState,
    child: CouiMenuPanel,
    main: CouiMenuPanel,
    scrollJob: Ref.ObjectRef<Job?>,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    currentCompact: MutableState<Boolean>,
    currentActivate: MutableState<(CouiMenuPanel, Int) -> Unit>,
    currentFlingBehavior: MutableState<FlingBehavior>,
) {
    val panel = child
    val selection = panel.selection

    // The Initial pass lets this handler see the press before the panels' own children do, and the
    // press counts even if it was already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Multi-touch presses and touch exploration are left unconsumed for other handlers.
    if (currentEvent.changes.count { it.pressed } != 1 || accessibility?.isTouchExplorationEnabled == true) return
    // All hit tests below map positions through the attached root coordinates, so without them the
    // gesture is ignored.
    val coordinates = state.rootCoordinates?.takeIf { it.isAttached } ?: return

    state.childTouchStartedDirectly = state.open && panel.contains(coordinates, down.position)
    val initialHoverPosition = down.position
    // Touches outside the main panel are ignored unless the sub-panel has a parent row and holds
    // the touch.
    if (!main.contains(coordinates, initialHoverPosition) &&
        (state.parentIndex == null || !panel.contains(coordinates, initialHoverPosition))
    ) return
    val touchPanel = if (state.open && panel.contains(coordinates, initialHoverPosition)) panel else main

    // Touches on a scroll bar are left to the scroll bar.
    if (touchPanel == panel || state.parentIndex == null) {
        val touchScroll = touchPanel.scrollBar
        if (touchScroll.coordinates?.takeIf(LayoutCoordinates::isAttached)?.let { coords -> touchScroll.contains(coords.localPositionOf(coordinates, initialHoverPosition)) } == true) return
    }
    // Consuming the press and cancelling the earlier scroll job makes a touch stop a running
    // fling.
    down.consume()
    scrollJob.element?.cancel()

    val panelRef = Ref.ObjectRef<CouiMenuPanel?>()
    val indexRef = Ref.ObjectRef<Int?>()
    val positionRef = Ref.ObjectRef<Offset>()
    positionRef.element = Offset.Zero
    val lastPositionRef = Ref.ObjectRef<Offset>()
    lastPositionRef.element = Offset.Zero
    val slopRef = Ref.FloatRef()
    slopRef.element = viewConfiguration.touchSlop
    val flingStartedRef = Ref.BooleanRef()
    val channelRef = Ref.ObjectRef<Channel<Float>?>()
    val velocityRef = Ref.FloatRef()
    val velocityTracker = VelocityTracker()
    val openedPanelRef = Ref.ObjectRef<CouiMenuPanel?>()
    val openedIndexRef = Ref.ObjectRef<Int?>()
    val dwellPanelRef = Ref.ObjectRef<CouiMenuPanel?>()
    val dwellIndexRef = Ref.ObjectRef<Int?>()
    val dwellScrollRef = Ref.IntRef()
    val dwellPositionRef = Ref.ObjectRef<Offset>()
    dwellPositionRef.element = Offset.Zero
    val movedRef = Ref.BooleanRef()
    val dwellTimeoutRef = Ref.LongRef()
    dwellTimeoutRef.element = Long.MAX_VALUE

    // If the gesture starts on main while the sub-panel was entered, the start point counts as
    // where the pointer left it. The close timer then waits until the pointer moves past slop from
    // there.
    var hoverPosition: Offset? =
        if (state.entered && !panel.contains(coordinates, initialHoverPosition)) initialHoverPosition else null
    // A gesture that began outside the open sub-panel hides it when released over the main panel
    // alone.
    var outsideChild = state.open && !panel.contains(coordinates, initialHoverPosition)

    // In compact mode a tap on the sub-panel's first row (the parent row) acts on the parent.
    val parentIndex = state.parentIndex?.takeIf {
        !state.open && currentCompact.value && panel.indexAt(coordinates, initialHoverPosition) == 0
    }
    var parentTap = parentIndex != null

    // A press starts on the open sub-panel when the touch is inside it, or on main when the
    // sub-panel is closed. A touch on main while the sub-panel is open starts no press.
    if (state.open && panel.contains(coordinates, initialHoverPosition)) sendDown(
        panelRef,
        positionRef,
        coordinates,
        lastPositionRef,
        slopRef,
        this,
        velocityTracker,
        indexRef,
        channelRef,
        flingStartedRef,
        scrollJob,
        panel,
        down.position,
        down.uptimeMillis,
    ) else if (!state.open && parentIndex == null && main.contains(coordinates, initialHoverPosition)) {
        // The main press starts here, so the state's request for a fresh main press is already
        // met.
        state.mainNeedsDown = false
        sendDown(
            panelRef,
            positionRef,
            coordinates,
            lastPositionRef,
            slopRef,
            this,
            velocityTracker,
            indexRef,
            channelRef,
            flingStartedRef,
            scrollJob,
            main,
            down.position,
            down.uptimeMillis,
        )
    }

    // Checking at the down position lets a press on a main row with children arm its dwell at
    // once, 650 ms after the press.
    updateDwell(
        flingStartedRef,
        coordinates,
        openedPanelRef,
        openedIndexRef,
        dwellPanelRef,
        dwellIndexRef,
        dwellScrollRef,
        dwellPositionRef,
        movedRef,
        panel,
        main,
        dwellTimeoutRef,
        this,
        state,
        currentCompact,
        down.position,
    )

    // Set once the gesture ended in a way that lets a running fling continue.
    var released = false
    var closeDeadline = Long.MAX_VALUE
    var position = initialHoverPosition

    try {
        while (true) {
            // The loop waits for whichever deadline comes first. For example, dwell 1650 and close
            // 1500 wait until 1500.
            val waitUntil = minOf(dwellTimeoutRef.element, closeDeadline)
            val event = if (waitUntil == Long.MAX_VALUE) {
                awaitPointerEvent(pass = PointerEventPass.Initial)
            } else {
                // The remaining time is kept at least 1 ms. A null result means a deadline passed
                // with no pointer event.
                withTimeoutOrNull((waitUntil - SystemClock.uptimeMillis()).coerceAtLeast(1L)) {
                    awaitPointerEvent(pass = PointerEventPass.Initial)
                }
            }
            if (event == null) {
                // The close deadline wins when both deadlines are equal.
                if (closeDeadline <= dwellTimeoutRef.element) {
                    // The pointer stayed on the main panel after leaving the sub-panel.
                    state.hide()
                    cancelPanel(panelRef, channelRef, flingStartedRef, scrollJob, indexRef)
                    closeDeadline = Long.MAX_VALUE
                } else {
                    val dwellPanel = dwellPanelRef.element
                    val dwellIndex = dwellIndexRef.element
                    if (dwellPanel != null && dwellIndex != null) {
                        // The dwell opens only if the pointer is still over the same panel and
                        // row, and that panel's scroll offset is unchanged and not moving.
                        val expectedPanel =
                            if (state.parentIndex != null && panel.contains(coordinates, position)) panel else main
                        if (dwellPanel == expectedPanel &&
                            dwellPanel.scroll.value == dwellScrollRef.element &&
                            dwellPanel.indexAt(coordinates, position) == dwellIndex &&
                            !dwellPanel.scroll.isScrollInProgress
                        ) {
                            openedPanelRef.element = dwellPanel
                            openedIndexRef.element = dwellIndex
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // A dwell on the sub-panel's row 0 hides the sub-panel. A dwell on a
                            // main row is passed to the activate callback for that row.
                            if (dwellPanel == panel) {
                                state.hide()
                            } else {
                                currentActivate.value(main, dwellIndex)
                            }
                            cancelPanel(panelRef, channelRef, flingStartedRef, scrollJob, indexRef)
                        }
                    }
                }
                // Either way the dwell is cleared. The opened row is remembered, so updateDwell
                // won't arm it again.
                dwellPanelRef.element = null
                dwellIndexRef.element = null
                dwellTimeoutRef.element = Long.MAX_VALUE
                continue
            }

            val changes = event.changes
            // Every change is consumed so that no other handler acts on this gesture.
            changes.forEach { it.consume() }
            // Breaking leaves released false, so the finally block also cancels any drag or fling.
            if (event.isCouiTouchCancelled()) break
            if (changes.count { it.pressed } > 1 || accessibility?.isTouchExplorationEnabled == true) break
            // Only the pointer that started the gesture is followed.
            val change = changes.firstOrNull { it.id == down.id } ?: break
            val eventTime = change.uptimeMillis
            val pressed = change.pressed
            position = change.position

            // In a parent tap, the tap is lost once the pointer moves past slop or leaves row 0.
            // On release, it activates only if the sub-panel is still closed under the same parent
            // row.
            if (parentIndex != null) {
                if ((position - down.position).getDistance() > viewConfiguration.touchSlop ||
                    panel.indexAt(coordinates, position) != 0
                ) {
                    parentTap = false
                }
                if (pressed) continue
                released = true
                if (parentTap && !state.open && state.parentIndex == parentIndex) {
                    currentActivate.value(panel, 0)
                }
                break
            }

            // When the state asks for a fresh main press while the sub-panel is closed, the
            // current press is dropped and restarted at the pointer's position. A release in this
            // state ends the gesture without activating anything.
            if (!state.open && state.mainNeedsDown) {
                cancelPanel(panelRef, channelRef, flingStartedRef, scrollJob, indexRef)
                state.mainNeedsDown = false
                if (main.contains(coordinates, position)) {
                    sendDown(
                        panelRef,
                        positionRef,
                        coordinates,
                        lastPositionRef,
                        slopRef,
                        this,
                        velocityTracker,
                        indexRef,
                        channelRef,
                        flingStartedRef,
                        scrollJob,
                        main,
                        change.position,
                        change.uptimeMillis,
                    )
                }
                dwellPanelRef.element = null
                dwellIndexRef.element = null
                dwellTimeoutRef.element = Long.MAX_VALUE
                if (pressed) {
                    updateDwell(
                        flingStartedRef,
                        coordinates,
                        openedPanelRef,
                        openedIndexRef,
                        dwellPanelRef,
                        dwellIndexRef,
                        dwellScrollRef,
                        dwellPositionRef,
                        movedRef,
                        panel,
                        main,
                        dwellTimeoutRef,
                        this,
                        state,
                        currentCompact,
                        change.position,
                    )
                    continue
                }
                break
            }

            // While the sub-panel is open, a main press, or a sub-panel press dragged outside it,
            // is dropped. A new sub-panel press begins when the still-pressed pointer is over the
            // entered sub-panel.
            if (state.open) {
                val active = panelRef.element
                if (active == main || active == panel && !panel.contains(coordinates, position)) {
                    cancelPanel(panelRef, channelRef, flingStartedRef, scrollJob, indexRef)
                }
                if (panelRef.element == null && pressed && state.entered && panel.contains(coordinates, position)) {
                    sendDown(
                        panelRef,
                        positionRef,
                        coordinates,
                        lastPositionRef,
                        slopRef,
                        this,
                        velocityTracker,
                        indexRef,
                        channelRef,
                        flingStartedRef,
                        scrollJob,
                        panel,
                        change.position,
                        change.uptimeMillis,
                    )
                }
            } else if (panelRef.element == panel) {
                cancelPanel(panelRef, channelRef, flingStartedRef, scrollJob, indexRef)
            }

            val overMainOnly = state.open && !panel.contains(coordinates, position) && main.contains(coordinates, position)

            if (!pressed) {
                released = true
                // On release after a drag, the final sample gives the fling velocity; the y is
                // negated to match the negated scroll deltas. Closing the channel lets the job go
                // on to performFling, and released keeps the finally block from cancelling it.
                if (flingStartedRef.element) {
                    val releasePosition =
                        panelRef.element?.surfaceCoordinates?.localPositionOf(coordinates, position) ?: position
                    velocityTracker.addPosition(eventTime, releasePosition)
                    velocityRef.element =
                        -velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE)).y
                    channelRef.element?.close()
                } else if (overMainOnly && outsideChild) {
                    state.hide()
                } else {
                    val active = panelRef.element
                    val index = indexRef.element
                    // The parent row reached by a dwell-open isn't activated by the same release.
                    val skip = active == panel && currentCompact.value && index != null && index == 0 &&
                        openedPanelRef.element == main && !movedRef.element
                    if (active != null && index != null && active.contains(coordinates, position) && !skip) {
                        // Activation needs the release to land on the pressed row, or on
                        // non-selectable content of the same panel.
                        if (active.indexAt(coordinates, position) == index ||
                            active.isNonSelectableContentAt(coordinates, position)
                        ) {
                            currentActivate.value(active, index)
                        }
                    }
                }
                break
            }

            // Leaving the sub-panel for the main panel closes the sub-panel after 500 ms.
            if (overMainOnly && state.entered) {
                val leftAt = hoverPosition
                if (leftAt == null) {
                    hoverPosition = position
                    closeDeadline = SystemClock.uptimeMillis() + 500L
                } else if (closeDeadline == Long.MAX_VALUE &&
                    (position - leftAt).getDistance() > viewConfiguration.touchSlop
                ) {
                    closeDeadline = SystemClock.uptimeMillis() + 500L
                }
                outsideChild = true
            } else {
                closeDeadline = Long.MAX_VALUE
                hoverPosition = null
            }

            val active = panelRef.element
            // Drag handling applies to the sub-panel, or to main only when there is no parent row.
            if (active != null && (active == panel || state.parentIndex == null)) {
                val scroll = active.scroll
                val activeSelection = active.selection
                val localPosition = active.surfaceCoordinates?.localPositionOf(coordinates, position) ?: position
                velocityTracker.addPosition(eventTime, localPosition)
                // Delta is measured from where the press started, in surface coordinates.
                val delta = localPosition.y - positionRef.element.y
                // Example with slop 8: the press starts at y 100 and the finger moves to 90, so
                // delta is -10. The first delta sent is -(-10 - (-1)*8) = 2, scrolling down by the
                // distance beyond slop.
                if (scroll.maxValue > 0 && !flingStartedRef.element && abs(delta) > slopRef.element) {
                    flingStartedRef.element = true
                    indexRef.element = null
                    activeSelection.pressedIndex.value = null
                    val channel = Channel<Float>(Channel.UNLIMITED)
                    channelRef.element = channel
                    // Scrolls by the dragged deltas, then flings with the release velocity.
                    scrollJob.element = scope.launch {
                        active.scroll.scroll {
                            for (scrollDelta in channel) scrollBy(scrollDelta)
                            with(currentFlingBehavior.value) { performFling(velocityRef.element) }
                        }
                    }
                    channel.trySend(-(delta - sign(delta) * slopRef.element))
                } else if (flingStartedRef.element) {
                    // After the first step, each event sends the previous y minus the current y,
                    // so moving the finger up 5 px scrolls by +5.
                    channelRef.element?.trySend(lastPositionRef.element.y - localPosition.y)
                } else if (scroll.maxValue == 0) {
                    val index = active.indexAt(coordinates, position)
                    if (index != indexRef.element && !active.isNonSelectableContentAt(coordinates, position)) {
                        if (index != null) {
                            if (indexRef.element == null) activeSelection.restartIndicator()
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        indexRef.element = index
                        activeSelection.pressedIndex.value = index
                        if (index != null) activeSelection.pressedIndicatorIndex.value = index
                    }
                }
                // The last position is updated for every event, drag or not, so the next drag step
                // measures from here.
                lastPositionRef.element = localPosition
            }

            // The dwell is checked again after each move, at the pointer's current position.
            updateDwell(
                flingStartedRef,
                coordinates,
                openedPanelRef,
                openedIndexRef,
                dwellPanelRef,
                dwellIndexRef,
                dwellScrollRef,
                dwellPositionRef,
                movedRef,
                panel,
                main,
                dwellTimeoutRef,
                this,
                state,
                currentCompact,
                change.position,
            )
        }
    } finally {
        // Closing the channel lets a waiting scroll job move on. Unless the gesture ended in a
        // real release, the job is cancelled, and the highlights in both panels are always
        // cleared.
        channelRef.element?.close()
        if (!released) {
            scrollJob.element?.cancel()
        }
        main.selection.pressedIndex.value = null
        selection.pressedIndex.value = null
    }
}
