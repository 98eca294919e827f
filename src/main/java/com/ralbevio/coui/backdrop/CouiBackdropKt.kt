package com.ralbevio.coui.backdrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.rememberGraphicsLayer

@Composable
fun rememberCouiBackdrop(
    parent: CouiBackdrop? = null,
    diagnosticName: String? = null,
    drawSource: DrawScope.() -> Unit = {},
): CouiBackdrop {
    // 以 attachedVersion 作为 key 的一部分，其值变化时重建 layer。
    val attachedVersion = remember { mutableIntStateOf(0) }
    val layer = key(attachedVersion.intValue) { rememberGraphicsLayer() }
    // 把最新的 drawSource 放进 State，CouiBackdrop 始终调用最新的 lambda。
    val latestSource = rememberUpdatedState(drawSource)
    // Changing layer, parent or diagnosticName creates a new CouiBackdrop. Changing only
    // drawSource does not, because calls go through latestSource.
    return remember(layer, parent, diagnosticName) {
        CouiBackdrop(
            layer = layer,
            parent = parent,
            drawSource = { latestSource.value(this) },
            diagnosticName = diagnosticName,
        )
    }
}

/**
 * Source role: this node records drawSource into the backdrop layer and re-records when
 * sourceSignal changes.
 */
fun Modifier.couiBackdropSource(backdrop: CouiBackdrop): Modifier {
    return this.then(BackdropElement(backdrop, false))
}

/**
 * Marks the content as the COUI backdrop compositor.
 *
 * The content is recorded into the backdrop's layer, which is then drawn in its place.
 */
fun Modifier.couiBackdrop(backdrop: CouiBackdrop): Modifier {
    return this.then(BackdropElement(backdrop, true))
}
