package com.ralbevio.coui.switch_

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.`PopupLayout$backHandler$1`
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventInput
import androidx.tracing.Trace
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.SpotlightState
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.topappbar.CouiCollapsingAppBarState
import io.github.dorrovio.mibandoplusbridge.fly.R

public class SwitchKtSwitchLambda20InlinedOnDispose1(
  val classId: Byte,
) : DisposableEffectResult {
  var loadingMotionInlined: Any? = null

  @Suppress("UNCHECKED_CAST")
  public override fun dispose(): Unit = when (classId.toInt()) {
    0 -> {
      val motion = loadingMotionInlined as CouiSwitchLoadingMotion
      motion.startAnimation.cancel()
      motion.stopAnimation.cancel()
    }
    1 -> {
      val wrapper = loadingMotionInlined as DialogWrapper
      wrapper.dismiss()
      wrapper.dialogLayout.disposeComposition()
    }
    2 -> {
      val layout = loadingMotionInlined as PopupLayout
      layout.disposeComposition()
      layout.setTag(R.id.view_tree_lifecycle_owner, null)
      layout.setTag(R.id.view_tree_navigation_event_dispatcher_owner, null)
      // The composition and view-tree tags are released before the view is removed from the window
      // manager.
      layout.windowManager.removeViewImmediate(layout)
      val navigationEventDispatcher = layout.navigationEventDispatcher
      navigationEventDispatcher.checkInvariants()
      navigationEventDispatcher.isDisposed = true
      // Disposes the dispatcher tree breadth first, detaching inputs and handlers.
      val deque = ArrayDeque<NavigationEventDispatcher>()
      deque.addLast(navigationEventDispatcher)
      while (!deque.isEmpty()) {
        val dispatcher = deque.removeFirst()
        dispatcher.isDisposed = true
        val handlers = dispatcher.handlers
        val inputs = dispatcher.inputs
        val childDispatchers = dispatcher.childDispatchers
        // Children are queued, so every nested dispatcher is also marked disposed and emptied.
        childDispatchers.forEachReverse { child ->
          deque.addLast(child as NavigationEventDispatcher)
        }
        Trace.toOrderedScatterSet(inputs).forEachReverse { element ->
          val input = element as NavigationEventInput
          // Inputs are removed from the root dispatcher's shared processor, not from the current
          // dispatcher's.
          val sharedProcessor = navigationEventDispatcher.sharedProcessor
          sharedProcessor.overlayInputs.remove(input)
          sharedProcessor.defaultInputs.remove(input)
          sharedProcessor.unspecifiedInputs.remove(input)
          input.dispatcher = null
          input.onRemoved()
        }
        inputs.clear()
        Trace.toOrderedScatterSet(handlers).forEachReverse { element ->
          val handler = element as `PopupLayout$backHandler$1`
          val owner = handler.dispatcher
          // Only handlers still registered with their own dispatcher are detached. Others are
          // skipped.
          if (owner != null && owner.handlers.remove(handler)) {
            val sharedProcessor = owner.sharedProcessor
            // Removing the handler that owns the gesture in progress also resets the in-progress
            // direction and input.
            if (handler == sharedProcessor.inProgressHandler) {
              sharedProcessor.inProgressHandler = null
              sharedProcessor.inProgressDirection = 0
              sharedProcessor.inProgressInput = null
            }
            sharedProcessor.overlayHandlers.remove(handler)
            sharedProcessor.defaultHandlers.remove(handler)
            handler.dispatcher = null
            sharedProcessor.refreshEnabledHandlers()
          }
        }
        handlers.clear()
        childDispatchers.clear()
      }
    }
    3 -> (loadingMotionInlined as CouiBackdrop).release()
    // Resets the stored size to zero on dispose.
    4 -> (loadingMotionInlined as MutableState<IntSize>).value = IntSize(0, 0)
    5 -> {
      val state = loadingMotionInlined as SpotlightState
      // disposed is set first, then every running animation is cancelled.
      state.disposed = true
      state.progressAnimation.cancel()
      state.positionXAnimation.cancel()
      state.positionYAnimation.cancel()
    }
    6 -> {
      val motion = loadingMotionInlined as CouiPressMotion
      motion.disposed = true
      motion.spring.cancel()
      motion.lifetime.cancel(null)
    }
    7 -> {
      val motion = loadingMotionInlined as CouiTouchMotion
      motion.disposed = true
      motion.cancel()
      motion.coordinates = null
      motion.lifetime.cancel(null)
    }
    else -> {
      val state = loadingMotionInlined as CouiCollapsingAppBarState
      // Both snap jobs are cancelled and cleared, so a later check sees no snap running.
      state.snap?.cancel()
      state.snap = null
      state.contentSnap?.cancel()
      state.contentSnap = null
    }
  }
}
