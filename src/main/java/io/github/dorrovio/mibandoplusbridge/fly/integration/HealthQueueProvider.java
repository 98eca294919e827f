package io.github.dorrovio.mibandoplusbridge.fly.integration;

import android.net.Uri;

/**
 * The health queue the band's history fills and OHealth's import reads: {@link #URI} for its
 * calls, {@link #RECORDS_URI} for its records (observers learn of every change). The import issue
 * brings the provider itself.
 */
public final class HealthQueueProvider {
    public static final Uri URI = Uri.parse("content://io.github.dorrovio.mibandoplusbridge.fly.health-queue");
    public static final Uri RECORDS_URI = Uri.withAppendedPath(URI, "records");
    /** Told of each step review approval; the import's step audit reads the approvals again. */
    public static final Uri STEP_AUDIT_URI = Uri.withAppendedPath(URI, "step-audit");
}
