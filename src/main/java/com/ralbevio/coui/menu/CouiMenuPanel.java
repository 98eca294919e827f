package com.ralbevio.coui.menu;

import androidx.compose.foundation.ScrollState;
import androidx.compose.ui.layout.LayoutCoordinates;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

/**
 * Hit testing for menu rows. Rows are found through the surface and content layout coordinates.
 */
public final class CouiMenuPanel {

   public final CouiMenuScrollBar scrollBar;

   public final ScrollState scroll;

   public final CouiMenuSelection selection;

   public List items;

   public List itemTops;

   public int itemHeight;

   public int headerHeight;

   public float clipTop;

   public float clipHeight;

   public LayoutCoordinates surfaceCoordinates;

   public LayoutCoordinates contentCoordinates;

   public CouiMenuPanel(ScrollState scroll) {
      super();
      this.scroll = scroll;
      this.scrollBar = new CouiMenuScrollBar(scroll);
      this.selection = new CouiMenuSelection();
      this.items = EmptyList.INSTANCE;
      this.itemTops = EmptyList.INSTANCE;
      // Infinite until set, so only the surface height bounds hits from below.
      this.clipHeight = Float.POSITIVE_INFINITY;
   }

   /**
    * True only for an attached surface and a point in [0, width) × [clipTop, min(height, clipTop +
    * clipHeight)). A null or detached surface gives false.
    */
   public final boolean contains_Uv8p0NA(LayoutCoordinates coordinates, long position) {
      LayoutCoordinates surface = this.surfaceCoordinates;
      if (surface != null) {
         if (!surface.isAttached()) {
            surface = null;
         }

         if (surface != null) {
            long localPosition = surface.localPositionOf_R5De75A(coordinates, position);
            if (Float.intBitsToFloat((int)(localPosition >> 32)) >= 0.0F
               && Float.intBitsToFloat((int)(localPosition >> 32))
                  < (float)((int)(surface.getSize_YbymL2g() >> 32))
               && Float.intBitsToFloat((int)(localPosition & 4294967295L)) >= this.clipTop
               && Float.intBitsToFloat((int)(localPosition & 4294967295L))
                  < Math.min(
                     (float)((int)(surface.getSize_YbymL2g() & 4294967295L)),
                     this.clipTop + this.clipHeight
                  )) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the first row whose [top, top + itemHeight) holds the content-space y minus
    * headerHeight. Returns null outside the panel, for detached content or in gaps. With
    * headerHeight 20, itemHeight 48, itemTops [0,48,96] and y 90, axis 70 gives index 1.
    */
   public final Integer indexAt_Uv8p0NA(LayoutCoordinates coordinates, long position) {
      if (!this.contains_Uv8p0NA(coordinates, position)) {
         return null;
      } else {
         LayoutCoordinates content = this.contentCoordinates;
         if (content != null) {
            if (!content.isAttached()) {
               content = null;
            }

            if (content != null) {
               float axis = Float.intBitsToFloat(
                     (int)(content.localPositionOf_R5De75A(coordinates, position) & 4294967295L)
                  )
                  - (float)this.headerHeight;
               Iterator iterator = this.itemTops.iterator();
               int index = 0;

               while (true) {
                  if (!iterator.hasNext()) {
                     index = -1;
                     break;
                  }

                  int top = ((Number)iterator.next()).intValue();
                  if (axis >= (float)top && axis < (float)(top + this.itemHeight)) {
                     break;
                  }

                  index++;
               }

               // items must be at least as long as itemTops, or this get throws.
               if (index >= 0) {
                  ((CouiMenuItem)this.items.get(index)).getClass();
                  return index;
               }

               return null;
            }
         }

         return null;
      }
   }

   /**
    * The header band [0, headerHeight) in content coordinates is the only area reported as
    * non-selectable.
    */
   public final boolean isNonSelectableContentAt_Uv8p0NA(LayoutCoordinates coordinates, long position) {
      if (!this.contains_Uv8p0NA(coordinates, position)) {
         return false;
      } else {
         LayoutCoordinates content = this.contentCoordinates;
         if (content != null) {
            if (!content.isAttached()) {
               content = null;
            }

            if (content != null) {
               float y = Float.intBitsToFloat(
                  (int)(
                     content.localPositionOf_R5De75A(coordinates, position)
                        & 4294967295L
                  )
               );
               if (y >= 0.0F && y < (float)this.headerHeight) {
                  return true;
               } else {
                  IntProgression indices = RangesKt.getIndices(this.items);
                  if (indices instanceof Collection && ((Collection)indices).isEmpty()) {
                     return false;
                  } else {
                     // Rows are read, but no row reports non-selectable content.
                     for (int index : indices) {
                        if (index != 0) {
                           ((Number)this.itemTops.get(index - 1)).intValue();
                        }

                        ((CouiMenuItem)this.items.get(index)).getClass();
                     }

                     return false;
                  }
               }
            }
         }

         return false;
      }
   }
}
