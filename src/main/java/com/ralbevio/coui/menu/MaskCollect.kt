/*
 * Feeds a menu item's press and hover interactions into its two progress values through a
 * MaskInteractionCollector with selector 0, and suspends while the interaction flow is collected.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.interaction.PressInteraction
import com.ralbevio.coui.effect.CouiStateProgress

internal suspend fun maskCollect(
    enabled: Boolean,
    interactionSource: MutableInteractionSourceImpl,
    pressProgress: CouiStateProgress,
    hoverProgress: CouiStateProgress
) {


    // When disabled, nothing is collected, so both progress values stay where they were.
    if (!enabled) return

    val presses = mutableSetOf<PressInteraction.Press>()
    val hovers = mutableSetOf<HoverInteraction.Enter>()

    interactionSource.interactions.collect(MaskInteractionCollector(0).apply {
        this.presses = presses
        this.pressProgress = pressProgress
        this.hovers = hovers
        this.hoverProgress = hoverProgress
    })
}
