/*
 * Default shape and neutral colours for dialog buttons. Square buttons get a CouiShape with radius
 * 999 and any other size a capsule; secondary colours switch on the dark theme and on
 * translucency.
 */
package com.ralbevio.coui.dialog

import androidx.compose.ui.graphics.Color

import com.ralbevio.coui.shape.CouiShape

object DialogButtonDefaults {
    val shape = DialogButtonShape(CouiShape(999.0f, 2.0f))

    fun secondaryColors(dark: Boolean, translucent: Boolean): CouiDialogActionColors {
        // translucent affects only the surface.
        val surface = if (translucent) (if (dark) 0x33FFFFFFL else 0xA6FFFFFF) else (if (dark) 0xFF353535 else 0xFFEBEBEB)
        return CouiDialogActionColors(Color(surface), Color(if (dark) 0xE6FFFFFF else 0xE6000000),
                Color(if (dark) 0x1AFFFFFF else 0x14000000), Color(if (dark) 0x28FFFFFF else 0x42000000))
    }
}
