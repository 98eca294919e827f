/*
 * Builds a lab screen with one tools card, whose single action opens the protocol diagnostic
 * screen; nothing is kept between calls.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen;
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen$MiuixCard;

/** The lab: tools for looking into the band link. */
public final class LabActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeScreen screen = BridgeScreen.attach(this, "实验室");
        BridgeScreen$MiuixCard tools = screen.section("工具");
        screen.caption(tools, "用于排查手环连接的问题。");
        // The lambda builds an explicit Intent from this activity, so each tap opens a new
        // DiagnosticActivity above the lab.
        screen.action(tools, "协议诊断", () -> startActivity(new Intent(this, DiagnosticActivity.class)), 2);
    }
}
