/*
 * Final class with no fields, constructors or methods declared here.
 */
package com.ralbevio.coui.switch_;

public final class CouiSwitchLoadingGlyph {
}
