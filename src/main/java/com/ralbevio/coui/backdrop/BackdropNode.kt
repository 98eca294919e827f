/*
 * Modifier node that keeps a CouiBackdrop's layer recorded. In composite mode it records its own
 * content and draws the layer in its place. Otherwise it records the backdrop's drawSource and
 * draws nothing itself. Every recording, every pre-draw frame and every detach writes
 * redrawSignal, so readers of that state are notified. onGloballyPositioned publishes coordinates,
 * and detach clears them along with the recorded flag and the diagnostics entry.
 */
package com.ralbevio.coui.backdrop

import android.view.ViewTreeObserver
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.requireView
import com.ralbevio.coui.diagnostic.CouiRenderDiagnostics

internal class BackdropNode :
    Modifier.Node(),
    DrawModifierNode,
    GlobalPositionAwareModifierNode,
    ViewTreeObserver.OnPreDrawListener,
    ViewTreeObserver.OnWindowFocusChangeListener {
    lateinit var backdrop: CouiBackdrop
    var composite = false
    var observer: ViewTreeObserver? = null

    override fun onAttach() {
        // 观察 ViewTree 的绘制前回调，让 target layer 持续读取最新的 source layer。
        val viewTreeObserver = requireView().viewTreeObserver
        viewTreeObserver.addOnPreDrawListener(this)
        observer = viewTreeObserver
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // 记录节点最新的布局坐标，供目标层读取。
        backdrop.coordinates = coordinates
    }

    override fun onPreDraw(): Boolean {
        // 让 target 在每个系统绘制帧前重新读取 source layer 的最新录制结果。
        backdrop.redrawSignal.value = Unit
        // Returning true lets the current draw pass continue.
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // 焦点变化无需额外处理。
    }

    override fun onDetach() {
        // Uses the stored observer only while it is alive, because a ViewTreeObserver that is no
        // longer alive throws when listeners are removed.
        val viewTreeObserver = observer?.takeIf { it.isAlive } ?: requireView().viewTreeObserver
        viewTreeObserver.removeOnPreDrawListener(this)
        viewTreeObserver.removeOnWindowFocusChangeListener(this)
        observer = null
        CouiRenderDiagnostics.sources.remove(backdrop)
        backdrop.coordinates = null
        backdrop.recorded = false
        backdrop.redrawSignal.value = Unit
    }

    override fun ContentDrawScope.draw() {
        // Composite mode records the node's own content and then draws that recorded layer, so the
        // content still appears where the node is.
        if (composite) {
            backdrop.layer.record { this@draw.drawContent() }
            drawLayer(backdrop.layer)
            backdrop.recorded = true
            backdrop.redrawSignal.value = Unit
        } else {
            // 在绘制中读取 sourceSignal，使 source 变化时本节点重新录制。
            backdrop.sourceSignal.value
            // Source mode only records the layer and never calls drawContent.
            backdrop.layer.record {
                backdrop.drawSource(this@draw)
            }
            backdrop.recorded = true
            backdrop.redrawSignal.value = Unit
        }
    }
}
