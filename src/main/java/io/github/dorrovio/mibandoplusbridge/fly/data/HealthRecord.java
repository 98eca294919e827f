package io.github.dorrovio.mibandoplusbridge.fly.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One health record of the band as the health queue stores it: a JSON object whose keys are the
 * field names; the boxed fields are absent when the band gave no value.
 */
public final class HealthRecord {
    public final String recordId;
    public final String deviceId;
    public final String kind;
    public final long startMs;
    public final long endMs;
    public final Integer value;
    public final Integer stage;
    public final long revision;
    public final String timezone;
    public final Integer measurementMode;
    public final boolean complete;
    public final Integer calories;
    public final Integer distance;
    public final Integer moveAbout;
    public final Integer reps;
    public final Integer heart;
    public final Integer duration;
    public final Integer bestPace;
    public final Integer avgCadence;
    public final Integer maxCadence;
    public final String track;

    public HealthRecord(String recordId, String deviceId, String kind, long startMs, long endMs,
            Integer value, Integer stage, long revision, String timezone, Integer measurementMode,
            boolean complete, Integer calories, Integer distance, Integer moveAbout, Integer reps,
            Integer heart, Integer duration, Integer bestPace, Integer avgCadence,
            Integer maxCadence, String track) {
        this.recordId = recordId;
        this.deviceId = deviceId;
        this.kind = kind;
        this.startMs = startMs;
        this.endMs = endMs;
        this.value = value;
        this.stage = stage;
        this.revision = revision;
        this.timezone = timezone;
        this.measurementMode = measurementMode;
        this.complete = complete;
        this.calories = calories;
        this.distance = distance;
        this.moveAbout = moveAbout;
        this.reps = reps;
        this.heart = heart;
        this.duration = duration;
        this.bestPace = bestPace;
        this.avgCadence = avgCadence;
        this.maxCadence = maxCadence;
        this.track = track;
    }

    private static Integer optional(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getInt(name);
    }

    /** The JSON fromJson reads: every field under its name, boxed ones left out when null. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("recordId", recordId).put("deviceId", deviceId).put("kind", kind)
                .put("startMs", startMs).put("endMs", endMs).putOpt("value", value).putOpt("stage", stage)
                .put("revision", revision).putOpt("timezone", timezone)
                .putOpt("measurementMode", measurementMode).put("complete", complete)
                .putOpt("calories", calories).putOpt("distance", distance).putOpt("moveAbout", moveAbout)
                .putOpt("reps", reps).putOpt("heart", heart).putOpt("duration", duration)
                .putOpt("bestPace", bestPace).putOpt("avgCadence", avgCadence)
                .putOpt("maxCadence", maxCadence).putOpt("track", track);
    }

    public static HealthRecord fromJson(JSONObject json) throws JSONException {
        return new HealthRecord(json.getString("recordId"), json.getString("deviceId"),
                json.getString("kind"), json.getLong("startMs"), json.getLong("endMs"),
                optional(json, "value"), optional(json, "stage"), json.optLong("revision", 0L),
                json.isNull("timezone") ? null : json.getString("timezone"),
                optional(json, "measurementMode"), json.optBoolean("complete", false),
                optional(json, "calories"), optional(json, "distance"),
                optional(json, "moveAbout"), optional(json, "reps"), optional(json, "heart"),
                optional(json, "duration"), optional(json, "bestPace"),
                optional(json, "avgCadence"), optional(json, "maxCadence"),
                json.isNull("track") ? null : json.getString("track"));
    }
}
