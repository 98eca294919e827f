package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/** A button row of a card: priority 1 is a filled primary action, any other a tinted secondary one. */
public final class BridgeScreen$ActionRow extends TextView {
    public BridgeScreen$ActionRow(Context context, int priority) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        boolean primary = priority == 1;
        setGravity(Gravity.CENTER);
        setTextSize(16);
        setMinHeight(Math.round(48 * density));
        setTextColor(primary ? 0xFFFFFFFF : 0xFF1A7F37);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? 0xFF1A7F37 : 0xFFE3F1E7);
        shape.setCornerRadius(24 * density);
        setBackground(shape);
    }

    /** A disabled action is drawn faded. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
