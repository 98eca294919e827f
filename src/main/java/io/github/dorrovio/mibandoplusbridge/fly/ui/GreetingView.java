/*
 * Shows greetings in turn, each typed out with a blinking caret, then held and faded out. While
 * the view is attached, tick runs every 32 ms, moves to the next greeting once its cycle is over,
 * and redraws. onDraw works out the whole frame from the time elapsed since startedAt.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

public final class GreetingView extends View {

  public static final CharSequence[] GREETINGS = {
      "你好", "Hello", "Bonjour", "Hola", "안녕하세요", "こんにちは"
  };

  public Handler handler;
  public Paint textPaint;
  public Paint caretPaint;
  public float density;
  public int index;
  public long startedAt;
  public boolean running;

  public GreetingView(Context context) {
    super(context);
    handler = new Handler(Looper.getMainLooper());
    density = context.getResources().getDisplayMetrics().density;
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    caretPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Prevents a second tick loop if attach happens again while running.
    if (running) return;
    running = true;
    startedAt = SystemClock.uptimeMillis();
    handler.postDelayed(tick, 32L);
  }

  @Override
  public final void onDetachedFromWindow() {
    running = false;
    handler.removeCallbacks(tick);
    super.onDetachedFromWindow();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    CharSequence full = GREETINGS[index];
    long elapsed = SystemClock.uptimeMillis() - startedAt;
    // Typing takes 140 ms per character, limited to 650–1900 ms; "Hello" takes 700 ms.
    long typeMs = Math.min(1900L, Math.max(650L, full.length() * 140L));
    int visible = elapsed >= typeMs
        ? full.length()
        : Math.max(0, (int) Math.ceil(full.length() * (elapsed / (float) typeMs)));
    // The fade starts 2500 ms after typing ends and lasts 650 ms, which together match tick's
    // cycle of typeMs + 3150.
    float pauseProgress = Math.max(0f, Math.min(1f,
        (elapsed - typeMs - 2500L) / 650f));
    float fade = 1f - pauseProgress;
    CharSequence text = full.subSequence(0, visible);
    // x is based on the full text width, so the text stays in place while it types.
    float textWidth = textPaint.measureText(full.toString());
    float x = (getWidth() - textWidth) / 2f;
    float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
    int alpha = (int) (Math.max(0f, fade) * 255f);
    textPaint.setAlpha(alpha);
    canvas.drawText(text, 0, visible, x, y, textPaint);
    // The caret switches every 520 ms and hides once the text has faded below 5%.
    if ((elapsed / 520L) % 2L == 0L && fade > 0.05f) {
      caretPaint.setAlpha(alpha);
      float caretX = x + textPaint.measureText(text.toString()) + 3f * density;
      canvas.drawLine(caretX, y + textPaint.ascent() * 0.94f,
          caretX, y + textPaint.descent() * 0.94f, caretPaint);
    }
  }

  public final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!running) return;
      long elapsed = SystemClock.uptimeMillis() - startedAt;
      long cycle = Math.min(1900L, Math.max(650L, GREETINGS[index].length() * 140L))
          + 3150L;
      if (elapsed >= cycle) {
        index = (index + 1) % GREETINGS.length;
        startedAt = SystemClock.uptimeMillis();
      }
      invalidate();
      handler.postDelayed(this, 32L);
    }
  };
}
