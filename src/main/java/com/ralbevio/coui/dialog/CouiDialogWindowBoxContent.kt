/*
 * Lays out the dialog card inside a BoxWithConstraints. It first works out a height cap from
 * either the viewport or the fixed card maximum. It then places a width-capped, padded box whose
 * coordinates go to positionState, with a DialogCard inside whose coordinates go to
 * contentPositionState. Both states are owned by the caller, which reads them after layout. Only
 * the Bottom placement applies the bottom inset and keeps the whole side inset.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiContour

internal class CouiDialogWindowBoxContent(
    private val placement: CouiDialogPlacement,
    private val bottomInset: Float,
    private val fillMaxHeight: Boolean,
    private val density: Density,
    private val cardMaxHeight: Float,
    private val sideInset: Float,
    private val maxWidth: Float,
    private val horizontalPadding: Float,
    private val positionState: MutableState<LayoutCoordinates?>,
    private val modifier: Modifier,
    private val material: CouiDialogMaterial?,
    private val backdrop: CouiBackdrop?,
    private val colors: CouiDialogColors,
    private val shape: Shape,
    private val contour: CouiContour?,
    private val isDark: Boolean,
    private val topRadius: Float,
    private val bottomRadius: Float,
    private val contentPadding: Float,
    private val heightOffset: Float?,
    private val shadowOffset: Float,
    private val content: @Composable () -> Unit,
    private val contentPositionState: MutableState<LayoutCoordinates?>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Any placement other than Bottom drops the bottom inset from both the height and the
        // bottom padding.
        val finalBottomInset = if (placement == CouiDialogPlacement.Bottom) bottomInset else 0f
        val height = if (fillMaxHeight) {
            with(density) {
                // sideInset is treated as pixels and converted, while finalBottomInset is read as
                // dp. For example, a 800.dp viewport, 48 px side inset at density 2 and 16 dp
                // bottom inset give 800 − 24 − 16 = 760. The result is clamped at zero.
                val viewportHeight = scope.maxHeight
                (viewportHeight - sideInset.toDp() - finalBottomInset.dp)
                    .coerceAtLeast(0.dp)
                    .value
            }
        } else {
            cardMaxHeight
        }
        // Only a bottom-placed dialog keeps the whole side inset; otherwise it is split in half
        val outerSideInset = if (placement == CouiDialogPlacement.Bottom) sideInset else sideInset / 2f
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .widthIn(max = maxWidth.dp)
                .fillMaxWidth()
                .onGloballyPositioned(
                    remember { { coordinates: LayoutCoordinates -> positionState.value = coordinates } },
                )
                .padding(horizontal = horizontalPadding.dp)
                .padding(bottom = finalBottomInset.dp),
        ) {
            DialogCard(
                modifier = modifier
                    .fillMaxWidth()
                    .heightIn(max = height.coerceAtMost(cardMaxHeight).dp),
                material = material,
                backdrop = backdrop,
                colors = colors,
                shape = shape,
                contour = contour,
                showContour = isDark,
                contourWidth = topRadius,
                bottomMargin = bottomRadius,
                scale = contentPadding,
                offset = heightOffset?.let { it - outerSideInset },
                alpha = shadowOffset,
                hiddenOffset = density.run { bottomInset.dp.toPx() },
                onGloballyPositioned = remember {
                    { coordinates: LayoutCoordinates -> contentPositionState.value = coordinates }
                },
                content = { content() },
            )
        }
    }
}
