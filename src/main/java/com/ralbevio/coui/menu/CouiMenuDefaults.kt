package com.ralbevio.coui.menu

import com.ralbevio.coui.shape.CouiShape

object CouiMenuDefaults {
    /** The menu panel. */
    val shape = CouiShape(16f, 3f)

    /** The pressed and selected background of a row. */
    val itemShape = CouiShape(12f, 3f)
}
