package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Hit testing for menu rows. Rows are found through the surface and content layout coordinates.
 */
class CouiMenuPanel(val scroll: ScrollState) {

   val scrollBar = CouiMenuScrollBar(scroll)

   val selection = CouiMenuSelection()

   var items: List<CouiMenuItem> = emptyList()

   var itemTops: List<Int> = emptyList()

   var itemHeight = 0

   var headerHeight = 0

   var clipTop = 0f

   // Infinite until set, so only the surface height bounds hits from below.
   var clipHeight = Float.POSITIVE_INFINITY

   var surfaceCoordinates: LayoutCoordinates? = null

   var contentCoordinates: LayoutCoordinates? = null

   /**
    * True only for an attached surface and a point in [0, width) × [clipTop, min(height, clipTop +
    * clipHeight)). A null or detached surface gives false.
    */
   fun contains(coordinates: LayoutCoordinates, position: Offset): Boolean {
      val surface = this.surfaceCoordinates?.takeIf { it.isAttached } ?: return false
      val localPosition = surface.localPositionOf(coordinates, position)
      return localPosition.x >= 0.0f
         && localPosition.x < surface.size.width.toFloat()
         && localPosition.y >= this.clipTop
         && localPosition.y < minOf(surface.size.height.toFloat(), this.clipTop + this.clipHeight)
   }

   /**
    * Returns the first row whose [top, top + itemHeight) holds the content-space y minus
    * headerHeight. Returns null outside the panel, for detached content or in gaps. With
    * headerHeight 20, itemHeight 48, itemTops [0,48,96] and y 90, axis 70 gives index 1.
    */
   fun indexAt(coordinates: LayoutCoordinates, position: Offset): Int? {
      if (!this.contains(coordinates, position)) {
         return null
      }
      val content = this.contentCoordinates?.takeIf { it.isAttached } ?: return null
      val axis = content.localPositionOf(coordinates, position).y - this.headerHeight.toFloat()
      val index = this.itemTops.indexOfFirst { top -> axis >= top.toFloat() && axis < (top + this.itemHeight).toFloat() }

      // items must be at least as long as itemTops, or this get throws.
      if (index >= 0) {
         this.items[index]
         return index
      }

      return null
   }

   /**
    * The header band [0, headerHeight) in content coordinates is the only area reported as
    * non-selectable.
    */
   fun isNonSelectableContentAt(coordinates: LayoutCoordinates, position: Offset): Boolean {
      if (!this.contains(coordinates, position)) {
         return false
      }
      val content = this.contentCoordinates?.takeIf { it.isAttached } ?: return false
      val y = content.localPositionOf(coordinates, position).y
      // Rows are read, but no row reports non-selectable content.
      return y >= 0.0f && y < this.headerHeight.toFloat()
   }
}
