/*
 * Drives the Lab screen's diagnostic and the weather screen under Robolectric against the
 * harness's band and a weather content provider, and checks what each screen prints. A shared
 * ServiceHarness supplies the app, the band and the waiting helpers, and close() releases it after
 * every test. Each test registers the band first where it needs one. The find helper reaches
 * buttons and rows by their visible label, so the tests tap what a user would tap.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.heytap.health.weather.WeatherSourceProvider;

import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.ServiceHarness;
import io.github.dorrovio.mibandoplusbridge.fly.service.WeatherSync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The lab's protocol diagnostic and the weather page, with the stand-in band and weather source. */
@RunWith(RobolectricTestRunner.class)
public class LabWeatherDiagnosticTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own harness.
     */
    private final ServiceHarness harness = new ServiceHarness();

    /**
     * JUnit runs this after each test, pass or fail, so one test's band link and service do not
     * reach the next test.
     */
    @After
    public void close() {
        harness.close();
    }

    /** The first view under root with that text. */
    static View find(View root, String text) {
        // The search visits a view before its children, and the match must equal the whole text. A
        // label that only contains the text is not found.
        if (root instanceof TextView label && text.equals(label.getText().toString())) return root;
        if (root instanceof ViewGroup group) {
            // Children are searched in index order and the first hit is returned. A caller that
            // clicks the result gets a NullPointerException when no view has the label.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theLabsDiagnosticLinksFramesAndAuthenticatesOnce() throws Exception {
        harness.registerBand();
        LabActivity lab = Robolectric.buildActivity(LabActivity.class,
                new Intent(harness.app, LabActivity.class)).setup().get();
        // Under Robolectric the tap only records the started intent, so the diagnostic page is
        // built by hand from that intent.
        find(lab.getWindow().getDecorView(), "协议诊断").performClick();
        Intent opened = shadowOf(lab).getNextStartedActivity();
        DiagnosticActivity page = Robolectric.buildActivity(DiagnosticActivity.class, opened).setup().get();
        View run = find(page.getWindow().getDecorView(), "开始诊断");
        // The page is tapped twice in a row. The final check that the band saw one link shows that
        // the second tap, made while the diagnostic runs, starts no second link.
        run.performClick();
        run.performClick();
        // This waits up to 15 s for the page's running flag to clear before the output is read.
        ServiceHarness.await(() -> !page.running, 15_000);
        String output = page.output.getText().toString();
        assertTrue(output, output.contains("link connect " + ServiceHarness.MAC));
        assertTrue(output, output.contains("link framing V2"));
        assertTrue(output, output.contains("link auth ok"));
        // endsWith pins the closing line as the last one, so nothing may be printed after the link
        // closes.
        assertTrue(output, output.endsWith("link closed DIAGNOSTIC_DONE\n"));
        // The same lines also go to the log under the tag "OplusBandBridge" with a "DIAG_" prefix.
        assertTrue(ShadowLog.getLogsForTag("OplusBandBridge").stream().anyMatch(line -> line.msg.equals("DIAG_link auth ok")));
        assertEquals(1, harness.band.links);
    }

    /**
     * Each call builds a new activity through its whole start-up, so the page loads its weather
     * again.
     */
    private WeatherActivity weatherPage() {
        return Robolectric.buildActivity(WeatherActivity.class,
                new Intent(harness.app, WeatherActivity.class)).setup().get();
    }

    @Test
    public void theWeatherPageShowsTheServicesWeatherAndReloadsOnABandChange() throws Exception {
        harness.registerBand();
        BandLiveService.start(harness.app);
        harness.awaitSession();
        WeatherActivity page = weatherPage();
        // The weather text is filled in after the page opens, so the test waits for "现在：" rather
        // than reading the text at once.
        ServiceHarness.await(() -> page.weather.getText().toString().contains("现在："), 10_000);
        // The text is cleared so that the second wait can only pass on a reload, not on the first
        // load still showing.
        page.weather.setText("");
        // This band-change signal is what the page must react to by loading the weather again.
        DeviceCardProvider.changed(harness.app);
        ServiceHarness.await(() -> page.weather.getText().toString().contains("现在："), 10_000);
    }

    @Test
    public void aStaleSourceOrNoServiceIsShown() throws Exception {
        // No band is registered and no service runs, so the page must show its no-service message.
        WeatherActivity idle = weatherPage();
        ServiceHarness.await(() -> idle.weather.getText().toString().equals("手环连接服务未运行，暂无天气。"), 10_000);

        harness.registerBand();
        WeatherSourceProvider source = Robolectric.setupContentProvider(WeatherSourceProvider.class,
                WeatherSync.SOURCE.getAuthority());
        // The observation is stamped 4 × 3,600,000 ms = 14,400,000 ms in the past, and the page
        // must then show the service's WEATHER_STALE reason.
        source.addPlace("101010100", "北京", "北京", "Asia/Shanghai")
                .observe(System.currentTimeMillis() - 4 * 3_600_000L, 1, 12, null, null, null, null, null, null);
        BandLiveService.start(harness.app);
        harness.awaitSession();
        WeatherActivity page = weatherPage();
        ServiceHarness.await(() -> page.weather.getText().toString().equals("暂无天气：WEATHER_STALE"), 10_000);
    }
}
