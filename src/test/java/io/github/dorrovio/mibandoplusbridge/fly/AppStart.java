package io.github.dorrovio.mibandoplusbridge.fly;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import io.github.dorrovio.mibandoplusbridge.fly.notify.ListenerHarness;
import io.github.dorrovio.mibandoplusbridge.fly.service.HistoryStart;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by the README's start command: Robolectric creates the manifest's Application, then this
 * starts the launcher activity the manifest declares and each activity it goes on to, lets the main looper run,
 * writes a PNG of each screen to target/screens/ and prints the app's log. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // the voice settings' key store and the OpenAI-compatible API the voice store points at
        io.github.dorrovio.mibandoplusbridge.fly.voice.VoiceHarness.pointAtApi(app);
        // what the host holds for the onboarding: Mi Fitness's database (read through su), the LSPosed manager
        io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingHarness.seedMiFitness(ServiceHarness.KEY, "", ServiceHarness.MAC);
        io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingHarness.lsposed(app, true);
        // what the app keeps from an earlier start: its onboarding finished
        io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingHarness.finished(app);
        // The host's part for the band link: with the band's pairing held, the boot broadcast and the tile start the
        // service, which links to the stand-in band; the system binds the notification listener.
        try (ServiceHarness link = new ServiceHarness().registerBand(); ListenerHarness listener = new ListenerHarness()) {
            HistoryStart.serve(link);
            link.boot(Intent.ACTION_BOOT_COMPLETED);
            link.bindTile().render();
            ServiceHarness.await(() -> shadowOf(app).peekNextStartedService() != null, 5_000);
            HistoryStart.sync(link, link.awaitSession());
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        if (launchers.isEmpty()) {
            System.out.println("the manifest declares no launcher activity");
            return;
        }
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int shown = 0; intent != null && shown < 8; shown++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            File png = new File(dir, shown + "-" + type.getSimpleName() + ".png");
            // the main screen's coui bars draw render nodes, which only a hardware canvas takes
            if (activity instanceof MainActivity main) MainScreenStart.show(main, dir, shown);
            else writePng(activity.getWindow().getDecorView(), png);
            System.out.println("screen: " + png);
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                System.out.println("started outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        Log.i("AppStart", "done");
    }

    static void writePng(View view, File file) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 2340;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // a software canvas skips the coui bars' blurred backdrop (a render node) and draws a runtime shader's
        // shape in its paint's plain colour
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawRenderNode(RenderNode node) {
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                super.drawRect(left, top, right, bottom, plain(paint));
            }
        });
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Paint plain(Paint paint) {
        if (!(paint.getShader() instanceof RuntimeShader)) return paint;
        Paint plain = new Paint(paint);
        plain.setShader(null);
        return plain;
    }
}
