/*
 * Shares two CouiShape constants, built from 4.0f and 3.2f, for the checkbox and its border.
 */
package com.ralbevio.coui.checkbox;

import com.ralbevio.coui.shape.CouiShape;

public abstract class CouiCheckboxDefaults {
    public static final CouiShape shape = new CouiShape(4.0f);
    public static final CouiShape borderShape = new CouiShape(3.2f);
}
