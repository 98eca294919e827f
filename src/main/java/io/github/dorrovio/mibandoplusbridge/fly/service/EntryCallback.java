/*
 * Passes a future's completion on to a NotifyCoalescer$Entry: a null error calls succeed, and any
 * throwable is handed to fail. accept never reads classId, so the variants differ only in where
 * they were created. The entry field must be set before completion.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyCoalescer$Entry;

import java.util.function.BiConsumer;

public final class EntryCallback implements BiConsumer<Object, Throwable> {
    // Identifies the call site; every variant completes the entry the same way.
    public final byte classId;
    public NotifyCoalescer$Entry entry;

    public EntryCallback(byte classId) { this.classId = classId; }


    @Override
    public void accept(Object ignored, Throwable error) {
        var finished = entry;
        if (error == null) finished.succeed();
        else finished.fail(error);
    }
}
