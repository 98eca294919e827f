package com.ralbevio.coui.dialog

import androidx.compose.ui.graphics.Color

/**
 * 弹窗语义颜色集合。
 *
 * @property surface 弹窗容器背景色。
 * @property title 标题文字颜色。
 * @property message 正文文字颜色。
 * @property action 普通操作按钮语义色。
 * @property disabledAction 禁用状态下操作按钮语义色。
 * @property destructive 危险确认按钮的破坏性语义色。
 * @property dimAmount 弹窗显示时窗口遮罩强度，取值范围为 0 到 1。
 */
data class CouiDialogColors(
    val surface: Color,
    val title: Color,
    val message: Color,
    val action: Color,
    val disabledAction: Color,
    val destructive: Color,
    val dimAmount: Float,
) {
    init {
        // NaN or anything outside 0..1 throws IllegalArgumentException at construction; both ends
        // are allowed.
        require(dimAmount.isFinite() && dimAmount in 0f..1f) { "窗口遮罩强度必须在 0 到 1 之间" }
    }
}
