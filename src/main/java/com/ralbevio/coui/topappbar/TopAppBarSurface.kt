package com.ralbevio.coui.topappbar

import android.graphics.Color as AndroidColor
import android.graphics.ColorSpace
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.effect.drawCouiGradientBackdrop
import kotlin.ranges.coerceIn

/** CompositionLocal providing the toolbar surface's [CouiBackdrop] to descendant content backdrops. */
public val LocalCouiToolbarBackdrop: ProvidableCompositionLocal<CouiBackdrop?> = staticCompositionLocalOf { null }

/** CompositionLocal providing the enclosing [SharedTransitionScope] to the toolbar content. */
@OptIn(ExperimentalSharedTransitionApi::class)
public val LocalCouiToolbarOverlay: ProvidableCompositionLocal<SharedTransitionScope?> = staticCompositionLocalOf { null }

private val blurSteps = listOf(
    Triple(2.7.dp, 0.68f, 1f),
    Triple(6.3.dp, 0.44f, 0.82f),
    Triple(CouiTopAppBarDefaults.referenceBlurRadius, 0.28f, 0.68f),
).map { (radius, start, end) ->
    radius to FloatArray(65) { index -> (end - start) * index / 64f + start }
}

public val GradientColorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)
private val fadeSamples = LongArray(65) { index ->
    val progress = index / 64f
    val alpha = 1f - (3f - progress * 2f) * (progress * progress)
    AndroidColor.pack(0f, 0f, 0f, alpha, GradientColorSpace)
}

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
public fun TopAppBarSurface(
    modifier: Modifier,
    backdrop: CouiBackdrop,
    fadeHeight: Dp = CouiTopAppBarDefaults.fadeHeight,
    referenceBlurRadius: Dp = CouiTopAppBarDefaults.referenceBlurRadius,
    bottomExtension: Dp = CouiTopAppBarDefaults.bottomExtension,
    scale: Float = 1f,
    cornerRadius: Float? = null,
    color: Color = Color.Unspecified,
    isDark: Boolean,
    topExtension: () -> Dp = { 0.dp },
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current.density
    val toolbarBackdrop = rememberCouiBackdrop(backdrop)
    val gradientModifier = drawCouiGradientBackdrop(
        backdrop,
        fadeHeight.value * density,
        referenceBlurRadius.value * density,
        cornerRadius,
    )
    val fallback = color.takeOrElse { if (isDark) Color.Black else Color.White }
    // The 65-stop brush is rebuilt only when the fallback colour or theme changes.
    val fallbackTint = remember(fallback, isDark) {
        val tint = fallback.convert(ColorSpaces.ExtendedSrgb)
        val allocations = List(65) { index ->
            val progress = index / 64f
            // Inverted smoothstep capped at 40%: 0.4 at the top, 0.2 at the midpoint, 0 at the
            // bottom.
            val alpha = if (isDark) {
                (1f - (3f - progress * 2f) * (progress * progress)) * 0.4f
            } else {
                // Two cubic Hermite segments: 1.0 -> 0.7 over [0, 0.6], then 0.7 -> 0.0 over [0.6, 1].
                val firstSegment = progress <= .6f
                val duration = if (firstSegment) .6f else .4f
                // This normalises progress within its segment, e.g. progress 0.8 gives (0.8 - 0.6)
                // / 0.4 = 0.5.
                val transition = (if (firstSegment) progress else progress - .6f) / duration
                val initial = if (firstSegment) 1f else .7f
                val terminal = if (firstSegment) .7f else 0f
                // The first segment's end velocity and the second's start velocity are both -0.8,
                // so the slope stays continuous at 0.6. Both segments also meet at 0.7.
                val initialVelocity = if (firstSegment) -0.5f else -0.8f
                val terminalVelocity = if (firstSegment) -0.8f else 0f
                val eased = (3f - 2f * transition) * (transition * transition)
                val remaining = 1f - transition
                ((initialVelocity * remaining - terminalVelocity * transition) *
                    (duration * transition * remaining) +
                    (terminal * eased + (1f - eased) * initial)
                    ).coerceIn(0f, 1f)
            }
            // Scaling by the tint's own alpha keeps a translucent custom colour proportionally
            // faded.
            tint.copy(alpha = alpha * tint.alpha)
        }
        // An infinite end y stretches the gradient over the full drawn height, from top to bottom.
        Brush.linearGradient(
            colors = allocations,
            start = Offset(0f, 0f),
            end = Offset(0f, Float.POSITIVE_INFINITY)
        )
    }
    // The measure policy reads children by index: the first is the backdrop box and the second is
    // the content row. Reordering them swaps which child sizes the layout.
    SharedTransitionScope { sharedModifier ->
        Layout(
            content = {
                Box(
                    Modifier.couiBackdrop(toolbarBackdrop),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        Modifier
                            .matchParentSize()
                            .graphicsLayer {
                                // Scale applies to the backdrop layers only, not to the content
                                // row.
                                scaleX = scale
                                scaleY = scale
                            }
                    ) {
                        Spacer(Modifier.matchParentSize().then(gradientModifier))
                        // A fully transparent colour skips the tint layer entirely.
                        if (fallback.alpha > 0f) {
                            Spacer(Modifier.matchParentSize().background(fallbackTint))
                        }
                    }
                }
                Box {
                    // Nested content backdrops can sample this surface through the provided
                    // backdrop.
                    CompositionLocalProvider(
                        LocalCouiToolbarBackdrop provides toolbarBackdrop,
                        LocalCouiToolbarOverlay provides this@SharedTransitionScope,
                        content = content,
                    )
                }
            },
            modifier = modifier.then(sharedModifier).pointerInput(Unit) {},
            measurePolicy = { measurables, constraints ->
                val row = measurables[1].measure(
                    constraints.copy(minHeight = 0)
                )
                val extra = topExtension().roundToPx()
                // The backdrop is measured taller than the content by the top and bottom extensions.
                val background = measurables[0].measure(
                    Constraints.fixed(
                        row.width,
                        row.height + extra + bottomExtension.roundToPx(),
                    )
                )
                layout(row.width, row.height) {
                    // Shifting the backdrop up by the top extension makes it cover that much space
                    // above the row and the bottom extension below it. The reported layout size is
                    // still only the row's, so the extensions draw outside the bar's bounds. For
                    // example, a 56px row with 24px top and 8px bottom extensions gets an 88px
                    // backdrop spanning -24 to 64.
                    background.place(0, -extra)
                    row.place(0, 0)
                }
            },
        )
    }
}
