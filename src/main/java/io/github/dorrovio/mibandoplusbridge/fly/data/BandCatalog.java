package io.github.dorrovio.mibandoplusbridge.fly.data;

import java.util.Locale;

/** What the app tells from a band's model id. */
public final class BandCatalog {
    /** Xiaomi model ids name watches with a ".watch." part, for example "xiaomi.watch.o65". */
    public static boolean watchForm(String modelId) {
        return modelId != null && modelId.toLowerCase(Locale.ROOT).contains(".watch.");
    }

    /** The band's own name, else a generic one for its form; blank when neither is known. */
    public static String displayName(String modelId, String name) {
        if (name != null && !name.isBlank()) return name.strip();
        if (modelId == null || modelId.isBlank()) return "";
        return watchForm(modelId) ? "小米手表" : "小米手环";
    }
}
