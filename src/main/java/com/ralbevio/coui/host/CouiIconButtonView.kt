/*
 * Hosts a Compose-drawn circular back button inside a plain FrameLayout, so View-based screens can
 * place it like any other view. The composition is built once in init and themed by the system
 * dark setting. A tap is routed to the view's own performClick, so View click listeners fire. The
 * public interactionSource is shared by the feedback modifier and the clickable, so presses seen
 * by clickable drive the visual feedback.
 */
package com.ralbevio.coui.host

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.couiButtonFeedback
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.theme.CouiTheme
import io.github.dorrovio.mibandoplusbridge.fly.R

/**
 * The circular back button of the app's View pages. A tap performs this view's click, so a
 * listener set with setOnClickListener handles it.
 */
class CouiIconButtonView(context: Context) : FrameLayout(context) {
    /** Shared by the button's press feedback and its click. */
    val interactionSource = MutableInteractionSource()

    init {
        val composeView = ComposeView(context)
        // The composition is disposed when the view leaves its window or is released from a pool,
        // so it does not outlive its host.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        // MATCH_PARENT lets the inner fillMaxSize circle take whatever size the host gives this
        // view.
        addView(composeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        composeView.setContent {
            // Read inside composition and passed both to the theme and to the feedback modifier,
            // so both use the same dark value.
            val dark = isSystemInDarkTheme()
            CouiTheme(dark) {
                val scheme = CouiTheme.colorScheme
                // Remembered, so the press motion state survives recomposition.
                val motion = rememberCouiPressMotion()
                // The 22dp icon sits centred in a circle that fills the view, tinted onSurface.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(scheme.container)
                        .couiPressMotion(motion, false)
                        .couiButtonFeedback(dark, interactionSource, false, false)
                        .clickable(interactionSource, null, role = Role.Button) { performClick() }
                        .semantics { contentDescription = "返回" },
                    contentAlignment = Alignment.Center,
                ) {
                    // The image has no description of its own; the Box semantics above carry it
                    // for the whole button.
                    Image(
                        ImageVector.vectorResource(R.drawable.coui_back_outlined),
                        null,
                        Modifier.size(22.dp),
                        colorFilter = ColorFilter.tint(scheme.onSurface, BlendMode.SrcIn),
                    )
                }
            }
        }
    }
}
