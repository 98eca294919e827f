/*
 * Quick Settings tile for the band. While the tile is listening, it may start the service process,
 * watches the device card provider for changes and redraws the tile. render combines stored band
 * state with the live BandLiveService instance to pick one of three tile states and a subtitle. It
 * also builds a 216-pixel square icon from the host app's device artwork, or from a bundled
 * drawable, and caches it. A tap collapses the shade and hands off to BandTileActivity.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import io.github.dorrovio.mibandoplusbridge.fly.R;
import io.github.dorrovio.mibandoplusbridge.fly.CardChangeObserver;
import io.github.dorrovio.mibandoplusbridge.fly.data.BandCatalog;
import io.github.dorrovio.mibandoplusbridge.fly.data.BandStateRepository;
import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefs;
import io.github.dorrovio.mibandoplusbridge.fly.integration.DeviceCardProvider;

public final class BandTileService extends TileService {
    /**
     * Cached tile icon. glyphWatch records which form it was built for, so render rebuilds the
     * icon only when the model's form changes.
     */
    public Bitmap glyph;
    public boolean glyphWatch;
    public CardChangeObserver observer;

    @Override
    public final void onClick() {
        Intent intent = new Intent(this, BandTileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityAndCollapse(PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        if (BandLiveService.mayWake(this)) {
            BandLiveService.ensureProcess(this);
        }
        // The null check keeps repeated onStartListening calls from registering a second observer.
        if (this.observer == null) {
            CardChangeObserver cardObserver = new CardChangeObserver(this, new Handler(Looper.getMainLooper()), (byte) 6);
            this.observer = cardObserver;
            try {
                getContentResolver().registerContentObserver(DeviceCardProvider.URI, false, cardObserver);
            } catch (RuntimeException e) {
                // Clearing the observer on failure means onStopListening skips unregistering it,
                // and the next onStartListening retries.
                this.observer = null;
            }
        }
        render();
    }

    @Override
    public final void onStopListening() {
        if (this.observer != null) {
            getContentResolver().unregisterContentObserver(this.observer);
            this.observer = null;
        }
        super.onStopListening();
    }

    public final void render() {
        boolean registered;
        int battery;
        Icon icon;
        Bitmap source;
        String modelId;
        boolean connected;
        Tile qsTile = getQsTile();
        // getQsTile returns null when no tile is bound, so there is nothing to draw.
        if (qsTile == null) {
            return;
        }
        // Any runtime failure while reading stored state falls back to the unregistered defaults.
        try {
            BandStateRepository bandStateRepository = new BandStateRepository(this);
            registered = bandStateRepository.isRegistered();
            if (registered) {
                LocalPrefs prefs = LocalPrefs.open(this, "band-state");
                connected = prefs.json.optBoolean("connected", false);
                battery = prefs.json.optInt("battery", -1);
                modelId = prefs.getString("modelId", "");
            } else {
                connected = false;
                modelId = "";
                battery = -1;
            }
        } catch (RuntimeException e) {
            registered = false;
            battery = -1;
            modelId = "";
            connected = false;
        }
        BandLiveService bandLiveService = BandLiveService.instance;
        // Running means a live instance exists and has not been asked to stop.
        boolean running = bandLiveService != null && !bandLiveService.stopRequested;
        // Not registered gives the first text. Registered but not both running and connected gives
        // one of two texts, depending on running. Connected adds a percentage only for battery
        // values from 0 to 100: battery 87 ends in " · 87%", while the default -1 shows the plain
        // connected text.
        String subtitle = !registered ? "在应用中添加" : (!running || !connected) ? running ? "正在连接" : "点按连接" : (battery < 0 || battery > 100) ? "已连接" : "已连接 · " + battery + "%";
        // 0, 1 and 2 are passed to Tile.setState, where they match STATE_UNAVAILABLE,
        // STATE_INACTIVE and STATE_ACTIVE.
        BandTileState$View view = !registered ? new BandTileState$View(subtitle, 0) : (!running || !connected) ? new BandTileState$View(subtitle, 1) : new BandTileState$View(subtitle, 2);
        boolean watchForm = BandCatalog.watchForm(modelId);
        Bitmap glyph = this.glyph;
        if (glyph == null || this.glyphWatch != watchForm) {
            // Prefer the device artwork shipped with the host app
            try {
                // NameNotFoundException means the host package is absent, and getIdentifier
                // returns 0 when the drawable is missing; both leave source null.
                Context hostContext = createPackageContext("com.heytap.mydevices", 0);
                int identifier = hostContext.getResources().getIdentifier(watchForm ? "default_watch" : "default_wristband", "drawable", "com.heytap.mydevices");
                source = identifier != 0 ? BitmapFactory.decodeResource(hostContext.getResources(), identifier) : null;
            } catch (PackageManager.NameNotFoundException e) {
                source = null;
            }
            if (source == null) {
                // The bundled drawable is used as is, with no cropping or scaling.
                glyph = BitmapFactory.decodeResource(getResources(), watchForm ? R.drawable.ic_qs_watch : R.drawable.ic_qs_band);
                source = glyph;
            } else {
                int width = source.getWidth();
                int height = source.getHeight();
                int[] pixels = new int[width * height];
                source.getPixels(pixels, 0, width, 0, 0, width, height);
                // Bounding box of the pixels whose alpha is above 16
                int minX = width;
                int maxX = -1;
                int maxY = -1;
                int minY = height;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Alpha is the top byte of each ARGB int; the unsigned shift yields 0 to
                        // 255.
                        if ((pixels[(y * width) + x] >>> 24) > 16) {
                            if (x < minX) {
                                minX = x;
                            }
                            if (y < minY) {
                                minY = y;
                            }
                            if (x > maxX) {
                                maxX = x;
                            }
                            if (y > maxY) {
                                maxY = y;
                            }
                        }
                    }
                }
                // This fails only when no pixel passed the alpha test, and then the uncropped host
                // image becomes the glyph.
                if (maxX >= minX && maxY >= minY) {
                    Bitmap cropped = Bitmap.createBitmap(source, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
                    // The cropped height is scaled to 237.6 pixels. For example, a 100x200 crop
                    // gives scale 1.188 and a scaled size of 119x238.
                    float scale = 237.6f / cropped.getHeight();
                    int scaledWidth = Math.max(1, Math.round(cropped.getWidth() * scale));
                    int scaledHeight = Math.max(1, Math.round(cropped.getHeight() * scale));
                    Bitmap scaled = Bitmap.createScaledBitmap(cropped, scaledWidth, scaledHeight, true);
                    glyph = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888);
                    // The canvas is 216 pixels square, so a scaled height of 237.6 overflows it
                    // and about 11 pixels are clipped at the top and bottom. With 119x238, the
                    // offsets are 48.5 and -11.
                    new Canvas(glyph).drawBitmap(scaled, (216 - scaledWidth) / 2.0f, (216 - scaledHeight) / 2.0f, null);
                    // createBitmap and createScaledBitmap can return their input unchanged, so an
                    // intermediate is recycled only when it is a separate object.
                    if (cropped != source) {
                        cropped.recycle();
                    }
                    if (scaled != cropped) {
                        scaled.recycle();
                    }
                    source = glyph;
                }
            }
            glyph = source;
            this.glyph = glyph;
            this.glyphWatch = watchForm;
        }
        // decodeResource can return null, and in that case the tile keeps its previous icon.
        if (glyph != null) {
            icon = Icon.createWithBitmap(glyph);
            qsTile.setIcon(icon);
        }
        qsTile.setState(view.state);
        qsTile.setSubtitle(view.subtitle);
        qsTile.updateTile();
    }
}
