/*
 * Touches pass through dispatchTouchEvent, which turns drags at an edge into overscroll through
 * setOverscroll; setOverscroll moves the child with setTranslationY and never changes the scroll
 * position. A fast swipe into an edge skips the drag stretch and plays an impact on release
 * instead. Flings that start away from an edge store their velocity until onScrollChanged sees the
 * edge. impactOverscroll animates to a target and then hands off to settleOverscroll, which
 * animates back to zero, and cancelSettle stops either one. Most changes set contentDirty, and
 * dispatchDraw uses it to decide when to call sampleContent.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.widget.NestedScrollView;

// NestedScrollView with a translation-based overscroll on its child, an impact bounce when a fling
// hits an edge, and a content-moved callback sampled at most once per drawn frame.
public final class CouiNestedScrollView extends NestedScrollView {
  /**
   * Finger position and time at ACTION_DOWN, used to work out the average speed since the gesture
   * began.
   */
  public float gestureDownY;
  public long gestureDownTime;

  /**
   * Sign gives the fling direction: positive flings toward the bottom, negative toward the top;
   * zero means no impact is pending.
   */
  public float pendingFlingVelocity;
  /**
   * Set by a sudden edge contact; drag overscroll then stays off until the gesture ends or the
   * edge direction changes.
   */
  public boolean suppressOverscroll;
  /**
   * Edge hit by the sudden contact: 1 is top, -1 is bottom, 0 is none.
   */
  public int fastEdgeDirection;
  public ValueAnimator impactAnimator;
  public ValueAnimator settleAnimator;
  public boolean animationSampling;
  public Runnable onContentMoved;
  /**
   * Speed of the sudden contact in dp per second.
   */
  public float fastEdgeSpeed;
  /**
   * Current child translation in px; positive is a top pull and negative is a bottom pull.
   */
  public float overscroll;
  /**
   * Allows one haptic per gesture; onOverScrolled checks it too, and ACTION_DOWN clears it.
   */
  public boolean edgeFeedbackSent;
  /**
   * Starts true so the first draw samples content.
   */
  public boolean contentDirty = true;
  public boolean contentSamplesRunning;
  /**
   * Starts at Long.MIN_VALUE so the first drawing time never matches it.
   */
  public long lastSampleFrame = Long.MIN_VALUE;
  public int minContentOverflow;
  public final float density;
  public final float maxOverscroll;

  public CouiNestedScrollView(Context context) {
    super(context);
    setOverScrollMode(OVER_SCROLL_NEVER);
    density = getResources().getDisplayMetrics().density;
    // At density 3 this is 288 px.
    maxOverscroll = 96f * density;
  }

  /**
   * Negative input becomes 0, and the child's minimum height becomes the view height plus the
   * overflow, so the content always extends past the viewport by that amount; for example, height
   * 1000 and overflow 50 give 1050.
   */
  public void setMinimumContentOverflow(int overflowPx) {
    minContentOverflow = Math.max(0, overflowPx);
    View child = getChildAt(0);
    if (child != null) {
      int minimumHeight = getHeight() + minContentOverflow;
      if (child.getMinimumHeight() != minimumHeight) child.setMinimumHeight(minimumHeight);
    }
    contentDirty = true;
  }

  /**
   * While active, every draw samples content, not only draws after a change.
   */
  public void setAnimationSampling(boolean active) {
    animationSampling = active;
    if (active) contentDirty = true;
  }

  public void setOnContentMovedListener(Runnable listener) {
    onContentMoved = listener;
  }

  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Begin a new gesture.
        edgeFeedbackSent = false;
        // Resetting lastTouchY here makes the first move delta count from the down point.
        lastTouchY = gestureDownY = event.getY();
        gestureDownTime = event.getEventTime();
        suppressOverscroll = false;
        fastEdgeSpeed = 0f;
        fastEdgeDirection = 0;
        pendingFlingVelocity = 0f;
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        // Stops any running impact or settle so the finger takes over from the current overscroll.
        cancelSettle();
        break;
      case MotionEvent.ACTION_MOVE:
        // Map the finger delta directly at the edge.
        if (velocityTracker != null) velocityTracker.addMovement(event);
        float eventY = event.getY();
        float dy = eventY - lastTouchY;
        lastTouchY = eventY;
        long moveTime = event.getEventTime();
        // break still reaches the super call at the end, so the event is not dropped.
        if (dy == 0f) break;

        // Positive overscroll means top pull; negative overscroll means bottom pull.
        int edgeDirection = dy > 0f && !canScrollVertically(-1) ? 1 : dy < 0f && !canScrollVertically(1) ? -1 : 0;
        if (edgeDirection == 0) {
          suppressOverscroll = false;
          fastEdgeSpeed = 0f;
          fastEdgeDirection = 0;
          // Retract smoothly if the finger turns back before the stretch settles.
          if (overscroll != 0f && dy * overscroll < 0f) {
            float nextOverscroll = overscroll + dy * 0.55f;
            setOverscroll(overscroll * nextOverscroll > 0f ? nextOverscroll : 0f);
          }
          break;
        }

        if (!edgeFeedbackSent) {
          edgeFeedbackSent = true;
          // Try haptic type 307 first, falling back to a clock tick.
          if (!performHapticFeedback(307)) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
          }
        }

        // The finger is back at an edge, so any bounce animation stops and the drag takes over.
        if (impactAnimator != null || settleAnimator != null) cancelSettle();
        // The fast contact's edge no longer matches, so that state is cleared and any stretch
        // eases back.
        if (fastEdgeDirection != 0 && fastEdgeDirection != edgeDirection) {
          suppressOverscroll = false;
          fastEdgeSpeed = 0f;
          fastEdgeDirection = 0;
          settleOverscroll();
        }
        if (!suppressOverscroll) {
          float velocity = 0f;
          if (velocityTracker != null) {
            // Units of 1000 give px per second.
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getYVelocity();
          }
          long duration = moveTime - gestureDownTime;
          if (duration >= 16L) {
            // Average px per second since down; for example, 300 px over 200 ms is 1500. The
            // larger of the two speeds is used.
            float averageVelocity = (lastTouchY - gestureDownY) / duration * 1000f;
            if (Math.abs(averageVelocity) > Math.abs(velocity)) velocity = averageVelocity;
          }
          // The contact counts as sudden within 450 ms of down, at 800 dp/s or more, moving into
          // the edge; at density 3, 2400 px/s is just enough.
          boolean suddenContact = moveTime - gestureDownTime <= 450L
              && Math.abs(velocity) / density >= 800f
              && edgeDirection * velocity > 0f;
          if (suddenContact) {
            // A fast swipe into the edge: skip the drag overscroll and play an impact on release.
            suppressOverscroll = true;
            fastEdgeSpeed = Math.abs(velocity) / density;
            fastEdgeDirection = edgeDirection;
            break;
          }
        }
        if (suppressOverscroll) break;
        // Resistance falls linearly from 1 to 0.08 as the stretch nears the maximum; at half of
        // 288 px, dy 20 adds 20 × 0.55 × 0.5 = 5.5, and the result is clamped to ±maxOverscroll.
        float ratio = Math.min(1f, Math.abs(overscroll) / maxOverscroll);
        float resistance = Math.max(0.08f, 1f - ratio);
        setOverscroll(Math.max(-maxOverscroll, Math.min(maxOverscroll, overscroll + dy * 0.55f * resistance)));
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (velocityTracker != null) {
          velocityTracker.addMovement(event);
          velocityTracker.recycle();
          velocityTracker = null;
        }
        if (suppressOverscroll && fastEdgeSpeed > 0f) {
          // impactForVelocity divides by density, so the dp speed is converted back to px here.
          float dp = fastEdgeSpeed * density;
          if (!impactOverscroll(fastEdgeDirection * impactForVelocity(dp))) settleOverscroll();
        } else {
          settleOverscroll();
        }
        suppressOverscroll = false;
        fastEdgeSpeed = 0f;
        fastEdgeDirection = 0;
        break;
    }
    // Every event still reaches NestedScrollView, so normal scrolling and flinging run alongside
    // the overscroll.
    return super.dispatchTouchEvent(event);
  }

  /**
   * Does nothing without a listener, while the listener is already running, or twice for the same
   * drawing time; the finally block clears the running flag even if the listener throws.
   */
  public final void sampleContent() {
    // Guard against re-entry and run at most once per drawing frame.
    if (contentSamplesRunning || onContentMoved == null) return;
    long frame = getDrawingTime();
    if (frame == lastSampleFrame) return;
    lastSampleFrame = frame;
    // Cleared before the listener runs, so changes the listener causes mark the view dirty for the
    // next frame.
    contentDirty = false;
    contentSamplesRunning = true;
    try {
      onContentMoved.run();
    } finally {
      contentSamplesRunning = false;
    }
  }

  @Override
  public final void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (contentDirty || animationSampling) sampleContent();
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    View child = getChildAt(0);
    if (child != null) {
      int minimumHeight = getHeight() + minContentOverflow;
      if (child.getMinimumHeight() != minimumHeight) child.setMinimumHeight(minimumHeight);
    }
    contentDirty = true;
  }

  @Override
  public final void onScrollChanged(int left, int top, int oldl, int oldt) {
    super.onScrollChanged(left, top, oldl, oldt);
    contentDirty = true;
    // A fling stored in fling() fires one impact when scrolling reaches the matching edge, and the
    // stored velocity is then cleared.
    if (pendingFlingVelocity > 0f && !canScrollVertically(1)) {
      float velocity = pendingFlingVelocity;
      pendingFlingVelocity = 0f;
      impactOverscroll(-impactForVelocity(velocity));
    } else if (pendingFlingVelocity < 0f && !canScrollVertically(-1)) {
      float velocity = pendingFlingVelocity;
      pendingFlingVelocity = 0f;
      impactOverscroll(impactForVelocity(velocity));
    }
  }

  @Override
  public final void fling(int velocityY) {
    contentDirty = true;
    // An impact plays at once only when no impact is running and there is no stretch; otherwise
    // the velocity is dropped.
    if (impactAnimator == null && overscroll == 0f) {
      if (velocityY > 0 && !canScrollVertically(1)) {
        pendingFlingVelocity = 0f;
        impactOverscroll(-impactForVelocity(velocityY));
      } else if (velocityY < 0 && !canScrollVertically(-1)) {
        pendingFlingVelocity = 0f;
        impactOverscroll(impactForVelocity(velocityY));
      } else {
        pendingFlingVelocity = velocityY;
      }
    } else {
      pendingFlingVelocity = 0f;
    }
    super.fling(velocityY);
  }

  /**
   * Takes px/s and returns an always-positive amplitude from 14 to 72 dp on a square-root curve
   * capped at 6000 dp/s; for example, 1500 dp/s gives sqrt(0.25) = 0.5, so 43 dp. Callers add the
   * sign.
   */
  public final float impactForVelocity(float velocity) {
    float progress = (float) Math.sqrt(Math.min(1f, Math.abs(velocity) / density / 6000f));
    return (14f + 58f * progress) * density;
  }

  /**
   * Returns false only for a zero target; otherwise it animates from the current overscroll to the
   * target over 80 ms, then settles unless canceled.
   */
  public final boolean impactOverscroll(float target) {
    if (target == 0f) return false;
    cancelSettle();
    impactAnimator = ValueAnimator.ofFloat(overscroll, target);
    impactAnimator.setDuration(80L);
    impactAnimator.setInterpolator(new DecelerateInterpolator(1.4f));
    impactAnimator.addUpdateListener(animation ->
        setOverscroll((Float) animation.getAnimatedValue()));
    impactAnimator.addListener(new AnimatorListenerAdapter() {
      // ValueAnimator calls onAnimationEnd after a cancel too, so this flag stops a canceled
      // impact from starting a settle.
      boolean canceled;

      @Override public void onAnimationCancel(Animator animation) {
        canceled = true;
      }

      @Override public void onAnimationEnd(Animator animation) {
        impactAnimator = null;
        if (!canceled) settleOverscroll();
      }
    });
    impactAnimator.start();
    return true;
  }

  @Override
  public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    // clampedY is reported when NestedScrollView's own scrolling hits an edge, and it shares the
    // one-per-gesture haptic flag.
    if (clampedY && !edgeFeedbackSent) {
      edgeFeedbackSent = true;
      if (!performHapticFeedback(307)) {
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
      }
    }
  }

  /**
   * Canceling leaves overscroll wherever the animation stopped.
   */
  public final void cancelSettle() {
    if (impactAnimator != null) {
      impactAnimator.cancel();
      impactAnimator = null;
    }
    if (settleAnimator == null) return;
    settleAnimator.cancel();
    settleAnimator = null;
  }

  /**
   * Animates back to 0 over 260 ms; a natural end sets exactly 0 and samples once more.
   */
  public final void settleOverscroll() {
    if (overscroll == 0f) return;
    cancelSettle();
    settleAnimator = ValueAnimator.ofFloat(overscroll, 0f);
    settleAnimator.setDuration(260L);
    settleAnimator.setInterpolator(new DecelerateInterpolator(1.7f));
    settleAnimator.addUpdateListener(animation -> setOverscroll((Float) animation.getAnimatedValue()));
    settleAnimator.addListener(new AnimatorListenerAdapter() {
      boolean canceled;

      @Override public void onAnimationCancel(Animator animation) {
        canceled = true;
      }

      @Override public void onAnimationEnd(Animator animation) {
        settleAnimator = null;
        if (!canceled) {
          setOverscroll(0f);
          sampleContent();
        }
      }
    });
    settleAnimator.start();
  }

  private void setOverscroll(float value) {
    overscroll = value;
    contentDirty = true;
    View child = getChildAt(0);
    if (child != null) child.setTranslationY(value);
  }

  @Override
  public final void onDetachedFromWindow() {
    cancelSettle();
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
    setOverscroll(0f);
    super.onDetachedFromWindow();
  }

  /**
   * Obtained on ACTION_DOWN and recycled on up, cancel or detach.
   */
  public VelocityTracker velocityTracker;
  public float lastTouchY;
}
