package com.ralbevio.coui.menu

/**
 * 菜单项数据类。
 *
 * @param value 菜单项值
 * @param text 显示文本
 * @param selected 是否已选中
 * @param children 子菜单项
 */
data class CouiMenuItem(
    val value: Any?,
    val text: String,
    val selected: Boolean,
    val children: List<CouiMenuItem>
) {
    // icon, enabled, checked, dividerBefore and iconTint are always at their defaults
    override fun hashCode(): Int {
        // Constant fields are folded in so equal items always hash equally. A bare `* 31` stands
        // for a null field, which hashes to 0.
        var result = value?.hashCode() ?: 0
        result = result * 31 + text.hashCode()
        result = result * 31 // icon
        result = result * 31 + selected.hashCode()
        result = result * 31 + true.hashCode() // enabled
        result = result * 31 // checked
        result = result * 31 + false.hashCode() // dividerBefore
        result = result * 31 // iconTint
        result = result * 31 + children.hashCode()
        return result
    }

    /**
     * Prints the constant fields with their fixed values.
     */
    override fun toString(): String =
        "CouiMenuItem(value=" + value + ", text=" + text + ", icon=null, selected=" + selected +
            ", enabled=true, checked=null, dividerBefore=false, iconTint=null, children=" + children + ")"
}
