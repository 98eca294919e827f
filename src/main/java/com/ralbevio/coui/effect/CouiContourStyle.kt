/*
 * The kinds of control a contour glow serves; the dialog contour uses Dialog.
 */
package com.ralbevio.coui.effect

/** 轮廓辉光用于哪类控件。 */
enum class CouiContourStyle {
    Menu,
    Button,
    Dialog,
}
