/*
 * Wraps a CouiBackdrop and a composite flag into a Compose modifier element that creates and
 * updates a BackdropNode. When the node is reused with a different backdrop instance, the old
 * backdrop is reset and signals a redraw, then its coordinates are handed over to the new one.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import com.ralbevio.coui.diagnostic.CouiRenderDiagnostics

internal class BackdropElement(
    private val backdrop: CouiBackdrop,
    private val composite: Boolean,
) : ModifierNodeElement<BackdropNode>() {
    override fun create(): BackdropNode = BackdropNode().also {
        it.backdrop = backdrop
        it.composite = composite
    }

    override fun update(node: BackdropNode) {
        // This is an identity check, so a different instance counts as a change even when it
        // compares equal.
        val backdropChanged = node.backdrop !== backdrop
        val compositeChanged = node.composite != composite
        node.composite = composite
        if (backdropChanged) {
            // Captured before the old backdrop's coordinates are cleared, so they can be handed to
            // the new backdrop.
            val attachedCoordinates = node.backdrop.coordinates
            CouiRenderDiagnostics.sources.remove(node.backdrop)
            node.backdrop.coordinates = null
            node.backdrop.recorded = false
            // 替换采样源时，旧采样源先发布未录制的重绘信号。
            node.backdrop.redrawSignal.value = Unit
            node.backdrop = backdrop
            // 复用同一节点但更换采样源时，提前继承旧坐标，
            // 否则新采样源在下一次 globalPosition 回调前没有坐标。
            backdrop.coordinates = attachedCoordinates
        }
        // The draw is invalidated only while the node is attached.
        if (node.isAttached && (backdropChanged || compositeChanged)) {
            // 采样源或角色变化后旧录制内容不再适用，主动请求重绘。
            node.invalidateDraw()
        }
    }

    /**
     * Uses the same two fields as equals, so equal elements hash alike.
     */
    override fun hashCode(): Int = 31 * backdrop.hashCode() + composite.hashCode()

    override fun equals(other: Any?): Boolean =
        this === other || other is BackdropElement && backdrop == other.backdrop && composite == other.composite

    override fun toString(): String = "BackdropElement(backdrop=$backdrop, composite=$composite)"
}
