/*
 * Short-lived activity behind the tile tap. It starts the live service when
 * BandLiveService.mayWake allows, otherwise opens MainActivity, and finishes in every case.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.github.dorrovio.mibandoplusbridge.fly.MainActivity;

public final class BandTileActivity extends Activity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            if (BandLiveService.mayWake(this)) {
                try {
                    // A failed start is swallowed so the finally block still finishes the
                    // activity.
                    BandLiveService.start(this);
                } catch (RuntimeException e) {
                }
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        } finally {
            finish();
        }
    }
}
