/*
 * Lays out a dialog's action buttons inside a BoxWithConstraints, whose scope invoke needs. It
 * measures each label's single-line width. Exactly two actions go side by side only when both
 * labels fit; otherwise verticalActions are stacked, and the choice is reported to callback. The
 * estimated height of the chosen layout decides whether vertical scrolling is added, and
 * highlightedAction is drawn with the destructive color.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density

private class DialogActionsContent(
    private val density: Density,
    private val actions: List<CouiDialogAction>,
    private val callback: (Boolean) -> Unit,
    private val scrollState: ScrollState,
    private val textMeasurer: TextMeasurer,
    private val textStyle: TextStyle,
    private val verticalActions: List<CouiDialogAction>,
    private val highlightedAction: CouiDialogAction,
    private val colors: CouiDialogColors,
    private val isPrimary: Boolean,
    private val isSecondary: Boolean
) {

    @Composable
    fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        val currentDestructive = colors.destructive

        val containerWidth = boxWithConstraintsScope.maxWidth

        // Per-button width in a row; e.g. 1080 px across two actions gives 540 px. actions must
        // not be empty, or the integer division throws.
        val maxButtonWidthPx = density.run { containerWidth.roundToPx() } / actions.size

        // The space a row cell takes from its label: horizontal padding on both sides plus one
        // edge padding and one inside padding, as in the Row below.
        val horizontalPaddingsPx = density.run {
            CouiDialogDefaults.buttonHorizontalPadding.times(2f).plus(CouiDialogDefaults.buttonEdgePadding).plus(CouiDialogDefaults.buttonInsidePadding).toPx()
        }
        val maxTextWidth = maxButtonWidthPx.toFloat() - horizontalPaddingsPx

        // Single-line width of each label; every verticalActions entry must also be in actions,
        // since later getValue lookups throw on a missing key.
        val widthsMap = actions.associateWith { action ->
            textMeasurer.measure(action.text, textStyle).multiParagraph.intrinsics.maxIntrinsicWidth
        }
        // Two actions sit side by side unless one of their labels does not fit
        val isDown = if (actions.size == 2) {
            widthsMap.values.any { width: Float ->
                width > maxTextWidth
            }
        } else {
            true
        }

        // SideEffect runs after the composition is applied, so the caller only hears a committed
        // choice.
        SideEffect { callback.invoke(isDown) }

        val bottomHorizontalPadding = density.run { CouiDialogDefaults.buttonEdgePadding.roundToPx() }
        val calculatedTotalWidth = (density.run { containerWidth.roundToPx() } - bottomHorizontalPadding * 2)
        val bottomHorizontalPaddingInDp = density.run { CouiDialogDefaults.buttonHorizontalPadding.roundToPx() }
        // Text width of a stacked button: container minus edge and horizontal padding on both
        // sides, floored at zero; e.g. 1000 px with 24 and 12 px paddings leaves 928.
        val maxWidthForTextWithPaddingPx = (calculatedTotalWidth - bottomHorizontalPaddingInDp * 2).coerceAtLeast(0)

        val totalHeightPx = if (isDown) {
            // Each stacked button adds its height plus top padding counted twice; the flag tells
            // buttonHeight whether the label is wider than that text width.
            val horizontalPadding = verticalActions.sumOf { action ->
                val width = widthsMap.getValue(action)
                val buttonHeight = buttonHeight(textMeasurer, textStyle, density, action, maxWidthForTextWithPaddingPx, width > maxWidthForTextWithPaddingPx.toFloat())
                density.run { CouiDialogDefaults.buttonTopPadding.roundToPx() } * 2 + buttonHeight
            }
            // The last button has bottom padding below it instead of top padding, so one top
            // padding is swapped for one bottom padding, as in the Column padding.
            horizontalPadding + density.run { CouiDialogDefaults.buttonBottomPadding.roundToPx() } - density.run { CouiDialogDefaults.buttonTopPadding.roundToPx() }
        } else {
            // Row height is the tallest button's; the text width is the cell minus its paddings,
            // and false is passed because every label fits in this branch.
            val maxHeight = actions.maxOf { action ->
                buttonHeight(
                    textMeasurer, textStyle, density, action,
                    maxButtonWidthPx - density.run { CouiDialogDefaults.buttonEdgePadding.roundToPx() } - density.run { CouiDialogDefaults.buttonInsidePadding.roundToPx() } - density.run { CouiDialogDefaults.buttonHorizontalPadding.roundToPx() } * 2,
                    false
                )
            }
            density.run { CouiDialogDefaults.buttonTopPadding.roundToPx() } + maxHeight + density.run { CouiDialogDefaults.buttonBottomPadding.roundToPx() }
        }

        // An unbounded height gives Constraints.Infinity here, so scrolling is then never added.
        val maxHeightPx = boxWithConstraintsScope.constraints.maxHeight
        val scrollModifier: Modifier = if (totalHeightPx > maxHeightPx) {
            Modifier.verticalScroll(scrollState)
        } else {
            Modifier
        }

        Box(modifier = scrollModifier) {
            if (isDown) {
                Column(modifier = Modifier) {
                    verticalActions.forEachIndexed { index, action ->
                        Box(modifier = Modifier.padding(CouiDialogDefaults.buttonEdgePadding, CouiDialogDefaults.buttonTopPadding, CouiDialogDefaults.buttonEdgePadding, if (index == verticalActions.size - 1) CouiDialogDefaults.buttonBottomPadding else CouiDialogDefaults.buttonTopPadding)) {
                            DialogActionButton(action, if (action == highlightedAction) colors.copy(action = currentDestructive) else colors, isPrimary, isSecondary, Modifier.fillMaxWidth(), widthsMap.getValue(action) > maxWidthForTextWithPaddingPx.toFloat())
                        }
                    }
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth()) {
                    // weight(1f, true) gives each button an equal share; outer sides get edge
                    // padding and sides between buttons get inside padding.
                    actions.forEachIndexed { index, action ->
                        Box(modifier = Modifier.weight(1.0f, true).padding(if (index == 0) CouiDialogDefaults.buttonEdgePadding else CouiDialogDefaults.buttonInsidePadding, CouiDialogDefaults.buttonTopPadding, if (index == actions.size - 1) CouiDialogDefaults.buttonEdgePadding else CouiDialogDefaults.buttonInsidePadding, CouiDialogDefaults.buttonBottomPadding)) {
                            DialogActionButton(action, if (action == highlightedAction) colors.copy(action = currentDestructive) else colors, isPrimary, isSecondary, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
