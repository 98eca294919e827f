/*
 * Holds every argument of a CouiMenuPopup call in mutable fields, so the call can be replayed as a
 * (Composer?, Int) function. Both classId branches make the same call, so classId does not change
 * the result. The flags come from the fields: changed is ORed with 1, and both changed fields pass
 * through updateChangedFlags.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.CouiTouchMotion

class CouiMenuPopupLambda(
  val classId: Byte,
) : Function2<Composer?, Int, Unit> {
  var expanded: Boolean = false

  lateinit var motion: CouiMenuMotion

  lateinit var touchMotion: CouiTouchMotion

  /**
   * May stay null; it is forwarded unchanged.
   */
  var anchor: CouiMenuAnchor? = null

  lateinit var onDismissRequest: () -> Unit

  lateinit var properties: PopupProperties

  lateinit var modifier: Modifier

  lateinit var surfaceModifier: Modifier

  var touchMotionDisabled: Boolean = false

  lateinit var shape: Shape

  var color: Color = Color(0UL)

  lateinit var contentModifier: Modifier

  lateinit var onOutsideRequest: () -> Unit

  lateinit var onPositioned: (LayoutCoordinates) -> Unit

  lateinit var content: Function4<BoxScope, CouiMenuMotionPositionProvider, Composer, Int, Unit>

  lateinit var onPlaced: (LayoutCoordinates) -> Unit

  var scrollEnabled: Boolean = false

  lateinit var scrollState: ScrollState

  lateinit var columnContent: ComposableLambdaImpl

  lateinit var scrollBar: CouiMenuScrollBar

  /**
   * Read as this.changed in invoke because the parameter of the same name shadows it; the field,
   * ORed with 1, becomes the $changed argument.
   */
  var changed: Int = 0

  var changed1: Int = 0

  /**
   * Forwarded unchanged as the default mask. Every lateinit field is still read in invoke
   * regardless of this mask, so each must be assigned or access throws.
   */
  var defaultMask: Int = 0

  override fun invoke(composer: Composer?, changed: Int) {
    when (classId) {
      // Bit 1 is set before the update, e.g. a field value of 0x10 becomes 0x11.
      0.toByte() -> CouiMenuPopup(
        expanded = expanded,
        motion = motion,
        touchMotion = touchMotion,
        anchor = anchor,
        onDismissRequest = onDismissRequest,
        shape = shape,
        color = color,
        modifier = modifier,
        properties = properties,
        surfaceModifier = surfaceModifier,
        touchMotionDisabled = touchMotionDisabled,
        contentModifier = contentModifier,
        onOutsideRequest = onOutsideRequest,
        onPositioned = onPositioned,
        content = content,
        onPlaced = onPlaced,
        scrollState = scrollState,
        scrollBar = scrollBar,
        scrollEnabled = scrollEnabled,
        columnContent = columnContent,
        `$composer` = composer,
        `$changed` = updateChangedFlags(this.changed or 1),
        `$changed1` = updateChangedFlags(changed1),
        `$default` = defaultMask,
      )
      else -> CouiMenuPopup(
        expanded = expanded,
        motion = motion,
        touchMotion = touchMotion,
        anchor = anchor,
        onDismissRequest = onDismissRequest,
        shape = shape,
        color = color,
        modifier = modifier,
        properties = properties,
        surfaceModifier = surfaceModifier,
        touchMotionDisabled = touchMotionDisabled,
        contentModifier = contentModifier,
        onOutsideRequest = onOutsideRequest,
        onPositioned = onPositioned,
        content = content,
        onPlaced = onPlaced,
        scrollState = scrollState,
        scrollBar = scrollBar,
        scrollEnabled = scrollEnabled,
        columnContent = columnContent,
        `$composer` = composer,
        `$changed` = updateChangedFlags(this.changed or 1),
        `$changed1` = updateChangedFlags(changed1),
        `$default` = defaultMask,
      )
    }
  }
}
