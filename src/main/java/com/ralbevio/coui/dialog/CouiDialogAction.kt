/*
 * Immutable definition of one dialog button. Its init block rejects blank text and Primary actions
 * without colors.
 */
package com.ralbevio.coui.dialog

/**
 * COUI 预设式提示框的单个操作定义。
 *
 * 主操作必须由宿主提供主题配色。
 */
class CouiDialogAction(
    val text: String,
    val onClick: () -> Unit,
    val style: CouiDialogActionStyle = CouiDialogActionStyle.Secondary,
    val colors: CouiDialogActionColors? = null,
) {
    init {
        require(text.isNotBlank()) { "操作文案不能为空" }
        // Primary style requires colors, while other styles may leave colors null.
        require(!(style == CouiDialogActionStyle.Primary && colors == null)) { "主操作必须由宿主提供主题配色" }
    }

    /**
     * onClick is compared with the lambda's own equals.
     */
    override fun equals(other: Any?): Boolean = other is CouiDialogAction &&
        text == other.text && onClick == other.onClick && style == other.style && colors == other.colors

    /**
     * Mixes in a constant true hash, which matches the fixed enabled=true in toString.
     */
    override fun hashCode(): Int = ((((31 * text.hashCode()) + onClick.hashCode()) * 31 + true.hashCode()) * 31 + style.hashCode()) * 31 + (colors?.hashCode() ?: 0)

    override fun toString(): String =
        "CouiDialogAction(text=$text, onClick=$onClick, enabled=true, style=$style, colors=$colors)"
}
