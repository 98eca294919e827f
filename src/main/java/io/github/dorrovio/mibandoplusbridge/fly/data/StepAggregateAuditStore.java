/*
 * Keeps per-day step-aggregate audit records in one JSON file in credential-encrypted, no-backup
 * app storage, keyed by each request's composite key. A record moves through schedule (queued with
 * no review), report (a review attached), approve (that review's fingerprint marked approved) and
 * complete (review and approval cleared). Every mutating method and entries hold the static LOCK
 * and do a whole-file cycle: read validates and loads every record, the map is changed in memory,
 * and commit rewrites the whole file. Any malformed stored data makes read throw
 * STEP_AUDIT_CORRUPT instead of skipping records.
 */
package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class StepAggregateAuditStore {
    /**
     * Immutable audit request; the constructor is the only gate, so every Request holds a 64-char
     * lowercase hex account and device names that pass identity, while date and daySteps may be
     * any long.
     */
    public static final class Request {
        /**
         * requireFields checks both the count and the membership of these keys, so a request
         * object must have exactly these five, with none missing and none extra.
         */
        private static final Set<String> REQUEST_FIELDS = Set.of(
                "accountHash", "queuedDevice", "nativeDevice", "date", "daySteps");

        final String account;
        final long date;
        final long daySteps;
        final String queuedDevice;
        final String nativeDevice;

        /**
         * A bad value throws an IllegalArgumentException with no message; a null account fails
         * earlier with a NullPointerException from matches.
         */
        Request(String account, String queuedDevice, String nativeDevice, long date, long daySteps) {
            if (!account.matches("[0-9a-f]{64}") || !identity(queuedDevice) || !identity(nativeDevice)) {
                throw new IllegalArgumentException();
            }
            this.account = account;
            this.queuedDevice = queuedDevice;
            this.nativeDevice = nativeDevice;
            this.date = date;
            this.daySteps = daySteps;
        }

        String accountHash() {
            return account;
        }

        /**
         * Joins all five fields with U+001F; identity rejects control characters and the account
         * is hex, so no field can hold the separator. Example: account h, devices "band" and
         * "phone", date 20 and 500 steps give h␟band␟phone␟20␟500.
         */
        String key() {
            return accountHash() + "\u001f" + queuedDevice + "\u001f" + nativeDevice
                    + "\u001f" + date + "\u001f" + daySteps;
        }

        JSONObject toJson() {
            try {
                return new JSONObject().put("accountHash", account)
                        .put("queuedDevice", queuedDevice).put("nativeDevice", nativeDevice)
                        .put("date", date).put("daySteps", daySteps);
            } catch (JSONException error) {
                throw new IllegalStateException();
            }
        }

        /**
         * A missing field or wrong JSON type becomes STEP_AUDIT_REQUEST_INVALID, but a validation
         * failure in the constructor is not a JSONException and propagates with no message.
         */
        public static Request fromJson(JSONObject value) {
            requireFields(value, REQUEST_FIELDS);
            try {
                return new Request(string(value, "accountHash"), string(value, "queuedDevice"),
                        string(value, "nativeDevice"), integer(value, "date"),
                        integer(value, "daySteps"));
            } catch (JSONException error) {
                throw invalidRequest();
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Request request)) return false;
            return date == request.date && daySteps == request.daySteps
                    && account.equals(request.account)
                    && queuedDevice.equals(request.queuedDevice)
                    && nativeDevice.equals(request.nativeDevice);
        }

        @Override
        public int hashCode() {
            return Objects.hash(account, queuedDevice, nativeDevice, date, daySteps);
        }
    }

    /**
     * Static, so every store instance in the process serializes its read-modify-write of the file
     * on the same monitor.
     */
    public static final Object LOCK = new Object();
    /**
     * Caps the records in memory, in a written file and in a file being read; schedule trims to
     * it, and commit and read reject more.
     */
    private static final int MAX_ENTRIES = 93;
    private static final int MAX_REQUESTS = 4096;
    /**
     * 512 KiB ceiling on the UTF-8 file size, checked both when writing and when reading.
     */
    private static final int MAX_BYTES = 524288;
    public static final Set<String> ENTRY_FIELDS = Set.of(
            "request", "review", "approvedFingerprint");
    public final File file;

    /**
     * Both the given context and its application context must be credential-encrypted, since the
     * application context is used for the path and could differ; the file itself is not created
     * here.
     */
    public StepAggregateAuditStore(Context context) {
        if (context == null || context.isDeviceProtectedStorage()) {
            throw new IllegalArgumentException("CE_STORAGE_REQUIRED");
        }
        Context storage = context.getApplicationContext();
        if (storage == null) storage = context;
        if (storage.isDeviceProtectedStorage()) {
            throw new IllegalArgumentException("CE_STORAGE_REQUIRED");
        }
        file = new File(storage.getNoBackupFilesDir(), "step-aggregate-audits.json");
    }

    public final boolean schedule(ArrayList<Request> requests) {
        synchronized (this) {
            // Checked before copying so an oversized list is rejected cheaply; a null list throws
            // NullPointerException here.
            if (requests.size() > MAX_REQUESTS) throw invalidRequest();
            List<Request> source;
            try {
                // List.copyOf rejects null elements, which turns any null request into
                // STEP_AUDIT_REQUEST_INVALID.
                source = List.copyOf(requests);
            } catch (NullPointerException error) {
                throw invalidRequest();
            }
            synchronized (LOCK) {
                HashMap<String, Stored> current = read();
                HashMap<String, Stored> next = new HashMap<>(current);
                HashMap<String, Request> seen = new HashMap<>();
                for (Request request : source) {
                    Request earlier = seen.put(request.key(), request);
                    if (earlier != null && !earlier.equals(request)) {
                        throw new IllegalArgumentException("STEP_AUDIT_REQUEST_CONFLICT");
                    }
                    Stored stored = next.get(request.key());
                    // An equal request already on file keeps its review and approval; otherwise a
                    // fresh record without review is stored.
                    if (stored != null && stored.request.equals(request)) continue;
                    next.put(request.key(), new Stored(request, null, null));
                }
                // Newest first, then by key; everything past the entry limit is dropped.
                ArrayList<Stored> ordered = new ArrayList<>(next.values());
                ordered.sort(Comparator.comparingLong((Stored stored) -> stored.request.date)
                        .reversed().thenComparing(stored -> stored.request.key()));
                // Trimming can drop just-scheduled requests if they are older than 93 others.
                // Example: with 95 records, the two at sorted positions 93 and 94 (the oldest
                // dates, ties broken by key) are removed.
                if (ordered.size() > MAX_ENTRIES) {
                    for (int at = MAX_ENTRIES; at < ordered.size(); at++) {
                        next.remove(ordered.get(at).request.key());
                    }
                }
                // Writes and returns true only when the map differs from what was on disk; commit
                // can still throw if the serialized size exceeds MAX_BYTES.
                if (!next.equals(current)) {
                    commit(next);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Selects by account and queued device only, so records for every native device of that queue
     * are returned, newest date first; the approved fingerprint is exposed only as a flag.
     */
    public final List<Entry> entries(String account, String device) {
        if (!account.matches("[0-9a-f]{64}") || !identity(device)) {
            throw new IllegalArgumentException("STEP_AUDIT_SCOPE_INVALID");
        }
        synchronized (LOCK) {
            ArrayList<Stored> selected = new ArrayList<>();
            for (Stored stored : read().values()) {
                if (stored.request.accountHash().equals(account)
                        && stored.request.queuedDevice.equals(device))
                    selected.add(stored);
            }
            selected.sort(Comparator.comparingLong((Stored stored) -> stored.request.date)
                    .reversed().thenComparing(stored -> stored.request.key()));
            ArrayList<Entry> result = new ArrayList<>();
            for (Stored stored : selected) {
                result.add(new Entry(stored.request, stored.review,
                        stored.approvedFingerprint != null));
            }
            return List.copyOf(result);
        }
    }

    /**
     * Returns (false, false) when the request is not on file. A null review clears any stored
     * review and approval; otherwise the review must describe this exact request.
     */
    public final ReportResult report(Request request, StepAggregateReview review) {
        synchronized (LOCK) {
            HashMap<String, Stored> records = read();
            Stored current = records.get(request.key());
            if (current == null || !current.request.equals(request)) {
                return new ReportResult(false, false);
            }
            // && binds tighter than ||, so each clause is checked only for a non-null review.
            if (review != null && !review.accountHash.equals(request.accountHash())
                    || review != null && !review.queuedDevice.equals(request.queuedDevice)
                    || review != null && !review.nativeDevice.equals(request.nativeDevice)
                    || review != null && review.date != request.date
                    || review != null && review.expectedSteps != request.daySteps) {
                throw new IllegalArgumentException("STEP_AUDIT_REVIEW_MISMATCH");
            }
            // An approval survives only while the reported review keeps the approved fingerprint.
            String fingerprint = review != null
                    && review.fingerprint.equals(current.approvedFingerprint)
                    ? current.approvedFingerprint : null;
            Stored next = new Stored(request, review, fingerprint);
            // changed is true only when the rebuilt record differs from the stored one and was
            // committed.
            if (!next.equals(current)) {
                records.put(request.key(), next);
                commit(records);
                return new ReportResult(fingerprint != null, true);
            }
            return new ReportResult(fingerprint != null, false);
        }
    }

    /**
     * Succeeds only when the stored review, the given review and the approval all carry the same
     * fingerprint and the review matches the request; the record then returns to its
     * just-scheduled state, so the request stays on file.
     */
    public final boolean complete(Request request, StepAggregateReview review) {
        synchronized (LOCK) {
            HashMap<String, Stored> records = read();
            Stored current = records.get(request.key());
            if (current == null || !current.request.equals(request) || current.review == null
                    || !matches(request, review)
                    || !current.review.fingerprint.equals(review.fingerprint)
                    || !review.fingerprint.equals(current.approvedFingerprint)) {
                return false;
            }
            records.put(request.key(), new Stored(request, null, null));
            commit(records);
            return true;
        }
    }

    /**
     * Fingerprints must be 64 lowercase hex characters; the scope is validated the same way as in
     * entries.
     */
    public final void approve(String account, String device, String fingerprint) {
        if (!account.matches("[0-9a-f]{64}") || !identity(device)) {
            throw new IllegalArgumentException("STEP_AUDIT_SCOPE_INVALID");
        }
        if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("STEP_AUDIT_CHANGED");
        }
        synchronized (LOCK) {
            HashMap<String, Stored> records = read();
            Stored matched = null;
            for (Stored stored : records.values()) {
                if (stored.review == null || !stored.request.accountHash().equals(account)
                        || !stored.request.queuedDevice.equals(device)
                        || !stored.review.fingerprint.equals(fingerprint)) continue;
                // Exactly one record in the scope may carry this fingerprint; none or several
                // throw STEP_AUDIT_CHANGED and nothing is written.
                if (matched != null) throw new IllegalStateException("STEP_AUDIT_CHANGED");
                matched = stored;
            }
            if (matched == null) throw new IllegalStateException("STEP_AUDIT_CHANGED");
            // The new approval equals the matched review's fingerprint, which keeps the invariant
            // that read enforces; this commits even when the record was already approved.
            records.put(matched.request.key(), new Stored(matched.request, matched.review, fingerprint));
            commit(records);
        }
    }

    /**
     * Takes no lock itself; the store's methods call it inside LOCK. A missing file reads as an
     * empty map.
     */
    public final HashMap<String, Stored> read() {
        if (!file.exists()) return new HashMap<>();
        try {
            if (!file.isFile() || file.length() < 2L || file.length() > MAX_BYTES) {
                throw corrupt();
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Size is checked again on the bytes actually read, because the file can change after
            // the length check.
            if (bytes.length < 2 || bytes.length > MAX_BYTES) throw corrupt();
            // A fresh decoder reports malformed UTF-8 as an error instead of substituting
            // characters, so bad bytes end as corrupt.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            String text = decoder.decode(ByteBuffer.wrap(bytes)).toString();
            JSONTokener parser = new JSONTokener(text);
            Object parsed = parser.nextValue();
            // nextClean returns 0 only at end of input, so trailing content after the object is
            // rejected.
            if (!(parsed instanceof JSONObject loaded) || parser.nextClean() != 0) {
                throw corrupt();
            }
            if (loaded.length() > MAX_ENTRIES) throw corrupt();
            HashMap<String, Stored> result = new HashMap<>();
            Iterator<String> keys = loaded.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = loaded.get(key);
                if (!(value instanceof JSONObject entry)) throw corrupt();
                requireFields(entry, ENTRY_FIELDS);
                Object rawRequest = entry.get("request");
                if (!(rawRequest instanceof JSONObject requestValue)) throw corrupt();
                Request request = Request.fromJson(requestValue);
                // The stored key must equal the key rebuilt from the request, so no record can sit
                // under another request's key.
                if (!request.key().equals(key)) throw corrupt();
                Object rawReview = entry.get("review");
                StepAggregateReview review = rawReview == JSONObject.NULL ? null
                        : rawReview instanceof JSONObject reviewValue
                        ? StepAggregateReview.fromJson(reviewValue) : null;
                // The review must be JSON null or an object describing the same five request
                // fields.
                if (rawReview != JSONObject.NULL && !(rawReview instanceof JSONObject)
                        || review != null && !(review.accountHash.equals(request.accountHash())
                        && review.queuedDevice.equals(request.queuedDevice)
                        && review.nativeDevice.equals(request.nativeDevice)
                        && review.date == request.date
                        && review.expectedSteps == request.daySteps)) {
                    throw corrupt();
                }
                Object rawApproval = entry.get("approvedFingerprint");
                if (rawApproval != JSONObject.NULL && !(rawApproval instanceof String)) throw corrupt();
                String approval = rawApproval == JSONObject.NULL ? null : (String) rawApproval;
                // An approval needs a review and must be 64 hex characters equal to that review's
                // fingerprint.
                if (approval != null && (review == null || !approval.matches("[0-9a-f]{64}")
                        || !approval.equals(review.fingerprint))) {
                    throw corrupt();
                }
                result.put(key, new Stored(request, review, approval));
            }
            return result;
        } catch (Exception error) {
            throw corrupt();
        }
    }

    /**
     * Keys the output by each request's key and applies the same entry and byte limits as read, so
     * every file it writes can be read back.
     */
    public final void commit(HashMap<String, Stored> records) {
        JSONObject output = new JSONObject();
        try {
            for (Stored stored : records.values()) {
                output.put(stored.request.key(), new JSONObject()
                        .put("request", stored.request.toJson())
                        .put("review", stored.review == null ? JSONObject.NULL
                                : stored.review.toJson())
                        .put("approvedFingerprint", stored.approvedFingerprint == null
                                ? JSONObject.NULL : stored.approvedFingerprint));
            }
        } catch (JSONException error) {
            throw new IllegalStateException("STEP_AUDIT_SERIALIZATION_FAILED");
        }
        if (records.size() > MAX_ENTRIES
                || output.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalStateException("STEP_AUDIT_LIMIT_REACHED");
        }
        // A null result from the snapshot writer is treated as a failed write.
        if (LocalPrefs.writeJsonSnapshot(file, output) == null) {
            throw new IllegalStateException("STEP_AUDIT_STORAGE_FAILED");
        }
    }

    public static boolean identity(String name) {
        if (name == null || name.isBlank() || name.length() > 512 || !name.equals(name.strip())) {
            return false;
        }
        for (int at = 0; at < name.length(); at++) {
            char value = name.charAt(at);
            if (Character.isISOControl(value)) return false;
            if (Character.isHighSurrogate(value)) {
                // Advances past the paired low surrogate so it is not checked again as a lone one.
                if (++at >= name.length()
                        || !Character.isLowSurrogate(name.charAt(at))) return false;
            } else if (Character.isLowSurrogate(value)) return false;
        }
        return true;
    }

    /**
     * The review's expectedSteps is compared against the request's daySteps; a null review throws
     * NullPointerException.
     */
    public static boolean matches(Request request, StepAggregateReview review) {
        return request.accountHash().equals(review.accountHash)
                && request.queuedDevice.equals(review.queuedDevice)
                && request.nativeDevice.equals(review.nativeDevice)
                && request.date == review.date && request.daySteps == review.expectedSteps;
    }

    public static IllegalStateException corrupt() {
        return new IllegalStateException("STEP_AUDIT_CORRUPT");
    }

    public static IllegalArgumentException invalidRequest() {
        return new IllegalArgumentException("STEP_AUDIT_REQUEST_INVALID");
    }

    /**
     * Since JSON keys are unique, an equal count plus membership means the keys are exactly the
     * allowed set.
     */
    public static void requireFields(JSONObject input, Set<String> allowed) {
        if (input == null || input.length() != allowed.size()) throw invalidRequest();
        Iterator<String> keys = input.keys();
        while (keys.hasNext()) {
            if (!allowed.contains(keys.next())) throw invalidRequest();
        }
    }

    public static String string(JSONObject input, String name) throws JSONException {
        Object value = input.get(name);
        if (!(value instanceof String text)) throw invalidRequest();
        return text;
    }

    public static long integer(JSONObject input, String name) throws JSONException {
        Object value = input.get(name);
        // Only integral JSON numbers, parsed as Integer or Long, pass; a value such as 12.5 is
        // rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalidRequest();
        return ((Number) value).longValue();
    }

    /**
     * A null review means the request is scheduled but not reported; a non-null
     * approvedFingerprint always equals the review's fingerprint.
     */
    private record Stored(Request request, StepAggregateReview review, String approvedFingerprint) {
    }

    /**
     * Read-only view returned by entries.
     */
    public record Entry(Request request, StepAggregateReview review, boolean approved) {
    }

    /**
     * approved reports whether an approval survived the report; changed reports whether the file
     * was rewritten.
     */
    public record ReportResult(boolean approved, boolean changed) {
    }
}
