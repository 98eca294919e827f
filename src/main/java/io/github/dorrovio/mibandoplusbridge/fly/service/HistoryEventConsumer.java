/*
 * Sorts history transfer events by name, but only while the service has not requested stop and the
 * captured epoch still equals the service's sessionEpoch, so events from an earlier session are
 * dropped. A received fragment queues a kind-2 SessionRunnable on the coordinator. An archived
 * file requests a health replay and bumps the shared counter. Rejection, storage and
 * pending-confirmation events queue a kind-2 LocalPrefsEditorAction and report the status. Any
 * other event name is ignored.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.LocalPrefsEditorAction;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Handles history transfer events that belong to the current session. */
public final class HistoryEventConsumer implements Consumer<String> {
    public BandLiveService service;
    public long epoch;
    public AtomicInteger counter;

    @Override public void accept(String event) {
        if (!service.stopRequested && epoch == service.sessionEpoch
                && "HISTORY_FRAGMENT_RECEIVED".equals(event)) {
            SessionRunnable task = new SessionRunnable((byte) 2);
            task.service = service;
            task.epoch = epoch;
            service.coordinator.execute(task);
        } else if (!service.stopRequested && epoch == service.sessionEpoch) {
            if ("HISTORY_FILE_ARCHIVED".equals(event)) {
                service.healthReplay.request();
                // The counter belongs to whoever built this consumer and counts the archived files
                // seen in this session only.
                counter.incrementAndGet();
            } else if ("HISTORY_FORMAT_UNSUPPORTED".equals(event)) {
                service.healthCollectionStatus(event);
            } else if ("HISTORY_FILE_REJECTED".equals(event)
                    || "HISTORY_STORAGE_FAILED".equals(event)
                    || "HISTORY_CONFIRMATION_PENDING".equals(event)) {
                LocalPrefsEditorAction task = new LocalPrefsEditorAction((byte) 2);
                task.service = service;
                task.session = epoch;
                task.event = event;
                // The preference action runs later on the coordinator, while the status report
                // below runs right away on the calling thread.
                service.coordinator.execute(task);
                service.healthCollectionStatus(event);
            }
        }
    }
}
