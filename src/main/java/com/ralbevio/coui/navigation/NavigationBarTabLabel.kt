/*
 * Composable lambda that shows the captured item's title in the captured color, or skips its group
 * when the composer has nothing to run.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.GapComposer
import androidx.compose.ui.text.font.FontWeight
import androidx.core.os.BundleKt
import kotlin.ResultKt

// Title label of a navigation item.
class NavigationBarTabLabel : Function2<Any?, Any?, Any?> {
    lateinit var `f$0`: CouiNavigationItem
    /**
     * The text color is kept as a packed long and passed unchanged to the text call.
     */
    @JvmField var `f$1`: Long = 0L

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val item = `f$0`
        val color = `f$1`
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        // The low two bits of changed equal to 2 mean the inputs are unchanged, so the composer
        // may skip the body.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val title = item.title
            // The title uses 10 sp text on a 12 sp line height with medium weight.
            val fontSize = BundleKt.getSp(10)
            val lineHeight = BundleKt.getSp(12)
            ResultKt.CouiText_EGRbymg(null, title, color, fontSize, FontWeight.Medium, null, lineHeight, 2, false, 1,
                null, composer, 819489792, 1313)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
