package io.github.dorrovio.mibandoplusbridge.fly.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store of the app: the SharedPreferences file of that name, read once into {@link #json}.
 */
public final class LocalPrefs {
    private final SharedPreferences prefs;
    public final JSONObject json;

    private LocalPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        this.json = new JSONObject(prefs.getAll());
    }

    public static LocalPrefs open(Context context, String name) {
        return new LocalPrefs(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String def) {
        return json.optString(key, def);
    }

    public Editor edit() {
        return new Editor(this);
    }

    /** Writes the JSON through a temporary file renamed into place; null when that fails. */
    public static File writeJsonSnapshot(File file, JSONObject value) {
        try {
            MacIds.write(file.getAbsoluteFile().getParentFile(), file,
                    value.toString().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Changes go into {@link #next}, a copy of the store; commit and apply write only the keys
     * that differ from the store as it was opened, each under the type its value has.
     */
    public static final class Editor {
        private final LocalPrefs base;
        public final JSONObject next = new JSONObject();

        Editor(LocalPrefs base) {
            this.base = base;
            for (Iterator<String> keys = base.json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                set(key, base.json.opt(key));
            }
        }

        private void set(String key, Object value) {
            try {
                next.put(key, value);
            } catch (JSONException error) {
                throw new IllegalArgumentException(key);
            }
        }

        public void put(String value, String key) {
            set(key, value);
        }

        public void putLong(String key, long value) {
            set(key, value);
        }

        public void putInt(String key, int value) {
            set(key, value);
        }

        public void putBoolean(String key, boolean value) {
            set(key, value);
        }

        public boolean commit() {
            return changes().commit();
        }

        public void apply() {
            changes().apply();
        }

        private SharedPreferences.Editor changes() {
            SharedPreferences.Editor editor = base.prefs.edit();
            for (Iterator<String> keys = base.json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!next.has(key)) editor.remove(key);
            }
            for (Iterator<String> keys = next.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = next.opt(key);
                if (Objects.equals(value, base.json.opt(key))) continue;
                if (value instanceof Integer number) editor.putInt(key, number);
                else if (value instanceof Long number) editor.putLong(key, number);
                else if (value instanceof Boolean flag) editor.putBoolean(key, flag);
                else if (value instanceof Number number) editor.putFloat(key, number.floatValue());
                else editor.putString(key, String.valueOf(value));
            }
            return editor;
        }
    }
}
