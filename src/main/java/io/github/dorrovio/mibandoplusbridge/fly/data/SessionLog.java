package io.github.dorrovio.mibandoplusbridge.fly.data;

/** What the debug page reports about the files a voice session leaves. */
public final class SessionLog {
    public static final class SampleSummary {
        public final int files;
        public final long bytes;

        public SampleSummary(int files, long bytes) {
            this.files = files;
            this.bytes = bytes;
        }
    }
}
