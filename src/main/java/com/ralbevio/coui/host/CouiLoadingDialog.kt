/*
 * Shows a full-screen loading overlay on an activity's content view and gives the composable a
 * live picture of what lies behind it. Before each frame, a pre-draw listener records that content
 * into a RenderNode, and the Compose backdrop draws the recording back. The listener is added and
 * removed as the overlay attaches and detaches. show builds and attaches everything; dismiss hides
 * the dialog through CouiLoadingDialogDismiss, which removes the view afterwards.
 */
package com.ralbevio.coui.host

import android.graphics.RenderNode
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.dialog.CouiDialogDefaults
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled

class CouiLoadingDialog private constructor() {
    private lateinit var activity: AppCompatActivity
    internal lateinit var composeView: ComposeView
    /**
     * Holds the latest recording of backdropSource; the backdrop drawing lambda reads it.
     */
    private lateinit var backdropNode: RenderNode
    private var backdropSource: View? = null
    private var backdropObserver: ViewTreeObserver? = null
    private var backdropPreDraw: ViewTreeObserver.OnPreDrawListener? = null
    private var contourGlowEnabled = false
    /**
     * Uptime of the most recent capture, updated by the pre-draw listener.
     */
    private var lastBackdropCaptureAt = 0L
    private var dismissing = false
    /**
     * Read by the composable; setting it to false starts the hide animation.
     */
    internal var visible by mutableStateOf(true)

    /**
     * Plays the hide animation, then takes the dialog off the page; later calls do nothing.
     */
    fun dismiss() {
        // dismissing is never reset, so a dialog runs its hide sequence at most once.
        if (dismissing) return
        dismissing = true
        // Posted, so the state change and the removal run on the view's thread in a later message.
        composeView.post(CouiLoadingDialogDismiss(0).also { it.dialog = this })
    }

    companion object {
        @JvmStatic
        fun show(
            activity: AppCompatActivity,
            contourGlowEnabled: Boolean,
        ): CouiLoadingDialog = CouiLoadingDialog().also { dialog ->
            dialog.activity = activity
            dialog.contourGlowEnabled = contourGlowEnabled
            val view = ComposeView(activity)
            dialog.composeView = view
            dialog.backdropNode = RenderNode("coui-loading-dialog-backdrop")
            // Records the content behind the dialog before each frame.
            dialog.backdropPreDraw = ViewTreeObserver.OnPreDrawListener {
                val source = dialog.backdropSource
                if (source != null && source.width > 0 && source.height > 0) {
                    val node = dialog.backdropNode
                    // Resizing the node on every capture keeps the recording matched to the source
                    // after layout changes.
                    node.setPosition(0, 0, source.width, source.height)
                    val canvas = node.beginRecording()
                    try {
                        source.draw(canvas)
                    } finally {
                        node.endRecording()
                    }
                    dialog.lastBackdropCaptureAt = SystemClock.uptimeMillis()
                }
                // Returning true lets the frame go ahead; the capture only adds work to it.
                true
            }
            val attachListener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Nothing is registered when there is no source.
                    val observer = dialog.backdropSource?.viewTreeObserver ?: return
                    dialog.backdropObserver = observer
                    observer.addOnPreDrawListener(dialog.backdropPreDraw)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    val observer = dialog.backdropObserver
                    // A ViewTreeObserver can die when its view tree changes, and removing a
                    // listener from a dead one throws, so the check comes first.
                    if (observer != null && observer.isAlive) {
                        observer.removeOnPreDrawListener(dialog.backdropPreDraw)
                    }
                    dialog.backdropObserver = null
                }
            }
            // For a finishing or destroyed activity, the dialog is returned without any view being
            // added.
            if (!activity.isFinishing && !activity.isDestroyed) {
                val group = activity.requireViewById<ViewGroup>(android.R.id.content)
                // The first child is the existing content, because the overlay is added after it;
                // the group itself is used when it has no children.
                dialog.backdropSource = group.getChildAt(0) ?: group
                // The composition is disposed once dismiss removes the view.
                view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                view.addOnAttachStateChangeListener(attachListener)
                view.setContent {
                    val darkTheme = isSystemInDarkTheme()
                    // The backdrop replays the most recent recording each time it draws.
                    val backdrop = rememberCouiBackdrop { drawIntoCanvas { it.nativeCanvas.drawRenderNode(dialog.backdropNode) } }
                    val material = CouiDialogDefaults.material(darkTheme)
                    CompositionLocalProvider(LocalCouiContourGlowEnabled provides dialog.contourGlowEnabled) {
                        CouiLoadingDialogContent(darkTheme, dialog, backdrop, material)
                    }
                }
                group.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }
}
