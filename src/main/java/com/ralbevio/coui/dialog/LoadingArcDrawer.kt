/*
 * Draws one frame of a spinning arc: the frame value picks a phase that sets the trim and an
 * offset angle, a linear rotation over the whole cycle is added, and the arc is stroked around the
 * centre.
 */
package com.ralbevio.coui.dialog

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.util.lerp

/** 单圈弧：按动画帧值（0..75）计算起始角与弧长；直径为最短边的 13/14，线宽为 1/14。 */
internal fun DrawScope.drawLoadingArc(
    color: Color,
    rotationFraction: InfiniteTransition.TransitionAnimationState<Float, AnimationVector1D>,
) {
    // Values above 75 hold the last frame; nothing clamps values below zero.
    val frame = rotationFraction.value.coerceAtMost(75f)

    // 前 37 帧弧收缩，后 38 帧弧伸展。
    val trim: Float
    val offsetAngle: Float
    if (frame <= 37f) {
        val fraction = frame / 37f
        trim = lerp(0.24f, 0.86f, LoadingDialogDefaults.trimFirst.transform(fraction))
        offsetAngle = lerp(-90f, -41f, fraction)
    } else {
        val fraction = (frame - 37f) / 38f
        trim = lerp(0.86f, 0.24f, LoadingDialogDefaults.trimSecond.transform(fraction))
        offsetAngle = lerp(-41f, 270f, fraction)
    }
    // At frame 0, rotation plus offset is 90 − 90 = 0°; at frame 75 it is 450 + 270 = 720°, two
    // whole turns.
    val rotateAngle = lerp(90f, 450f, frame / 75f)

    // The stroke is centred on the path, so a radius of 13/28 plus a half-width of 1/28 reaches
    // exactly half the shortest side.
    val dSize = size.minDimension * 0.9285714f
    val radius = dSize / 2f

    drawArc(
        color = color,
        startAngle = trim * 360f + (rotateAngle + offsetAngle),
        sweepAngle = (1f - trim) * 360f,
        useCenter = false,
        topLeft = center - Offset(radius, radius),
        size = Size(dSize, dSize),
        style = Stroke(width = 0.071428575f * size.minDimension),
    )
}
