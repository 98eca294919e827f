/*
 * Holds one day's step review as final fields and converts it to and from a JSON object with eight
 * keys. toJson writes each field under its own name. fromJson checks the key set against FIELDS,
 * then reads each field through StepAggregateAuditStore's typed readers.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A day's step totals put to the user before a step aggregate is written: the steps expected for
 * the day, the combined and the phone's share, and the fingerprint an approval names.
 */
public final class StepAggregateReview {
    /**
     * The exact key set fromJson accepts, and the same names toJson writes. Adding a field means
     * adding its name here, in toJson and in fromJson, or a review written by toJson is refused
     * when read back.
     */
    private static final Set<String> FIELDS = Set.of("accountHash", "queuedDevice",
            "nativeDevice", "date", "expectedSteps", "combinedSteps", "phoneSteps", "fingerprint");

    public final String accountHash;
    public final String queuedDevice;
    public final String nativeDevice;
    public final long date;
    public final long expectedSteps;
    public final long combinedSteps;
    public final long phoneSteps;
    public final String fingerprint;

    public StepAggregateReview(String accountHash, String queuedDevice, String nativeDevice,
            long date, long expectedSteps, long combinedSteps, long phoneSteps, String fingerprint) {
        this.accountHash = accountHash;
        this.queuedDevice = queuedDevice;
        this.nativeDevice = nativeDevice;
        this.date = date;
        this.expectedSteps = expectedSteps;
        this.combinedSteps = combinedSteps;
        this.phoneSteps = phoneSteps;
        this.fingerprint = fingerprint;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("accountHash", accountHash)
                    .put("queuedDevice", queuedDevice).put("nativeDevice", nativeDevice)
                    .put("date", date).put("expectedSteps", expectedSteps)
                    .put("combinedSteps", combinedSteps).put("phoneSteps", phoneSteps)
                    .put("fingerprint", fingerprint);
        } catch (JSONException error) {
            // The keys are fixed literals and no value is a double, so the checked exception is
            // not expected here. It is turned into an unchecked one so callers need no try.
            throw new IllegalStateException();
        }
    }

    /** Any missing, extra or wrongly typed field raises STEP_AUDIT_REQUEST_INVALID. */
    public static StepAggregateReview fromJson(JSONObject value) throws JSONException {
        // The key set is checked before any field is read. date and the three step counts go
        // through integer, the other four fields through string.
        StepAggregateAuditStore.requireFields(value, FIELDS);
        return new StepAggregateReview(StepAggregateAuditStore.string(value, "accountHash"),
                StepAggregateAuditStore.string(value, "queuedDevice"),
                StepAggregateAuditStore.string(value, "nativeDevice"),
                StepAggregateAuditStore.integer(value, "date"),
                StepAggregateAuditStore.integer(value, "expectedSteps"),
                StepAggregateAuditStore.integer(value, "combinedSteps"),
                StepAggregateAuditStore.integer(value, "phoneSteps"),
                StepAggregateAuditStore.string(value, "fingerprint"));
    }
}
