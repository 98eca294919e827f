package com.ralbevio.coui.checkbox

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CouiCheckboxColorsTest {
    private fun colors(disabledCheckmark: Color) =
        CouiCheckboxColors(Color.Blue, Color.Gray, Color.Blue.copy(alpha = 0.3f), Color.LightGray, disabledCheckmark)

    @Test
    fun colourSetsCompareByEveryField() {
        assertEquals(colors(Color.White), colors(Color.White))
        assertEquals(colors(Color.White).hashCode(), colors(Color.White).hashCode())
        assertNotEquals(colors(Color.White), colors(Color.Black))
    }
}
