/*
 * Gives a section a rounded white vertical panel whose padding and corner radius scale with screen
 * density.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

/** A vertical card: a rounded white panel holding a section's rows. */
public final class BridgeScreen$MiuixCard extends LinearLayout {
    public BridgeScreen$MiuixCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Density turns dp into pixels: at a density of 2.0 the 16 dp padding and radius become 32
        // px.
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        setPadding(padding, padding, padding, padding);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFFFFFFFF);
        panel.setCornerRadius(16 * density);
        setBackground(panel);
    }
}
