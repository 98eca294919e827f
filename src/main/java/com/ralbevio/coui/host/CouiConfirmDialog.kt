/*
 * Shows a confirm dialog as a full-size ComposeView added over an activity's content. Before each
 * frame, a pre-draw listener records the page into a RenderNode, and the Compose backdrop replays
 * that node, so the dialog's material works on a current copy of the page. The listener exists
 * only while the view is attached, and the composition is disposed on detach. Every action ends in
 * dismiss, which clears the visible state the Dialog reads and removes the view once the hide
 * animation has played.
 */
package com.ralbevio.coui.host

import android.graphics.RenderNode
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdropSource
import com.ralbevio.coui.dialog.CouiDialogAction
import com.ralbevio.coui.dialog.CouiDialogActionColors
import com.ralbevio.coui.dialog.CouiDialogActionStyle
import com.ralbevio.coui.dialog.CouiDialogDefaults
import com.ralbevio.coui.dialog.CouiDialogPlacement
import com.ralbevio.coui.dialog.Dialog
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.theme.CouiTheme

/**
 * A confirm dialog over an activity's page: a title, a message, a cancel action, a confirm action
 * in the host's colour and an optional third action. Built only through show.
 */
class CouiConfirmDialog private constructor(activity: AppCompatActivity) {
    /**
     * Holds the whole dialog UI; show adds it to the content group and dismiss removes it.
     */
    internal val composeView = ComposeView(activity)
    /**
     * A single node is reused for every recording, and the backdrop draws whatever it last holds.
     */
    private val backdropNode = RenderNode("coui-confirm-dialog-backdrop")
    /**
     * This is Compose state, so clearing it in dismiss recomposes the Dialog with
     * releaseHostBackdrop set to false.
     */
    internal var visible by mutableStateOf(true)

    /** Plays the hide animation, then takes the dialog off the page. */
    fun dismiss() {
        // A second call posts a second removal, which finds no parent and does nothing.
        visible = false
        // The 190 ms delay lets the hide animation play before the view is removed.
        composeView.postDelayed({ (composeView.parent as? ViewGroup)?.removeView(composeView) }, 190L)
    }

    companion object {
        @JvmStatic
        fun show(
            activity: AppCompatActivity,
            title: String,
            message: String,
            negative: String,
            positive: String,
            neutral: String?,
            color: Int,
            contourGlowEnabled: Boolean,
            onPositive: Runnable?,
            onNeutral: Runnable?,
        ): CouiConfirmDialog = CouiConfirmDialog(activity).also { dialog ->
            val group = activity.requireViewById<ViewGroup>(android.R.id.content)
            // Falls back to the content group itself when the group has no child yet.
            val source = group.getChildAt(0) ?: group
            // Records the page behind the dialog before each frame, for the blurred backdrop.
            val preDraw = ViewTreeObserver.OnPreDrawListener {
                // The recording is skipped while the source has no size, which leaves the previous
                // recording in place.
                if (source.width > 0 && source.height > 0) {
                    // The bounds are reset every frame, so the node follows changes in the page's
                    // size.
                    dialog.backdropNode.setPosition(0, 0, source.width, source.height)
                    val canvas = dialog.backdropNode.beginRecording()
                    try {
                        // The page draws into the node instead of onto the screen.
                        source.draw(canvas)
                    } finally {
                        // This runs in finally, so a draw that throws never leaves the node
                        // mid-recording.
                        dialog.backdropNode.endRecording()
                    }
                }
                true
            }
            // Recording is tied to attachment, so the page is captured only while the dialog is on
            // the page.
            dialog.composeView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = source.viewTreeObserver.addOnPreDrawListener(preDraw)

                override fun onViewDetachedFromWindow(v: View) = source.viewTreeObserver.removeOnPreDrawListener(preDraw)
            })
            // Detaching, which the delayed removal in dismiss causes, disposes the composition.
            dialog.composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            dialog.composeView.setContent {
                // Follows the system setting rather than the activity theme; the theme, the
                // colours and the material all take it.
                val darkTheme = isSystemInDarkTheme()
                val backdrop = rememberCouiBackdrop { drawIntoCanvas { it.nativeCanvas.drawRenderNode(dialog.backdropNode) } }
                val accent = Color(color)
                // Passes the glow switch down to the dialog's contour.
                CompositionLocalProvider(LocalCouiContourGlowEnabled provides contourGlowEnabled) {
                    CouiTheme(darkTheme) {
                        Box(Modifier.fillMaxSize()) {
                            // Under the dialog and over the whole page: the backdrop the dialog blurs.
                            Box(Modifier.fillMaxSize().couiBackdropSource(backdrop))
                            // Dismiss requests and the cancel action both call dismiss with no
                            // caller callback. The disabled primary surface uses alpha 77/255,
                            // which matches the 0x4D of the disabled content.
                            Dialog(
                                onDismissRequest = dialog::dismiss,
                                primaryAction = CouiDialogAction(
                                    positive,
                                    {
                                        // The callback runs before dismiss, and dismiss still runs
                                        // when onPositive is null.
                                        onPositive?.run()
                                        dialog.dismiss()
                                    },
                                    CouiDialogActionStyle.Primary,
                                    CouiDialogActionColors(accent, Color.White, accent.copy(alpha = 0.3019608f), Color(0x4DFFFFFF)),
                                ),
                                darkTheme = darkTheme,
                                title = title,
                                message = message,
                                secondaryAction = CouiDialogAction(negative, dialog::dismiss),
                                tertiaryAction = neutral?.let {
                                    // The third action exists only when neutral text is given;
                                    // onNeutral alone adds nothing.
                                    CouiDialogAction(it, {
                                        onNeutral?.run()
                                        dialog.dismiss()
                                    })
                                },
                                placement = CouiDialogPlacement.Center,
                                colors = CouiDialogDefaults.themeColors(darkTheme),
                                material = CouiDialogDefaults.material(darkTheme),
                                backdrop = backdrop,
                                releaseHostBackdrop = dialog.visible,
                            )
                        }
                    }
                }
            }
            // Added last and at full size, so it draws above the activity's content.
            group.addView(dialog.composeView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }
}
