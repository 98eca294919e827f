/*
 * Implements three flow collectors in one class, chosen by the byte selector. Selector 0 keeps
 * sets of outstanding presses and hovers and switches two progress values. Selector 1 counts
 * presses, hovers and focuses and updates a debug indication's flags. Any other selector runs
 * transform-latest behaviour, cancelling the previous transform before launching one for the
 * newest value. The four untyped fields change meaning with the selector and must all be set, with
 * matching types, before the first emit.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.DefaultDebugIndication.DefaultDebugIndicationInstance
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.node.invalidateDraw
import com.ralbevio.coui.effect.CouiStateProgress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlowTransformLatest
import kotlinx.coroutines.flow.internal.ChildCancelledException
import kotlinx.coroutines.launch

/**
 * Shared collector; [id] selects which behaviour [emit] runs and how the
 * untyped fields are interpreted.
 */
class MaskInteractionCollector(private val id: Byte) : FlowCollector<Any> {

    /**
     * Holds the set of outstanding presses for selector 0 and the press counter for 1. For other
     * selectors it holds the reference to the previous transform job.
     */
    internal lateinit var presses: Any

    /**
     * Holds the press CouiStateProgress for selector 0 and the focus counter for 1. For other
     * selectors it holds the ChannelFlowTransformLatest whose transform runs.
     */
    internal lateinit var pressProgress: Any

    /**
     * Holds the set of outstanding hover enters for selector 0 and the hover counter for 1. For
     * other selectors it holds the CoroutineScope that launches each transform.
     */
    internal lateinit var hovers: Any

    /**
     * Holds the hover CouiStateProgress for selector 0 and the DefaultDebugIndicationInstance
     * whose flags change for 1. For other selectors it holds the downstream collector handed to
     * transform.
     */
    internal lateinit var hoverProgress: Any

    override suspend fun emit(value: Any) {
        when (id.toInt()) {
            0 -> {
                val interaction = value
                val hovers = hovers as MutableSet<Interaction>
                val presses = presses as MutableSet<Interaction>

                // A release or cancel removes its own press. With presses A and B down, releasing
                // A leaves {B} and the progress stays active. A release whose press is not in the
                // set changes nothing.
                if (interaction is PressInteraction.Press || interaction is PressInteraction.Release || interaction is PressInteraction.Cancel) {
                    when (interaction) {
                        is PressInteraction.Press -> presses.add(interaction)
                        is PressInteraction.Release -> presses.remove(interaction.press)
                        is PressInteraction.Cancel -> presses.remove(interaction.press)
                    }
                    (pressProgress as CouiStateProgress).setActive(presses.isNotEmpty())
                } else if (interaction is HoverInteraction.Enter || interaction is HoverInteraction.Exit) {
                    when (interaction) {
                        is HoverInteraction.Enter -> hovers.add(interaction)
                        is HoverInteraction.Exit -> hovers.remove(interaction.enter)
                    }
                    (hoverProgress as CouiStateProgress).setActive(hovers.isNotEmpty())
                }
            }

            1 -> {
                val interaction = value
                val focuses = pressProgress as Ref.IntRef
                val hovers = hovers as Ref.IntRef
                val presses = presses as Ref.IntRef
                when (interaction) {
                    is PressInteraction.Press -> presses.element++
                    is PressInteraction.Release -> presses.element--
                    is PressInteraction.Cancel -> presses.element--
                    is HoverInteraction.Enter -> hovers.element++
                    is HoverInteraction.Exit -> hovers.element--
                    is FocusInteraction.Focus -> focuses.element++
                    is FocusInteraction.Unfocus -> focuses.element--
                }
                // Only positive counts mean active. For example, a press and then a release take
                // the press count from 0 to 1 and back to 0, turning isPressed on and then off.
                val pressed = presses.element > 0
                val hovered = hovers.element > 0
                val focused = focuses.element > 0
                val state = hoverProgress as DefaultDebugIndicationInstance
                var invalidate = false
                // Each flag is written only when it differs, and one redraw is requested for any
                // number of changes. Interactions that leave all three flags unchanged cause no
                // invalidation.
                if (state.isPressed != pressed) {
                    state.isPressed = pressed
                    invalidate = true
                }
                if (state.isHovered != hovered) {
                    state.isHovered = hovered
                    invalidate = true
                }
                if (state.isFocused != focused) {
                    state.isFocused = focused
                    invalidate = true
                }
                if (invalidate) {
                    state.invalidateDraw()
                }
            }

            else -> {
                // Cancel the previous transform before starting one for the latest value
                val job = presses as Ref.ObjectRef<Job?>
                // join waits until the cancelled transform has finished, so two transforms never
                // run at the same time.
                job.element?.let {
                    it.cancel(cause = ChildCancelledException("Child of the scoped flow was cancelled"))
                    it.join()
                }

                // The undispatched start runs the new transform on the caller's thread up to its
                // first suspension. The job is stored so that the next value can cancel it.
                job.element = (hovers as CoroutineScope).launch(start = CoroutineStart.UNDISPATCHED) {
                    (pressProgress as ChannelFlowTransformLatest<Any?, Any?>).transform(
                        hoverProgress as FlowCollector<Any?>,
                        value
                    )
                }
            }
        }
    }

}
