package io.github.dorrovio.mibandoplusbridge.fly;

import android.database.ContentObserver;
import android.os.Handler;

import io.github.dorrovio.mibandoplusbridge.fly.service.BandTileService;

/** A ContentObserver whose kind picks what a change refreshes; 0 reloads the Weather screen, 6 renders the tile. */
public final class CardChangeObserver extends ContentObserver {
    public final Object owner;
    public final byte kind;

    public CardChangeObserver(Object owner, Handler handler, byte kind) {
        super(handler);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onChange(boolean selfChange) {
        switch (kind) {
            case 0 -> ((WeatherActivity) owner).reload();
            case 6 -> ((BandTileService) owner).render();
            default -> {
            }
        }
    }
}
