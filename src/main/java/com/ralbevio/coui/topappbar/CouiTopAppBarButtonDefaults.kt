package com.ralbevio.coui.topappbar

import com.ralbevio.coui.shape.CouiShape

abstract class CouiTopAppBarButtonDefaults {

    companion object {

        @JvmField
        val circleShape: CouiShape = CouiShape(999.0f, 2.0f)

        /**
         * Scales [valueDp] by [density] and rounds half away from zero to a whole pixel count.
         */
        @JvmStatic
        fun shadowPixelSize(density: Float, valueDp: Float): Float {
            val px = valueDp * density
            // toInt truncates toward zero, so the ±0.5 makes it round: 2.5 px becomes 3, -2.5 px
            // becomes -3.
            return (if (px >= 0f) px + 0.5f else px - 0.5f).toInt().toFloat()
        }
    }
}
