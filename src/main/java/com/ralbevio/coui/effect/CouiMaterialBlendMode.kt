/*
 * The dialog defaults pick Overlay for the dark theme and ColorDodge for the light one.
 */
package com.ralbevio.coui.effect

/** 弹窗材质与背景的混合方式。 */
enum class CouiMaterialBlendMode {
    Overlay,
    ColorDodge,
}
