/*
 * Releases, on dispose, the resources that a disposable effect registered. The selector decides
 * which casts apply to the two untyped fields, so both lateinit fields must be set with matching
 * types before dispose runs. Otherwise the cast or the uninitialized read throws.
 */
package com.ralbevio.coui.menu

import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.InfiniteTransition.TransitionAnimationState
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat
import com.ralbevio.coui.effect.CouiStateProgress
import com.ralbevio.coui.navigation.CouiFabExpansion

/**
 * Shared dispose handler; [id] selects which resources are released.
 */
class MaskDisposeEffect(private val id: Byte) : DisposableEffectResult {

    /**
     * Holds the press CouiStateProgress for selector 0, the InfiniteTransition for 1, the
     * WindowInsetsHolder for 2, and a nullable AccessibilityManager for 3. Any other selector
     * expects a CouiFabExpansion.
     */
    internal lateinit var pressProgress: Any

    /**
     * Holds the hover CouiStateProgress for selector 0, the animation state to drop for 1, the
     * View for 2, and the touch-exploration listener for 3. Any other selector expects a second
     * CouiFabExpansion.
     */
    internal lateinit var hoverProgress: Any

    override fun dispose() {
        when (id.toInt()) {
            0 -> {
                (pressProgress as CouiStateProgress).dispose()
                (hoverProgress as CouiStateProgress).dispose()
            }

            1 -> {
                (pressProgress as InfiniteTransition)._animations.remove(hoverProgress as TransitionAnimationState)
            }

            2 -> {
                // Every user of the holder shares its access count. For example, with two users
                // the first dispose takes the count from 2 to 1 and leaves the listeners, and the
                // second takes it to 0 and detaches them.
                val holder = pressProgress as WindowInsetsHolder
                val view = hoverProgress as View
                // Detach the listeners once the last accessor is gone
                if (--holder.accessCount == 0) {
                    ViewCompat.setOnApplyWindowInsetsListener(view, null)
                    ViewCompat.setWindowInsetsAnimationCallback(view, null)
                    view.removeOnAttachStateChangeListener(holder.insetsListener)
                }
            }

            // A null manager skips the removal.
            3 -> {
                (pressProgress as AccessibilityManager?)?.removeTouchExplorationStateChangeListener(
                    hoverProgress as AccessibilityManager.TouchExplorationStateChangeListener
                )
            }

            else -> {
                (pressProgress as CouiFabExpansion).run { translationAnimation.cancel(); scaleAnimation.cancel() }
                (hoverProgress as CouiFabExpansion).run { translationAnimation.cancel(); scaleAnimation.cancel() }
            }
        }
    }
}
