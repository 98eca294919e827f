package com.ralbevio.coui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.DialogProperties
import com.ralbevio.coui.backdrop.CouiBackdrop

/**
 * Bundles the CouiDialogWindow arguments so the window can be invoked later as a composable with
 * no parameters. Every value passes through unchanged.
 */
internal class CouiDialogWindowContent(
    private val modifier: Modifier,
    private val onDismiss: () -> Unit,
    private val colors: CouiDialogColors,
    private val cancelable: Boolean,
    private val placement: CouiDialogPlacement,
    private val shape: Shape,
    private val bottomInset: Float,
    private val properties: DialogProperties,
    private val material: CouiDialogMaterial,
    private val backdrop: CouiBackdrop?,
    private val darkMode: Boolean?,
    private val maxHeight: Float,
    private val topOffset: Float,
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        CouiDialogWindow(
            modifier = modifier,
            onDismiss = onDismiss,
            colors = colors,
            cancelable = cancelable,
            placement = placement,
            shape = shape,
            bottomInset = bottomInset,
            properties = properties,
            material = material,
            backdrop = backdrop,
            darkMode = darkMode,
            maxHeight = maxHeight,
            topOffset = topOffset,
            content = content,
        )
    }
}
