package io.github.dorrovio.mibandoplusbridge.fly;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;
import io.github.dorrovio.mibandoplusbridge.fly.service.WeatherSync;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen$MiuixCard;
import io.github.dorrovio.mibandoplusbridge.fly.voice.WeatherConversationContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The weather the band gets: the running service's snapshot, reloaded on each change of the band's state. */
public final class WeatherActivity extends AppCompatActivity {
    public TextView weather;
    public final Handler main = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final CardChangeObserver observer = new CardChangeObserver(this, main, (byte) 0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeScreen screen = BridgeScreen.attach(this, "天气");
        BridgeScreen$MiuixCard card = screen.section("手环天气");
        screen.caption(card, "手环连接服务从健康的天气读取当前天气和预报，每 30 分钟推送到手环。");
        weather = screen.bodyText(card, "正在读取天气…");
        getContentResolver().registerContentObserver(DeviceCardProvider.URI, false, observer);
        reload();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        worker.shutdown();
        super.onDestroy();
    }

    /** Reads the weather on the worker and shows it, or why there is none. */
    public void reload() {
        if (worker.isShutdown()) return;
        worker.execute(() -> {
            BandLiveService service = BandLiveService.instance;
            String text;
            if (service == null) {
                text = "手环连接服务未运行，暂无天气。";
            } else {
                try {
                    text = WeatherConversationContext.format(WeatherSync.freshSample(service.weatherSync.snapshot()));
                } catch (RuntimeException failed) {
                    text = "暂无天气：" + WeatherSync.code(failed);
                }
            }
            String shown = text;
            main.post(() -> weather.setText(shown));
        });
    }
}
