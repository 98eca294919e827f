package com.ralbevio.coui.switch_

import android.view.View
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.`FocusableNode$onFocusStateChange$1`
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.DragEvent
import androidx.compose.foundation.gestures.NestedScrollScope
import androidx.compose.foundation.gestures.NonTouchScrollingLogic
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableNode
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.foundation.relocation.bringIntoView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.MotionDurationScaleImpl
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.scrollcapture.ComposeScrollCaptureCallback
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda6`
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.window.PopupLayout
import com.ralbevio.coui.menu.CouiMenuScrollBar
import com.ralbevio.coui.navigation.`NavigationBarKt$NavigationBar$8$1$2`
import com.ralbevio.coui.text.`TextKt$$ExternalSyntheticLambda0`
import io.github.dorrovio.mibandoplusbridge.fly.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.`FlowKt__ShareKt$launchSharing$1$2`
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

class SwitchKtSwitch51 : suspend (Any?) -> Any? {
  val classId: Byte

  val state: Any?

  val currentCheckedDelegate: Any?

  constructor(state: Any?, currentCheckedDelegate: Any?, classId: Byte) {
    this.classId = classId
    this.state = state
    this.currentCheckedDelegate = currentCheckedDelegate
  }

  constructor(currentCheckedDelegate: Any?, classId: Byte) {
    this.classId = classId
    this.state = null
    this.currentCheckedDelegate = currentCheckedDelegate
  }

  @Suppress("UNCHECKED_CAST")
  public override suspend fun invoke(receiver: Any?): Any? = when (classId.toInt()) {
    0 -> {
      // Waits for the next frame before reading the checked value.
      withFrameNanos(`TextKt$$ExternalSyntheticLambda0`(15))
      val motion = state as CouiSwitchMotion
      val checked = (currentCheckedDelegate as MutableState<Boolean>).value
      // The pending attachment is cleared either way. If it did not land on checked, an idle thumb
      // with no toggle running that sits 0.1 px or more from its endpoint is animated there.
      if (motion.completedAttachment == checked) {
        motion.completedAttachment = null
      } else {
        motion.completedAttachment = null
        if (!motion.toggle.animation.isRunning && motion.drag.phase == CouiSwitchDrag.Phase.Idle &&
            abs(motion.translation - motion.endpoint(checked)) >= 0.1f) {
          motion.animateToggle(checked)
        }
      }
      Unit
    }
    1 -> {
      (state as MutableInteractionSource).emit(currentCheckedDelegate as HoverInteraction.Enter)
      Unit
    }
    2 -> {
      (state as MutableInteractionSource).emit(currentCheckedDelegate as HoverInteraction.Exit)
      Unit
    }
    3 -> {
      (state as NonTouchScrollingLogic).scrollLogic.scroll(
        MutatePriority.UserInput,
        currentCheckedDelegate as suspend NestedScrollScope.() -> Unit,
      )
      Unit
    }
    4 -> {
      val job = (receiver as CoroutineScope).launch(
        block = `FocusableNode$onFocusStateChange$1`(2, null) as suspend CoroutineScope.() -> Unit,
      )
      // The launched job lives only until the channel yields one element or the wait is cancelled.
      // finally cancels it in both cases.
      try {
        (currentCheckedDelegate as Channel<Any?>).receive()
      } finally {
        job.cancel()
      }
    }
    5 -> {
      val stopped = state as DragEvent.DragStopped
      // Indirect pointer drags have their velocity negated before the stop: (300, 0) becomes
      // (-300, 0).
      val direction = if (stopped.isIndirectPointerEvent) -1.0f else 1.0f
      val scrollLogic = (currentCheckedDelegate as ScrollableNode).scrollLogic
      val velocity = stopped.velocity
      scrollLogic.onScrollStopped(Velocity(velocity.x * direction, velocity.y * direction), false)
      Unit
    }
    6 -> {
      (state as BringIntoViewResponderNode).bringIntoView(currentCheckedDelegate as () -> Rect?)
      Unit
    }
    7 -> {
      val collector = `NavigationBarKt$NavigationBar$8$1$2`(2)
      collector.`$leftExpansion` = currentCheckedDelegate as MotionDurationScaleImpl
      (state as StateFlow<*>).collect(collector)
    }
    8 -> {
      val recomposer = state as Recomposer
      val view = currentCheckedDelegate as View
      // Once the recomposer finishes, the view's composition-context tag is cleared, but only if
      // it still points at this recomposer.
      try {
        recomposer.join()
      } finally {
        if (view.compositionContext == recomposer) {
          view.setTag(R.id.androidx_compose_ui_view_composition_context, null)
        }
      }
      Unit
    }
    9 -> {
      val callback = state as ComposeScrollCaptureCallback
      val scrollTracker = callback.scrollTracker
      // Scrolls back by the accumulated amount so the tracked offset returns to zero before the
      // runnable runs.
      scrollTracker.scrollBy(0.0f - scrollTracker.scrollAmount)
      callback.listener.isWindowFocused = false
      (currentCheckedDelegate as Runnable).run()
      Unit
    }
    10 -> {
      val scope = receiver as CoroutineScope
      val layout = currentCheckedDelegate as PopupLayout
      // Polls once per animation frame until the scope is cancelled. Parent bounds refresh only
      // while attached, and only when the on-screen position changed.
      while (scope.isActive) {
        withInfiniteAnimationFrameNanos(`SaversKt$$ExternalSyntheticLambda6`(19))
        // Refresh the parent bounds whenever the popup moved on screen.
        val locationOnScreen = layout.locationOnScreen
        if (layout.isAttachedToWindow) {
          val previousX = locationOnScreen[0]
          val previousY = locationOnScreen[1]
          layout.composeView.getLocationOnScreen(locationOnScreen)
          if (previousX != locationOnScreen[0] || previousY != locationOnScreen[1]) {
            layout.updateParentBounds()
          }
        }
      }
      Unit
    }
    11 -> {
      val bar = state as CouiMenuScrollBar
      val channel = currentCheckedDelegate as BufferedChannel<*>
      bar.scroll.scroll(
        MutatePriority.UserInput,
        `FlowKt__ShareKt$launchSharing$1$2`(channel, bar, null, 6) as suspend ScrollScope.() -> Unit,
      )
      Unit
    }
    else -> {
      (currentCheckedDelegate as FlowCollector<Any?>).emit(receiver)
      Unit
    }
  }
}
