/*
 * Fixed spotlight presets. Each one is dimmer in the dark theme and switches from OVERLAY to
 * SCREEN blending there; the presets differ only in intensity and end radius.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendMode

/**
 * 聚光灯预设：按主题取强度与混合模式，其余参数两种主题共用。
 *
 * @property endRadius 辐射渐变的结束半径（px）
 */
enum class SpotlightPreset(
    val lightIntensity: Float,
    val darkIntensity: Float,
    val lightBlendMode: BlendMode,
    val darkBlendMode: BlendMode,
    val ambient: Float,
    val diffuse: Float,
    val noise: Float,
    val endRadius: Float,
) {
    OpaqueMedium1(0.5f, 0.35f, BlendMode.OVERLAY, BlendMode.SCREEN, 0.2f, 0.8f, 0f, 400f),
    OpaqueMedium2(0.35f, 0.25f, BlendMode.OVERLAY, BlendMode.SCREEN, 0.2f, 0.8f, 0f, 400f),
    /**
     * Same intensities as OpaqueMedium2, with half the end radius.
     */
    OpaqueSmall2(0.35f, 0.25f, BlendMode.OVERLAY, BlendMode.SCREEN, 0.2f, 0.8f, 0f, 200f),
}
