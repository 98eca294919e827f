/*
 * Draws a 24-hour track with two draggable handles that mark a sleep-protection window in minutes
 * from midnight, and lets the user move either handle in whole-hour steps. onDraw, onTouchEvent
 * and updateFromTouch all map minutes to x through xForMinute with the same 28dp side margins, so
 * drawing and hit testing agree. A touch picks a handle on down, and updateFromTouch then moves
 * that handle while keeping a four-hour minimum span. Each real change refreshes the content
 * description and notifies the listener. setRange is the programmatic entry and never notifies.
 * When start lies right of end, the window wraps past midnight.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.github.dorrovio.mibandoplusbridge.fly.notify.SleepProtectionSchedule;

public final class SleepWindowSlider extends View {
    public interface OnRangeChangedListener {
        void onRangeChanged(int startMinute, int endMinute);
    }

    /**
     * HANDLE_NONE in activeHandle means no drag is in progress, so move and up events are ignored.
     */
    private static final int HANDLE_NONE = -1;
    private static final int HANDLE_START = 0;
    private static final int HANDLE_END = 1;

    /**
     * Both ends are minutes from midnight in 0..1439, and updateFromTouch only ever stores
     * whole-hour values in them.
     */
    public int startMinute;
    public int endMinute;
    public float density;
    public Paint trackPaint;
    public Paint activePaint;
    public Paint tickPaint;
    public Paint handlePaint;
    public Paint handleCorePaint;
    public Paint bubblePaint;
    public Paint bubbleTextPaint;
    public Path bubblePointer;
    public RectF bubble;
    public int activeHandle;
    public float downX;
    /**
     * Set once the finger has moved at least 3dp from downX; an up with no movement counts as a
     * click.
     */
    public boolean moved;
    public OnRangeChangedListener listener;

    public SleepWindowSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint = strokePaint(0xFFDADCE0);
        activePaint = strokePaint(0xFF1A7F37);
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(0xFF9AA0A6);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(0xFF1A7F37);
        handleCorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleCorePaint.setColor(0xFFFFFFFF);
        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(0xFF1A7F37);
        bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleTextPaint.setColor(0xFFFFFFFF);
        bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
        bubbleTextPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        bubble = new RectF();
        bubblePointer = new Path();
        activeHandle = HANDLE_NONE;
    }

    private Paint strokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * density);
        return paint;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 280 by 116 dp, and resolveSize lets an exact or at-most parent
        // spec override it.
        int width = Math.round(280 * density);
        int height = Math.round(116 * density);
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
        );
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        float horizontal = 28 * density;
        float trackY = 76 * density;
        float left = horizontal;
        // Keeping right at least one pixel past left avoids a zero or negative span when the view
        // is narrower than both margins.
        float right = Math.max(left + 1, getWidth() - horizontal);
        float startX = xForMinute(left, right, startMinute);
        float endX = xForMinute(left, right, endMinute);

        tickPaint.setStrokeWidth(density);
        // Ticks every six hours, at 0, 6, 12, 18 and 24, sit just above the track.
        for (int hour = 0; hour <= 24; hour += 6) {
            float x = left + (right - left) * hour / 24f;
            canvas.drawLine(x, trackY - 10 * density, x, trackY - 7 * density, tickPaint);
        }

        // The track ends are inset by half the active stroke width so its line caps stay inside
        // the margins.
        float trackStart = left + activePaint.getStrokeWidth() / 2f;
        float trackEnd = right - activePaint.getStrokeWidth() / 2f;
        canvas.drawLine(trackStart, trackY, trackEnd, trackY, trackPaint);
        if (startX <= endX) {
            canvas.drawLine(startX, trackY, endX, trackY, activePaint);
        } else {
            canvas.drawLine(trackStart, trackY, endX, trackY, activePaint);
            canvas.drawLine(startX, trackY, trackEnd, trackY, activePaint);
        }

        String startLabel = SleepProtectionSchedule.label(startMinute);
        String endLabel = SleepProtectionSchedule.label(endMinute);
        float gap = 6 * density;
        float startWidth = Math.max(56 * density, bubbleTextPaint.measureText(startLabel) + 18 * density);
        float endWidth = Math.max(56 * density, bubbleTextPaint.measureText(endLabel) + 18 * density);
        // The labels are put in left-to-right order so the overlap test below only has to check
        // the first bubble against the second.
        boolean reverse = startX > endX;
        String firstLabel = reverse ? endLabel : startLabel;
        String secondLabel = reverse ? startLabel : endLabel;
        float firstWidth = reverse ? endWidth : startWidth;
        float secondWidth = reverse ? startWidth : endWidth;
        float firstX = reverse ? endX : startX;
        float secondX = reverse ? startX : endX;
        float firstHalf = firstWidth / 2f;
        float secondHalf = secondWidth / 2f;
        // Each bubble is centred on its handle but clamped so it stays between the margins.
        float firstCenter = Math.max(left + firstHalf, Math.min(right - firstHalf, firstX));
        float secondCenter = Math.max(left + secondHalf, Math.min(right - secondHalf, secondX));
        float firstLeft = firstCenter - firstHalf;
        float secondLeft = secondCenter - secondHalf;
        // If the bubbles would come closer than the gap, they are laid out side by side as one
        // pair, centred on the midpoint of their centres and clamped to the track. For example,
        // widths of 56, a gap of 6 and centres at 100 and 120 give lefts of 72 and 92. Since
        // 72+56+6 = 134 exceeds 92, the pair of width 118 starts at (220−118)/2 = 51, so the
        // bubbles sit at 51 and 113.
        if (firstLeft + firstWidth + gap > secondLeft) {
            float pairWidth = firstWidth + gap + secondWidth;
            float pairLeft = Math.max(left, Math.min(right - pairWidth, (firstCenter + secondCenter - pairWidth) / 2f));
            firstLeft = pairLeft;
            secondLeft = pairLeft + firstWidth + gap;
        }
        float bubbleTop = 8 * density;
        // The bubble height passed here is the 28dp margin value. Handles are drawn after the
        // bubbles so they paint on top.
        drawBubble(canvas, firstLeft, bubbleTop, firstWidth, horizontal, firstX, firstLabel);
        drawBubble(canvas, secondLeft, bubbleTop, secondWidth, horizontal, secondX, secondLabel);
        drawHandle(canvas, startX, trackY, activeHandle == HANDLE_START);
        drawHandle(canvas, endX, trackY, activeHandle == HANDLE_END);
    }

    public void drawBubble(android.graphics.Canvas canvas, float left, float top, float width, float height, float pointerX, String label) {
        bubble.set(left, top, left + width, top + height);
        float radius = 10 * density;
        canvas.drawRoundRect(bubble, radius, radius, bubblePaint);
        float pointerHalf = 9 * density;
        // The pointer is clamped to stay 9dp inside the bubble's rounded corners, so it sits
        // off-centre when the handle is near an edge.
        float pointerCenter = Math.max(bubble.left + pointerHalf, Math.min(bubble.right - pointerHalf, pointerX));
        bubblePointer.reset();
        // The triangle starts 1dp above the bubble bottom so it overlaps the rounded rectangle
        // without a seam.
        bubblePointer.moveTo(pointerCenter - 4 * density, bubble.bottom - density);
        bubblePointer.lineTo(pointerCenter, bubble.bottom + 5 * density);
        bubblePointer.lineTo(pointerCenter + 4 * density, bubble.bottom - density);
        bubblePointer.close();
        canvas.drawPath(bubblePointer, bubblePaint);
        Paint.FontMetrics metrics = bubbleTextPaint.getFontMetrics();
        // Offsetting the centre by half of ascent plus descent centres the glyphs vertically in
        // the bubble.
        float y = bubble.centerY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(label, bubble.centerX(), y, bubbleTextPaint);
    }

    public void drawHandle(android.graphics.Canvas canvas, float x, float y, boolean active) {
        // The dragged handle is drawn 20% larger. The ring reaches 2dp beyond the radius and the
        // core stops 3dp inside it, so an active handle at density 1 has radius 12, ring 14 and
        // core 9.
        float radius = 10 * density * (active ? 1.2f : 1f);
        canvas.drawCircle(x, y, radius + 2 * density, handlePaint);
        canvas.drawCircle(x, y, radius - 3 * density, handleCorePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isEnabled()) {
                    return false;
                }
                downX = event.getX();
                moved = false;
                float horizontal = 28 * density;
                float left = horizontal;
                float right = Math.max(left + 1, getWidth() - horizontal);
                float startX = xForMinute(left, right, startMinute);
                float endX = xForMinute(left, right, endMinute);
                // A touch within 30dp of a handle grabs the nearer one, with ties going to start.
                // Otherwise the touch is turned into a minute, and the handle with the smaller
                // forwardMinutes to that minute is chosen.
                if (Math.abs(downX - startX) <= 30 * density || Math.abs(downX - endX) <= 30 * density) {
                    activeHandle = Math.abs(downX - startX) <= Math.abs(downX - endX)
                            ? HANDLE_START
                            : HANDLE_END;
                } else {
                    float fraction = Math.max(0, Math.min(1, (downX - left) / (right - left)));
                    int touchMinute = Math.round(fraction * 1440);
                    activeHandle = SleepProtectionSchedule.forwardMinutes(startMinute, touchMinute)
                            <= SleepProtectionSchedule.forwardMinutes(endMinute, touchMinute)
                            ? HANDLE_START
                            : HANDLE_END;
                }
                // Stops a scrolling parent from taking over the gesture while the handle is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen handle jumps to the touch point at once, so a tap on the track moves
                // it.
                updateFromTouch(downX);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activeHandle == HANDLE_NONE) {
                    return false;
                }
                // The |= keeps moved true once set, even if the finger later returns near downX.
                moved |= Math.abs(event.getX() - downX) >= 3 * density;
                updateFromTouch(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (activeHandle == HANDLE_NONE) {
                    return false;
                }
                // The final position is applied before activeHandle is cleared, because
                // updateFromTouch uses activeHandle to choose which end to move; with HANDLE_NONE
                // it would move the end.
                updateFromTouch(event.getX());
                activeHandle = HANDLE_NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                if (!moved) {
                    super.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the position set by the last move; no further update
                // is made.
                activeHandle = HANDLE_NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void updateAccessibilityDescription() {
        // The description reads both minutes back through a Window built from the current range.
        SleepProtectionSchedule.Window window = new SleepProtectionSchedule.Window(startMinute, endMinute);
        setContentDescription("睡眠保护 "
                + SleepProtectionSchedule.label(window.startMinute)
                + " 到 "
                + SleepProtectionSchedule.label(window.endMinute));
    }

    public void updateFromTouch(float x) {
        float horizontal = 28 * density;
        float left = horizontal;
        float right = Math.max(left + 1, getWidth() - horizontal);
        // For example, a fraction of 0.52 gives round(748.8) = 749 minutes, then 749/60 = 12.48
        // hours rounds to 12, giving minute 720.
        float fraction = Math.max(0, Math.min(1, (x - left) / (right - left)));
        // Snap to whole hours and keep the handles at least four hours apart.
        int minute = Math.round(Math.round(fraction * 1440) / 60f) * 60;
        // The right end snaps to 1440 and is folded to 0, so both ends stay in 0..1439.
        if (minute >= 1440) {
            minute = 0;
        }
        boolean changed;
        if (activeHandle == HANDLE_START) {
            // If forwardMinutes from the new start to the end is under 240, the start is pinned to
            // four hours before the end. With end 360 and a drag to 240 the start becomes 120;
            // with end 120, floorMod wraps the start to 1320.
            int adjusted = SleepProtectionSchedule.forwardMinutes(minute, endMinute) < 240
                    ? Math.floorMod(endMinute - 240, 1440)
                    : minute;
            changed = startMinute != adjusted;
            startMinute = adjusted;
        } else {
            // The end is pinned to four hours after the start when it is too close. For example,
            // start 1380 gives floorMod(1620, 1440) = 180.
            int adjusted = SleepProtectionSchedule.forwardMinutes(startMinute, minute) < 240
                    ? Math.floorMod(startMinute + 240, 1440)
                    : minute;
            changed = endMinute != adjusted;
            endMinute = adjusted;
        }
        // The description and listener are touched only on a real change, so dragging within the
        // same hour does not fire repeated callbacks.
        if (changed) {
            updateAccessibilityDescription();
            if (listener != null) {
                listener.onRangeChanged(startMinute, endMinute);
            }
        }
    }

    public void setRange(int startMinute, int endMinute) {
        // floorMod wraps any input into 0..1439, so −60 becomes 1380 and 1500 becomes 60. A pair
        // that isValid rejects is dropped silently and the old range is kept.
        int safeStart = Math.floorMod(startMinute, 1440);
        int safeEnd = Math.floorMod(endMinute, 1440);
        if (!SleepProtectionSchedule.isValid(safeStart, safeEnd)) {
            return;
        }
        this.startMinute = safeStart;
        this.endMinute = safeEnd;
        updateAccessibilityDescription();
        invalidate();
    }

    public static float xForMinute(float left, float right, int minute) {
        // Maps minutes linearly across the track: with left 28 and right 308, minute 360 lands at
        // 28 + 280 × 360/1440 = 98. floorMod makes 1440 map back to left.
        return left + (right - left) * Math.floorMod(minute, 1440) / 1440f;
    }
}
