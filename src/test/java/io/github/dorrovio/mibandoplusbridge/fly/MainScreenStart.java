package io.github.dorrovio.mibandoplusbridge.fly;

import static org.robolectric.Shadows.shadowOf;

import com.ralbevio.coui.host.CouiTabBarView;

import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

/**
 * The start's part for the main screen: the host runs the service the screen's reconcile starts (with the
 * stand-in band on the socket), then the start checks each tab of the bar and writes a PNG of each, then taps the
 * rows that open the other screens and writes theirs, the service still linked.
 */
public final class MainScreenStart {
    private MainScreenStart() {
    }

    /** Waits for the root probe and the reconcile's start of the service, links it, then shows each tab. */
    public static void show(MainActivity activity, File dir, int shown) throws Exception {
        ServiceHarness.await(() -> !activity.getProbingRoot(), 15_000);
        try (ServiceHarness link = new ServiceHarness().registerBand()) {
            ServiceHarness.await(() -> shadowOf(link.app).peekNextStartedService() != null, 15_000);
            link.awaitSession();
            ServiceHarness.idle();
            CouiTabBarView bar = activity.screen.tabBar;
            for (CouiTabBarView.Tab tab : bar.getTabs()) {
                bar.check(tab.getItemId());
                ServiceHarness.idle();
                File png = new File(dir, shown + "-MainActivity-" + activity.getResources().getResourceEntryName(tab.getItemId()) + ".png");
                shot(activity, png);
                System.out.println("screen: " + png + " (" + tab.getTitle() + ")");
            }
            // the rows a user taps: device log, Lab (then its diagnostic), weather, band details, onboarding replay
            MainActivityAction log = new MainActivityAction((byte) 4), lab = new MainActivityAction((byte) 5);
            MainActivityUiAction weather = new MainActivityUiAction((byte) 2),
                    details = new MainActivityUiAction((byte) 1), replay = new MainActivityUiAction((byte) 17);
            log.activity = lab.activity = weather.activity = details.activity = replay.activity = activity;
            for (Runnable row : new Runnable[] {log, lab, weather, details, replay}) {
                row.run();
                Activity next = open(shadowOf(activity).getNextStartedActivity(), dir, shown);
                if (next instanceof LabActivity) {
                    LabWeatherDiagnosticTest.find(next.getWindow().getDecorView(), "协议诊断").performClick();
                    open(shadowOf(next).getNextStartedActivity(), dir, shown);
                }
            }
        }
    }

    /** Builds the activity the intent starts, lets the main looper run and writes its PNG. */
    private static Activity open(Intent intent, File dir, int shown) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        ServiceHarness.idle();
        File png = new File(dir, shown + "-" + type.getSimpleName() + ".png");
        AppStart.writePng(screen.getWindow().getDecorView(), png);
        System.out.println("screen: " + png);
        return screen;
    }

    /**
     * Writes a PNG of the screen's layers drawn on a software canvas, each on its own so that one a software canvas
     * cannot draw is left out: the bars' blurred backdrop is a render node (skipped), the tab bar's floating shadow
     * a mesh (Robolectric builds none), the rest draws as it is.
     */
    static void shot(MainActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap) {
            @Override
            public void drawRenderNode(RenderNode node) {
            }
        };
        canvas.drawColor(0xFFF2F3F5);
        ViewGroup root = (ViewGroup) activity.screen.scroll.getParent();
        int[] at = new int[2];
        for (int i = 0; i < root.getChildCount(); i++) {
            View layer = root.getChildAt(i);
            if (layer.getVisibility() != View.VISIBLE) continue;
            layer.getLocationInWindow(at);
            int saved = canvas.save();
            canvas.translate(at[0], at[1]);
            try {
                layer.draw(canvas);
            } catch (RuntimeException undrawable) {
                System.out.println("not drawn: " + layer.getClass().getSimpleName() + " (" + undrawable.getMessage() + ")");
            }
            canvas.restoreToCount(saved);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
