/*
 * Draws a menu item's press and hover overlays as two full-size rectangles, with hover on top of
 * press. Each is tinted by blending from transparent toward its color by the clamped progress.
 */
package com.ralbevio.coui.menu

import android.animation.ArgbEvaluator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import com.ralbevio.coui.effect.CouiStateProgress

class MaskDrawLambda(

    var hidden: Boolean,
    var evaluator: ArgbEvaluator,
    var pressProgress: CouiStateProgress,
    var pressColor: Int,
    var hoverProgress: CouiStateProgress,
    var hoverColor: Int

) : Function1<DrawScope, Unit> {
 override fun invoke(scope: DrawScope) {

            // While hidden, no overlay is drawn.
            if (!hidden) {

                // For example, a progress of 0.5 toward an opaque color yields about half its
                // alpha. Progress outside 0 to 1 is clamped, so the fill never passes the target
                // color.
                val pressFill = evaluator.evaluate(
                    pressProgress.value.coerceIn(0f, 1f), Color.Transparent.toArgb(), pressColor
                )

                scope.drawRect(
                    color = Color(pressFill as Int)
                )

                val hoverFill = evaluator.evaluate(
                    hoverProgress.value.coerceIn(0f, 1f), Color.Transparent.toArgb(), hoverColor
                )

                scope.drawRect(
                    color = Color(hoverFill as Int)
                )
            }
        }

}
