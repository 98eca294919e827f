/*
 * Lays out a fixed 52 by 32 dp switch, turns its sizes into pixels and remembers one thumb motion
 * and one loading motion for the life of the composable. Effects keep them in step: each
 * composition pushes the new checked value and callbacks into the motion, a settle check runs
 * after each change of motion.settled, and a change of loading starts the matching animator set.
 * Drawing and input go through small function objects built or remembered here, and the modifier
 * chain fixes their order on screen.
 */
package com.ralbevio.coui.switch_

import android.animation.AnimatorSet
import android.graphics.Paint
import android.view.animation.PathInterpolator
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.rememberMaskProgress
import com.ralbevio.coui.motion.CouiSpring
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.LocalCouiTheme

private val SwitchWidth = 52.dp
private val SwitchHeight = 32.dp
private val ThumbInset = 3.dp

/**
 * The COUI switch: a capsule track whose thumb follows [checked], dragged or tapped to ask
 * [onCheckedChange] for the other value. A tap goes to [onClick] instead when one is given.
 * While [loading], the thumb shrinks away and the switch takes no input.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun Switch(
    modifier: Modifier = Modifier,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    enabled: Boolean = true,
    colors: CouiSwitchColors = defaultCouiSwitchColors(),
    loading: Boolean = false,
    onClick: ((Boolean) -> Unit)? = null,
    hapticFeedbackEnabled: Boolean = true,
) {
    val density = LocalDensity.current
    val widthPx = with(density) { SwitchWidth.toPx() }
    val insetPx = with(density) { ThumbInset.toPx() }
    // At density 1 the thumb is 32 - 2 * 3 = 26 px tall and travel is 52 - 26 - 6 = 20 px, the
    // room left between the two insets.
    val thumbHeight = with(density) { SwitchHeight.toPx() } - 2 * insetPx
    val travel = widthPx - thumbHeight - 2 * insetPx
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val view = LocalView.current
    val dark = LocalCouiTheme.current.dark
    // A switch with no onCheckedChange stays non-interactive even when enabled; the drag loop, the
    // sync and toggleable all read this flag.
    val interactive = enabled && !loading && onCheckedChange != null
    // These states are overwritten on every composition, so objects that outlive one composition,
    // such as the settle check and the commit callback, read the caller's latest values through
    // them.
    val checkedState = remember { mutableStateOf(checked) }.apply { value = checked }
    val onCheckedChangeState = remember { mutableStateOf(onCheckedChange) }.apply { value = onCheckedChange }
    val onTapState = remember { mutableStateOf(onClick ?: onCheckedChange) }.apply { value = onClick ?: onCheckedChange }
    val touchPressed = remember { mutableStateOf(false) }
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()

    // Remembered without keys, so travel and rtl are read only on the first composition. The
    // toggle spring starts at the endpoint for checked, and snap is used so the first value is
    // applied without animateToggle.
    val motion = remember {
        CouiSwitchMotion(travel, rtl) {}.apply {
            toggle = CouiSpring(endpoint(checked))
            drag = CouiSwitchDrag().apply {
                phase = CouiSwitchDrag.Phase.Idle
                horizontal = CouiSpring(0f)
                vertical = CouiSpring(0f)
                this.travel = travel
                onPositionChanged = { value -> updatePosition(value, false) }
                onAttached = { commitAttachment() }
            }
            observed = checked
            snap(checked)
        }
    }
    val loadingMotion = remember {
        CouiSwitchLoadingMotion().apply motion@{
            scaleState = mutableFloatStateOf(0f)
            rotationState = mutableFloatStateOf(0f)
            alphaState = mutableFloatStateOf(0f)
            thumbScaleState = mutableFloatStateOf(1f)
            easing = PathInterpolator(0.3f, 0f, 0.1f, 1f)
            // Start takes the thumb scale from 1 to 0 while scale and alpha grow from 0 to 1, all
            // over 300 ms; stop runs the same three properties the other way. Block ids 1, 2 and 3
            // write thumbScale, scale and alpha.
            startAnimation = AnimatorSet().apply {
                playTogether(
                    animate(1f, 0f, 300L, CouiSwitchLoadingBlocks(1).also { it.motion = this@motion }),
                    animate(0f, 1f, 300L, CouiSwitchLoadingBlocks(2).also { it.motion = this@motion }),
                    animate(0f, 1f, 300L, CouiSwitchLoadingBlocks(3).also { it.motion = this@motion }),
                )
            }
            stopAnimation = AnimatorSet().apply {
                playTogether(
                    animate(0f, 1f, 300L, CouiSwitchLoadingBlocks(1).also { it.motion = this@motion }),
                    animate(1f, 0f, 300L, CouiSwitchLoadingBlocks(2).also { it.motion = this@motion }),
                    animate(1f, 0f, 300L, CouiSwitchLoadingBlocks(3).also { it.motion = this@motion }),
                )
            }
        }
    }

    // A fresh sync object is built after every successful composition, so it carries that
    // composition's checked, interactive and haptics values.
    SideEffect {
        CouiSwitchSync().apply {
            this.motion = motion
            this.checked = checked
            this.interactive = interactive
            this.checkedState = checkedState
            this.onCheckedChange = onCheckedChangeState
            this.view = view
            this.hapticsEnabled = hapticFeedbackEnabled
            this.touchPressed = touchPressed
        }.invoke()
    }
    // After each committed drag, a value the caller did not take sends the thumb back.
    LaunchedEffect(motion.settled) {
        // Keying on motion.settled cancels an unfinished check and starts a new one each time that
        // value changes.
        CouiSwitchSettleCheck(motion, checkedState, 0).invoke(this)
    }
    DisposableEffect(motion) {
        CouiSwitchDisposer().apply {
            this.touchPressed = touchPressed
            this.motion = motion
            this.coordinates = coordinates
        }
    }
    // Each change of loading, counted from not loading, runs the start or stop motion.
    val loadingShown = remember { mutableStateOf(false) }
    SideEffect {
        // Cancelling the other set first keeps two animator sets from writing the same three
        // properties at once.
        if (loading != loadingShown.value) {
            loadingShown.value = loading
            (if (loading) loadingMotion.stopAnimation else loadingMotion.startAnimation).cancel()
            (if (loading) loadingMotion.startAnimation else loadingMotion.stopAnimation).start()
        }
    }
    DisposableEffect(loadingMotion) {
        // Block id 0 turns the loading motion into this effect's dispose result.
        CouiSwitchLoadingBlocks(0).also { it.motion = loadingMotion }.invoke(this) as DisposableEffectResult
    }

    // Both progress values head to zero while the switch is disabled, and the mask draw skips them
    // then as well.
    val hoverProgress = rememberMaskProgress(enabled && hovered)
    val pressProgress = rememberMaskProgress(enabled && touchPressed.value)
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val outlineCache = remember { ThumbOutlineCache() }
    // These draw objects are rebuilt on each composition with the current values; the casts hold
    // because each class is a one-argument function, which is how a receiver lambda looks at
    // runtime.
    val thumb = CouiSwitchThumbDraw().apply {
        this.paint = paint
        this.enabled = enabled
        this.colors = colors
        this.motion = motion
        this.startOffset = insetPx
        this.thumbHeight = thumbHeight
        this.outlineCache = outlineCache
        this.loadingMotion = loadingMotion
    } as DrawScope.() -> Unit
    val track = CouiSwitchTrackDraw(0).apply {
        this.enabled = enabled
        f1 = colors
        f2 = motion
        f3 = checked
    } as DrawScope.() -> Unit
    // Id 1 draws the hover and press masks as plain rectangles, which the clip below shapes into a
    // capsule.
    val masks = CouiSwitchTrackDraw(1).apply {
        this.enabled = enabled
        f1 = hoverProgress
        f2 = pressProgress
        f3 = dark
    } as DrawScope.() -> Unit
    val tap = CouiTapAndCapsuleMaskBlocks(0).apply {
        f0 = onTapState
        f1 = view
        f2 = hapticFeedbackEnabled
    } as (Boolean) -> Unit
    // One handler per key set, so a recomposition mid-gesture keeps the gesture running.
    val dragInput = remember(motion, interactive, widthPx, travel) {
        CouiSwitchDragInput().apply {
            this.motion = motion
            this.interactive = interactive
            this.coordinates = coordinates
            this.widthPx = widthPx
            this.travel = travel
            this.touchPressed = touchPressed
        }
    }

    // Earlier modifiers wrap later ones: the track and then the masks are drawn inside the capsule
    // clip, while the thumb is drawn after the content from outside it, so its shadow is not cut
    // by the clip.
    Box(
        modifier
            .size(SwitchWidth, SwitchHeight)
            .onGloballyPositioned { coordinates.value = it }
            .hoverable(interactionSource, enabled)
            .toggleable(checked, interactionSource, null, interactive, Role.Switch, tap)
            .pointerInput(dragInput, block = dragInput)
            .drawWithContent {
                drawContent()
                thumb()
            }
            .clip(CouiSwitchDefaults.shape)
            .drawBehind(track)
            .drawBehind(masks)
    )
}

/**
 * The theme's switch colours: its accent when checked, and the checkbox's greys of its darkness
 * otherwise.
 */
@Composable
private fun defaultCouiSwitchColors(): CouiSwitchColors {
    val dark = LocalCouiTheme.current.dark
    val accent = CouiTheme.colorScheme.accent
    // The disabled checked track keeps the accent's hue at 30% alpha.
    return CouiSwitchColors(
        checkedTrack = accent,
        uncheckedTrack = if (dark) Color(0x4DFFFFFF) else Color(0x42000000),
        disabledCheckedTrack = accent.copy(alpha = 0.3f),
        disabledUncheckedTrack = if (dark) Color(0x26FFFFFF) else Color(0x14000000),
        disabledThumb = if (dark) Color(0x29FFFFFF) else Color(0x8AFFFFFF),
        focusOutline = accent,
    )
}
