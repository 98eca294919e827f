package com.ralbevio.coui.effect;

import android.graphics.BlendMode;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

/**
 * 聚光灯的视觉样式参数。
 * <p>这是一个包含用于配置聚光灯外观的所有视觉参数的数据类。
 *
 * @param intensity 控制主光源的整体强度，影响中心的亮度。
 * @param ambient 控制环境光，决定了即使在阴影区域也存在的基础亮度。
 * @param diffuse 控制漫反射光，即光线在表面上的散射程度。
 * @param lightHeight 控制聚光灯距离表面的高度。
 * @param noise 控制应用于光照的噪点强度。
 * @param dither 控制在最终颜色输出中应用的抖动效果。
 * @param blendMode 控制用于与下层元素混合的最终混合模式。
 * @param startRadius 辐射渐变的起始半径。
 * @param endRadius 辐射渐变的结束半径。
 * @param color 聚光灯的颜色。
 */
public final class SpotlightStyle {
    /**
     * Packed Compose color held in a long. Equality uses ULong.equals_impl0, and toString goes
     * through Color.toString_impl.
     */
    public long color;
    public float dither;
    public float noise;
    public float ambient;
    public float diffuse;
    public float lightHeight;
    /**
     * Must be non-null, because hashCode calls blendMode.hashCode() directly. Enum values are
     * compared by identity in equals.
     */
    public BlendMode blendMode;
    public float startRadius;
    public float intensity;
    public float endRadius;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpotlightStyle)) {
            return false;
        }
        SpotlightStyle style = (SpotlightStyle) obj;
        // Fields are checked in a different order from their declarations, but all ten are
        // covered. A new field needs matching changes in equals, hashCode and toString.
        return Float.compare(this.intensity, style.intensity) == 0 && Float.compare(this.ambient, style.ambient) == 0 && Float.compare(this.diffuse, style.diffuse) == 0 && Float.compare(this.lightHeight, style.lightHeight) == 0 && Float.compare(this.noise, style.noise) == 0 && Float.compare(this.dither, style.dither) == 0 && this.blendMode == style.blendMode && Float.compare(this.startRadius, style.startRadius) == 0 && Float.compare(this.endRadius, style.endRadius) == 0 && ULong.equals_impl0(this.color, style.color);
    }

    public final int hashCode() {
        int hash = ObjectListKt$$ExternalSyntheticOutline0.m(this.ambient, Float.hashCode(this.intensity) * 31, 31);
        hash = ObjectListKt$$ExternalSyntheticOutline0.m(this.diffuse, hash, 31);
        hash = ObjectListKt$$ExternalSyntheticOutline0.m(this.lightHeight, hash, 31);
        hash = ObjectListKt$$ExternalSyntheticOutline0.m(this.noise, hash, 31);
        hash = ObjectListKt$$ExternalSyntheticOutline0.m(this.dither, hash, 31);
        // blendMode is folded in inline with the same multiply-by-31 step as the float fields.
        hash = (this.blendMode.hashCode() + hash) * 31;
        hash = ObjectListKt$$ExternalSyntheticOutline0.m(this.startRadius, hash, 31);
        hash = ObjectListKt$$ExternalSyntheticOutline0.m(this.endRadius, hash, 31);
        // The color is hashed as a signed long. That agrees with unsigned equality because both
        // read the same 64 bits.
        return Long.hashCode(this.color) + hash;
    }

    public final String toString() {
        return "SpotlightStyle(intensity=" + this.intensity + ", ambient=" + this.ambient + ", diffuse=" + this.diffuse + ", lightHeight=" + this.lightHeight + ", noise=" + this.noise + ", dither=" + this.dither + ", blendMode=" + this.blendMode + ", startRadius=" + this.startRadius + ", endRadius=" + this.endRadius + ", color=" + Color.toString_impl(this.color) + ')';
    }
}
