/*
 * Composes a menu popup body as nested layout nodes: a full-size root box reporting its global
 * position, a spacer matching the root that takes pointer input around the menu, and a menu box
 * offset and sized through the position provider. That box holds a clipped, scrollable column of
 * items. Every lateinit field is read during invoke, so all must be set first. Callback objects
 * built from fields are remembered and rebuilt on first composition or when the composer reports a
 * change in their checked inputs. After the column and menu box close, content is composed into
 * the root box with the provider.
 */
package com.ralbevio.coui.menu

import android.view.View
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.text.TextSemanticsLambda

class CouiMenuPopupContentLambda : Function2<Composer, Int, Unit> {
  var expanded: Boolean = false

  /**
   * Given to the outside-click handler as the state holder itself, not its current value.
   */
  lateinit var currentOnOutsideRequest: MutableState<() -> Unit>

  lateinit var properties: PopupProperties

  lateinit var view: View

  lateinit var onPositioned: (LayoutCoordinates) -> Unit

  lateinit var provider: CouiMenuMotionPositionProvider

  lateinit var modifier: Modifier

  lateinit var shadow: CouiMenuShadow

  lateinit var motion: CouiMenuMotion

  lateinit var touchMotion: CouiTouchMotion

  lateinit var surfaceModifier: Modifier

  var touchMotionDisabled: Boolean = false

  var color: Color = Color(0UL)

  lateinit var shape: Shape

  lateinit var content: Function4<BoxScope, CouiMenuMotionPositionProvider, Composer, Int, Unit>

  lateinit var contentModifier: Modifier

  var scrollEnabled: Boolean = false

  lateinit var scrollState: ScrollState

  lateinit var scrollBar: CouiMenuScrollBar

  lateinit var columnContent: ComposableLambdaImpl

