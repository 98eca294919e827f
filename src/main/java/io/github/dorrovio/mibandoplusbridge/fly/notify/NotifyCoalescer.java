package io.github.dorrovio.mibandoplusbridge.fly.notify;

import java.util.LinkedHashMap;

/**
 * Ordinary notifications waiting to go to the band, one per key, read and changed under this
 * object's lock: lastPost is the time of the last post sent (Long.MIN_VALUE before any), posted
 * the keys recently posted, oldest first.
 */
public final class NotifyCoalescer {
    public long lastPost = Long.MIN_VALUE;
    public final LinkedHashMap<String, NotifyCoalescer$Pending> pending = new LinkedHashMap<>();
    public final LinkedHashMap<String, Boolean> posted = new LinkedHashMap<>();
}
