/*
 * The outline kinds a shadow can follow; the type has no behaviour of its own.
 */
package com.ralbevio.coui.effect

/** 投影外形：圆角矩形、椭圆或平滑胶囊。 */
enum class CouiShadowOutline {
    RoundRect,
    Oval,
    SmoothCapsule,
}
