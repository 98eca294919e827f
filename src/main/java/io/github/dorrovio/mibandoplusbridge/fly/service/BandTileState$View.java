package io.github.dorrovio.mibandoplusbridge.fly.service;

/** What the tile shows: its subtitle and its Tile state (0 unavailable, 1 inactive, 2 active). */
public final class BandTileState$View {
    public final String subtitle;
    public final int state;

    public BandTileState$View(String subtitle, int state) {
        this.subtitle = subtitle;
        this.state = state;
    }
}