  @Suppress("UNCHECKED_CAST")
  override fun invoke(composer: Composer, changed: Int) {
    // When the low two bits of changed equal 2, the first argument is false; with bit 0x1 also
    // clear, e.g. changed 2, the composer may jump to the group's end.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      // Full-size root box that reports its position to the provider
      val fillModifier: Modifier = Modifier.fillMaxSize()
      // view is compared by identity, provider and onPositioned by equality; any difference
      // replaces the remembered callback so it does not keep an outdated capture.
      val invalidPositioned = composer.changedInstance(view) or composer.changed(provider) or
        composer.changed(onPositioned)
      // rememberedValue reads the next slot in sequence, so the remember reads in this method must
      // keep their order and never become conditional, or one would receive another's value.
      var positionedCallback = composer.rememberedValue()
      if (invalidPositioned || positionedCallback === Composer.Empty) {
        positionedCallback = CouiMenuPositionedLambda(0).also {
          it.view = view
          it.provider = provider
          it.onPositioned = onPositioned
        }
        composer.updateRememberedValue(positionedCallback)
      }
      val rootModifier: Modifier = fillModifier
        .onGloballyPositioned(positionedCallback as (LayoutCoordinates) -> Unit)
        .then(modifier)
      // Top-left absolute alignment: the root's children, the menu box before its offset included,
      // start at its top-left corner.
      val rootPolicy = maybeCachedBoxMeasurePolicy(AbsoluteAlignment.TopLeft, false)
      val rootKeyHash = composer.compositeKeyHashCode.hashCode()
      val rootLocals = composer.currentCompositionLocalMap
      val rootMaterialized = composer.materializeModifier(rootModifier)
      // The root node is created on first composition and reused afterwards, then receives its
      // measure policy, locals and key hash; the modifier is set after the reconcile step.
      composer.startReusableNode()
      if (composer.inserting) {
        composer.createNode(ComposeUiNode.Constructor)
      } else {
        composer.useNode()
      }
      // One updater serves all three nodes because it wraps the composer and writes to whichever
      // node is open.
      val updater = Updater<ComposeUiNode>(composer)
      updater.set(rootPolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(rootLocals, ComposeUiNode.SetResolvedCompositionLocals)
      updater.set(rootKeyHash, ComposeUiNode.SetCompositeKeyHash)
      updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
      updater.set(rootMaterialized, ComposeUiNode.SetModifier)

      // Spacer over the whole box that handles touches outside the menu
      val parentSizeModifier: Modifier = with(BoxScopeInstance) { Modifier.matchParentSize() }
      // Together with expanded this keys pointerInput, so a change to either restarts the spacer's
      // pointer handling.
      val dismissOnClickOutside = properties.dismissOnClickOutside
      // The handler captures expanded, properties and the state holder, so a change in any of them
      // replaces it.
      val invalidOutside = composer.changed(expanded) or composer.changed(properties) or
        composer.changed(currentOnOutsideRequest)
      var outsideHandler = composer.rememberedValue()
      if (invalidOutside || outsideHandler === Composer.Empty) {
        outsideHandler = CouiMenuPopupOutsideClickHandler().also {
          it.expanded = expanded
          it.properties = properties
          it.currentOnOutsideRequest = currentOnOutsideRequest
        }
        composer.updateRememberedValue(outsideHandler)
      }
      Spacer(
        parentSizeModifier.pointerInput(
          expanded,
          dismissOnClickOutside,
          outsideHandler as PointerInputEventHandler,
        ),
        composer,
        0,
      )

      // Menu box placed and measured through the provider
      val invalidOffset = composer.changed(provider)
      var offsetBlock = composer.rememberedValue()
      if (invalidOffset || offsetBlock === Composer.Empty) {
        offsetBlock = CouiMenuProviderLambda(0).also { it.provider = provider }
        composer.updateRememberedValue(offsetBlock)
      }
      // The lambda form of absoluteOffset evaluates the offset during placement, not composition,
      // and is not mirrored in right-to-left layouts.
      val offsetModifier: Modifier = Modifier.absoluteOffset(offsetBlock as Density.() -> IntOffset)
      val invalidSize = composer.changed(provider)
      var sizeCallback = composer.rememberedValue()
      if (invalidSize || sizeCallback === Composer.Empty) {
        sizeCallback = CouiMenuProviderLambda(1).also { it.provider = provider }
        composer.updateRememberedValue(sizeCallback)
      }
      val menuModifier: Modifier = offsetModifier
        .onSizeChanged(sizeCallback as (IntSize) -> Unit)
        .then(shadow.drawing)
      val menuPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
      val menuKeyHash = composer.compositeKeyHashCode.hashCode()
      val menuLocals = composer.currentCompositionLocalMap
      val menuMaterialized = composer.materializeModifier(menuModifier)
      composer.startReusableNode()
      if (composer.inserting) {
        composer.createNode(ComposeUiNode.Constructor)
      } else {
        composer.useNode()
      }
      updater.set(menuPolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(menuLocals, ComposeUiNode.SetResolvedCompositionLocals)
      updater.set(menuKeyHash, ComposeUiNode.SetCompositeKeyHash)
      updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
      updater.set(menuMaterialized, ComposeUiNode.SetModifier)

      // Scrollable column holding the menu items
      val invalidLayer = composer.changedInstance(motion) or composer.changedInstance(touchMotion)
      var layerBlock = composer.rememberedValue()
      if (invalidLayer || layerBlock === Composer.Empty) {
        layerBlock = CouiMenuGraphicsLayerLambda(0).also {
          it.motion = motion
          it.touchMotion = touchMotion
        }
        composer.updateRememberedValue(layerBlock)
      }
      // The graphics layer comes first, so every later modifier on the column, background, clip
      // and scrolling included, is drawn inside its transform.
      val layerModifier: Modifier = Modifier
        .graphicsLayer(layerBlock as GraphicsLayerScope.() -> Unit)
        .then(surfaceModifier)
        .then(shadow.surface)
      // When touch motion is disabled, an empty Modifier leaves the chain unchanged, but the layer
      // block still holds touchMotion.
      val touchModifier: Modifier = if (!touchMotionDisabled) {
        Modifier.couiTouchMotion(touchMotion, expanded, false, null)
      } else {
        Modifier
      }
      // Gesture exclusion is added only when the properties request it. The background is drawn
      // before clipping with the same shape, and the clip comes before the content modifier and
      // scrolling, so the scrolled items are cut to the shape.
      val clippedModifier: Modifier = layerModifier
        .then(touchModifier)
        .then(if (properties.excludeFromSystemGesture) Modifier.systemGestureExclusion() else Modifier)
        .background(color, shape)
        .clip(shape)
        .then(contentModifier)
      // IntrinsicSize.Min makes the column as wide as its largest item minimum. The scroll bar
      // modifier comes before verticalScroll, so the scroll offset does not move it. Because
      // LocalCouiMenuStyle is consumed here, a style change recomposes this body.
      val scrollModifier: Modifier = clippedModifier
        .width(IntrinsicSize.Min)
        .then(
          couiMenuScrollBar(
            scrollBar,
            expanded,
            scrollEnabled,
            isDark(composer.consume(LocalCouiMenuStyle)),
            composer,
            24584,
          ),
        )
        .verticalScroll(scrollState, scrollEnabled)
      // Remembered with no inputs because the block is built from a fixed id and captures no
      // field.
      var semanticsBlock = composer.rememberedValue()
      if (semanticsBlock === Composer.Empty) {
        semanticsBlock = TextSemanticsLambda(11)
        composer.updateRememberedValue(semanticsBlock)
      }
      val columnModifier: Modifier =
        scrollModifier.semantics(false, semanticsBlock as SemanticsPropertyReceiver.() -> Unit)
      // Stacks items from the top and aligns them to the start edge.
      val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
      val columnKeyHash = composer.compositeKeyHashCode.hashCode()
      val columnLocals = composer.currentCompositionLocalMap
      val columnMaterialized = composer.materializeModifier(columnModifier)
      composer.startReusableNode()
      if (composer.inserting) {
        composer.createNode(ComposeUiNode.Constructor)
      } else {
        composer.useNode()
      }
      updater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
      updater.set(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
      updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
      updater.set(columnMaterialized, ComposeUiNode.SetModifier)
      // Items compose inside the column with the same scrollState that verticalScroll uses above.
      columnContent.invoke(ColumnScopeInstance, scrollState, composer, 6)
      // Closes the column, and the next call closes the menu box. Content below therefore becomes
      // a child of the root box, after the spacer and menu box.
      composer.endNode()
      composer.endNode()
      content.invoke(BoxScopeInstance, provider, composer, 6)
      // Closes the root box, matching the first startReusableNode.
      composer.endNode()
    } else {
      composer.skipToGroupEnd()
    }
  }
}
