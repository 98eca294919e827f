package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.hchen.himiuix.widget.MiuixTextView;
import com.ralbevio.coui.host.CouiSwitchView;
import com.ralbevio.coui.host.CouiTabBarView;
import com.ralbevio.coui.host.CouiTopBarView;

/**
 * A screen of the app: a scrolling column of headed cards. {@link #attach} makes it an activity's
 * content under a top bar; a screen built with the constructor alone is a page that another screen
 * shows. The builders add one view to the given group and return it.
 */
public final class BridgeScreen {
    public final CouiNestedScrollView scroll;
    public final LinearLayout column;
    public CouiTopBarView topBar;
    /** Set by the main screen only. */
    public CouiTabBarView tabBar;

    public BridgeScreen(Context context) {
        scroll = new CouiNestedScrollView(context);
        scroll.setBackgroundColor(0xFFF2F3F5);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        column.setPadding(padding, padding, padding, padding);
        scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Makes a screen the activity's content, its column scrolling under a top bar titled title. */
    public static BridgeScreen attach(AppCompatActivity activity, String title) {
        BridgeScreen screen = new BridgeScreen(activity);
        screen.topBar = new CouiTopBarView(activity, screen.scroll);
        screen.topBar.setTitle(title);
        int barHeight = screen.topBar.expandedHeightPx();
        screen.column.setPadding(screen.column.getPaddingLeft(), barHeight,
                screen.column.getPaddingRight(), screen.column.getPaddingBottom());
        FrameLayout root = new FrameLayout(activity);
        root.addView(screen.scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(screen.topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                barHeight));
        activity.setContentView(root);
        return screen;
    }

    /** A heading in the screen's column and a card under it. */
    public BridgeScreen$MiuixCard section(String heading) {
        MiuixTextView label = text(column, heading, 13, 0xFF6B7075, false);
        int padding = dp(column.getContext(), 12);
        label.setPadding(padding, dp(column.getContext(), 20), padding, dp(column.getContext(), 8));
        return card(column);
    }

    public BridgeScreen$MiuixCard card(ViewGroup group) {
        BridgeScreen$MiuixCard card = new BridgeScreen$MiuixCard(group.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(group.getContext(), 8);
        group.addView(card, params);
        return card;
    }

    public MiuixTextView title(ViewGroup group, String value) {
        return text(group, value, 18, 0xFF1F2124, true);
    }

    /** A small status label; its colour follows the tone that {@link #setChip} gives it. */
    public MiuixTextView chip(ViewGroup group, String value) {
        MiuixTextView view = new MiuixTextView(group.getContext());
        view.setTextSize(12);
        int horizontal = dp(group.getContext(), 10);
        int vertical = dp(group.getContext(), 3);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        group.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setChip(view, value, BridgeScreen$Tone.NEUTRAL);
        return view;
    }

    public MiuixTextView caption(ViewGroup group, String value) {
        return text(group, value, 13, 0xFF6B7075, false);
    }

    public MiuixTextView bodyText(ViewGroup group, String value) {
        return text(group, value, 15, 0xFF1F2124, false);
    }

    public MiuixTextView overline(ViewGroup group, String value) {
        return text(group, value, 12, 0xFF1A7F37, true);
    }

    /** An action of priority 1 (primary) or 2 (secondary); a click runs action. */
    public BridgeScreen$ActionRow action(ViewGroup group, String label, Runnable action, int priority) {
        BridgeScreen$ActionRow row = new BridgeScreen$ActionRow(group.getContext(), priority);
        row.setText(label);
        row.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(group.getContext(), 8);
        group.addView(row, params);
        return row;
    }

    public void setChip(MiuixTextView chip, String value, BridgeScreen$Tone tone) {
        boolean positive = tone == BridgeScreen$Tone.POSITIVE;
        chip.setText(value);
        chip.setTextColor(positive ? 0xFF1A7F37 : 0xFF5F6368);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(positive ? 0xFFDDF3E4 : 0xFFE8EAED);
        shape.setCornerRadius(dp(chip.getContext(), 12));
        chip.setBackground(shape);
    }

    /** A row with a title, an optional summary and a switch that asks listener before it changes. */
    public ToggleRow toggleRow(ViewGroup group, String title, String summary, boolean checked,
            ToggleRow.OnStateChangeListener listener) {
        ToggleRow row = new ToggleRow(group.getContext());
        title(row.texts, title).setTextSize(16);
        if (summary != null && !summary.isEmpty()) caption(row.texts, summary);
        row.toggle.setChecked(checked);
        ToggleListenerOrRowFilter change = new ToggleListenerOrRowFilter((byte) 0);
        change.f$0 = row;
        change.f$1 = listener;
        row.toggle.setOnCheckedChangeListener(change);
        group.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static MiuixTextView text(ViewGroup group, String value, float sp, int color, boolean bold) {
        MiuixTextView view = new MiuixTextView(group.getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        int vertical = dp(group.getContext(), 2);
        view.setPadding(0, vertical, 0, vertical);
        group.addView(view);
        return view;
    }

    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A settings row: texts on the start side, the switch {@link #toggle} at the end. */
    public static final class ToggleRow extends LinearLayout {
        /** Asked before a change is kept; false reverts the switch. */
        public interface OnStateChangeListener {
            boolean onStateChange(boolean checked);
        }

        public final LinearLayout texts;
        public final CouiSwitchView toggle;

        public ToggleRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(context, 56));
            texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            toggle = new CouiSwitchView(context, null);
            addView(toggle, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
