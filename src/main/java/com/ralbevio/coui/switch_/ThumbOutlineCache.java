package com.ralbevio.coui.switch_;

import android.graphics.Path;

/* Holds the last built thumb outline path. */
public final class ThumbOutlineCache {

    /**
     * Both fields start at their defaults, null and zero, until a path is stored.
     */
    public Path cached;

    public long previous;
}
