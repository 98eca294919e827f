/*
 * Draws a SleepWindowSlider laid out 1080 pixels wide with native graphics, drags its start
 * handle, and checks that only the start moves and that it lands on a whole hour.
 */
package io.github.dorrovio.mibandoplusbridge.fly.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SleepWindowSliderTest {
    @Test
    public void sliderBuiltInCodeDrawsAndADragMovesOnlyTheStartInWholeHours() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SleepWindowSlider slider = new SleepWindowSlider(activity, null);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(slider);
        // The range is given in minutes of the day: 1320 to 420, so the start is later than the
        // end.
        slider.setRange(22 * 60, 7 * 60);
        // The width is exact and the height is unspecified, so the slider measures its own height,
        // which the bitmap then takes.
        parent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing before and after the drag runs the draw code on both states; a throw there fails
        // the test.
        slider.draw(new Canvas(bitmap));

        // The test puts the track 28 dp in from each side and the touch row 76 dp down; xForMinute
        // maps a minute onto that span.
        float left = 28 * slider.density;
        float right = slider.getWidth() - left;
        float y = 76 * slider.density;
        long time = SystemClock.uptimeMillis();
        // The down lands at 22:00 and the move ends at 20:20, which is 1220 minutes; the asserts
        // expect the whole hour 1200, with the end still at 420.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
                SleepWindowSlider.xForMinute(left, right, 22 * 60), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE,
                SleepWindowSlider.xForMinute(left, right, 20 * 60 + 20), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP,
                SleepWindowSlider.xForMinute(left, right, 20 * 60 + 20), y, 0));
        slider.draw(new Canvas(bitmap));
        assertEquals(20 * 60, slider.startMinute);
        assertEquals(7 * 60, slider.endMinute);
    }
}
