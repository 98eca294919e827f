package com.ralbevio.coui.backdrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates

/**
 * Shares one recorded source layer with drawing consumers and redraws it in their space. A
 * consumer count is kept, and it is forwarded up the parent chain.
 */
class CouiBackdrop(
   val layer: GraphicsLayer,
   val parent: CouiBackdrop?,
   @JvmField val drawSource: DrawScope.() -> Unit,
   val diagnosticName: String?,
) {

   val sourceSignal = mutableStateOf(Unit, neverEqualPolicy())
   val redrawSignal = mutableStateOf(Unit, neverEqualPolicy())
   /**
    * Reused by every draw call, which overwrites only the scale, skew and translation entries.
    */
   val sourceToTarget = Matrix().values
   var coordinates by mutableStateOf<LayoutCoordinates?>(null)
   var recorded by mutableStateOf(false)
   /**
    * Retains minus releases. It never goes below zero.
    */
   var activeConsumers = 0

   /**
    * Retains this backdrop while composed. When the instance changes, the remembered effect is
    * rebuilt.
    */
   @Composable
   internal fun RetainWhileComposed() {
      DisposableEffect(this) {
         retain()
         onDispose { release() }
      }
   }

   /**
    * Draws the parent chain first, then this layer mapped from source space into target space.
    */
   fun draw(drawScope: DrawScope, target: LayoutCoordinates) {
      val matrix = this.sourceToTarget
      val redrawSignal = this.redrawSignal
      // Reading the signal subscribes this draw, so a change to the signal forces a redraw.
      redrawSignal.value
      parent?.draw(drawScope, target)

      val source = coordinates
      // Draws nothing until the source is recorded and both nodes are attached.
      if (source != null && recorded && source.isAttached && target.isAttached) {
         val sourceRoot = source.findRootCoordinates()
         val targetRoot = target.findRootCoordinates()
         if (sourceRoot != targetRoot) {
            redrawSignal.value
         }

         val width = source.size.width.toFloat()
         val height = source.size.height.toFloat()
         // A zero or negative size is skipped, which also keeps the axis divisions below from
         // dividing by zero.
         if (!(width <= 0.0F) && !(height <= 0.0F)) {
            // Map the source's origin and its two axis end points into the target's space
            val topLeft = target.screenToLocal(source.localToScreen(Offset.Zero))
            val topRight = target.screenToLocal(source.localToScreen(Offset(width, 0f)))
            val bottomLeft = target.screenToLocal(source.localToScreen(Offset(0f, height)))
            // Only continue when both components of every mapped point are finite
            if (topLeft.isFinite && topRight.isFinite && bottomLeft.isFinite) {
               // For a 100x50 source at target (10,20) with no rotation: topRight is (110,20),
               // xAxis is (100,0)/100 = (1,0), yAxis is (0,1), and the translation is (10,20).
               val xAxis = (topRight - topLeft) / width
               val yAxis = (bottomLeft - topLeft) / height
               matrix[0] = xAxis.x
               matrix[1] = xAxis.y
               matrix[4] = yAxis.x
               matrix[5] = yAxis.y
               matrix[12] = topLeft.x
               matrix[13] = topLeft.y
               drawScope.withTransform({ transform(Matrix(matrix)) }) {
                  drawLayer(layer)
               }
            }
         }
      }
   }

   /**
    * Must pair with an earlier retain. At zero, the unpaired release is reported and nothing is
    * decremented.
    */
   fun release() {
      if (activeConsumers > 0) {
         activeConsumers -= 1
         parent?.release()
         updateCompositingStrategy()
      } else {
         error("背景源消费者必须成对释放")
      }
   }

   /**
    * Parents are counted too, so each ancestor's count includes every retain made on its
    * descendants.
    */
   fun retain() {
      activeConsumers += 1
      parent?.retain()
      updateCompositingStrategy()
   }

   /**
    * Skipped once the layer is released, so a late retain or release never touches a freed layer.
    */
   fun updateCompositingStrategy() {
      if (!layer.isReleased) {
         layer.compositingStrategy = CompositingStrategy.Offscreen
      }
   }
}
