package io.github.dorrovio.mibandoplusbridge.fly.data;

/** The product preview image that Mi Fitness lists for a band model. */
public final class MiProductImage {
    /** The image chosen for a band: its URL, and whether its sku's row or the model's gave it. */
    public static final class Choice {
        public final String url;
        public final String source;

        public Choice(String url, String source) {
            this.url = url;
            this.source = source;
        }
    }
}
