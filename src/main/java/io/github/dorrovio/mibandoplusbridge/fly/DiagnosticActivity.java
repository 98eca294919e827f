package io.github.dorrovio.mibandoplusbridge.fly;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen$MiuixCard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The protocol diagnostic: one run links to the band, picks the framing, authenticates and closes,
 * each line of the link appended to {@link #output}. Views and {@link #running} are main-thread only.
 */
public final class DiagnosticActivity extends AppCompatActivity {
    public TextView output;
    public boolean running;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeScreen screen = BridgeScreen.attach(this, "协议诊断");
        BridgeScreen$MiuixCard card = screen.section("连接");
        screen.caption(card, "连接已导入的手环，检查帧格式和认证后断开。请先停止手环连接服务。");
        screen.action(card, "开始诊断", this::run, 1);
        output = screen.bodyText(screen.section("输出"), "");
    }

    @Override
    protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** Starts one run on the worker; a tap while one runs does nothing. */
    public void run() {
        if (running || worker.isShutdown()) return;
        running = true;
        output.setText("");
        DiagnosticRunTask task = new DiagnosticRunTask((byte) 0);
        task.activity = this;
        worker.execute(task);
    }
}
