/*
 * Draws the switch thumb as a capsule on the native canvas: white with a soft shadow when enabled,
 * and the disabled colour without a shadow otherwise. Its width is motion.stretch times
 * thumbHeight. It sits at motion.translation plus startOffset, centred vertically, and
 * loadingMotion.thumbScale scales it about its own centre. The capsule path is cached in
 * outlineCache, keyed by the packed size, so every draw may change the shared paint and cache.
 */
package com.ralbevio.coui.switch_

import android.graphics.Paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.ralbevio.coui.shape.CouiCapsuleShape

class CouiSwitchThumbDraw() : Function1<Any?, Any?> {
  lateinit var paint: Paint

  var enabled: Boolean = false

  lateinit var colors: CouiSwitchColors

  lateinit var motion: CouiSwitchMotion

  var startOffset: Float = 0f

  var thumbHeight: Float = 0f

  lateinit var outlineCache: ThumbOutlineCache

  lateinit var loadingMotion: CouiSwitchLoadingMotion

  public override fun invoke(argument: Any?): Any? {
    val scope = argument as DrawScope
    paint.color = (if (enabled) Color.White else colors.disabledThumb).toArgb()
    if (enabled) {
      paint.setShadowLayer(8.0f, 0.0f, 4.0f, android.graphics.Color.argb(25, 0, 0, 0))
    } else {
      paint.clearShadowLayer()
    }
    val stretch = motion.stretch
    val left = motion.translation + startOffset
    // Centres the thumb vertically; a height of 40 with thumbHeight 24 gives top 8.
    val top = (scope.size.height - thumbHeight) / 2.0f
    val canvas = scope.drawContext.canvas
    val thumbWidth = stretch * thumbHeight
    val thumbSize = Size(thumbWidth, thumbHeight)
    val layoutDirection = scope.layoutDirection
    // The capsule path is rebuilt only when the thumb size changes.
    if (thumbSize.packedValue != outlineCache.previous) {
      outlineCache.previous = thumbSize.packedValue
      outlineCache.cached = (CouiCapsuleShape.createOutline(thumbSize, layoutDirection, scope) as Outline.Generic)
        .path.asAndroidPath()
    }
    val cached = outlineCache.cached
    val nativeCanvas = canvas.nativeCanvas
    nativeCanvas.save()
    nativeCanvas.translate(left, top)
    // The pivot is in thumb-local space after the translate, so the thumb shrinks toward its own
    // centre; save and restore keep these transforms from leaking into later draws.
    nativeCanvas.scale(loadingMotion.thumbScale, loadingMotion.thumbScale, thumbWidth / 2.0f,
        thumbHeight / 2.0f)
    nativeCanvas.drawPath(cached, paint)
    nativeCanvas.restore()
    return Unit
  }
}
