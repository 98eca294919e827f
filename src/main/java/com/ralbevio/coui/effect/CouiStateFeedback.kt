/*
 * Draws hover, focus and press masks for a button as three stacked rectangles behind its content.
 * Each interaction flag from the caller's interaction source feeds its own CouiStateProgress
 * through rememberMaskProgress. maskColor turns that 0..1 value into a fade from transparent to a
 * fixed colour chosen by the dark flag. The progress states are read inside drawBehind, so the
 * masks follow the springs as they move.
 */
package com.ralbevio.coui.effect

import android.animation.ArgbEvaluator
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color

/** Hover, focus and press mask feedback drawn behind the content. */
@Composable
fun Modifier.couiButtonFeedback(
    dark: Boolean,
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    translatePressContent: Boolean
): Modifier {
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    // When disabled, every mask is driven toward zero, and the press mask also needs
    // translatePressContent.
    val hoverProgress = rememberMaskProgress(enabled && hovered)
    val focusProgress = rememberMaskProgress(enabled && focused)
    val pressProgress = rememberMaskProgress(enabled && pressed && translatePressContent)
    // hoverable reports pointer hover into the same source, which is where the hovered flag above
    // comes from.
    return hoverable(interactionSource, enabled).drawBehind {
        val base = if (dark) 654311423 else 335544320
        val press = if (dark) 857378047 else 520126719
        drawRect(maskColor(base, hoverProgress.value))
        drawRect(maskColor(base, focusProgress.value))
        drawRect(maskColor(press, pressProgress.value))
    }
}

/** Fades from transparent to [color] as [progress] goes from 0 to 1. */
fun maskColor(color: Int, progress: Float): Color =
    Color(MaskEvaluator.evaluate(progress.coerceIn(0f, 1f), 0, color) as Int)

val MaskEvaluator = ArgbEvaluator()

@Composable
fun rememberMaskProgress(active: Boolean): State<Float> {
    // remember keeps one progress per call site across recompositions, SideEffect pushes the
    // latest flag after each composition, and onDispose cancels its spring.
    val progress = remember { CouiStateProgress() }
    SideEffect { progress.setActive(active) }
    DisposableEffect(progress) {
        onDispose { progress.dispose() }
    }
    return progress.progress
}
