/*
 * Content observer whose kind byte picks the reaction to a change. Kind 0 starts a cloud sync
 * through the host, reloads home metrics and requests an import pass. Kinds 1 and 2 report a URI
 * or a records change to the owner's trigger and post the import work only when the trigger
 * returns true. Every other kind posts a card publish to the worker. The one-argument constructor
 * passes a null Handler, so ContentObserver delivers onChange without a specific handler.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;

public final class OHealthHealthImportHook$Observer extends ContentObserver {
        public final byte kind;
        public final OHealthHealthImportHook owner;

        public OHealthHealthImportHook$Observer(OHealthHealthImportHook owner, byte kind) {
            super(null);
            this.kind = kind;
            this.owner = owner;
        }

        public OHealthHealthImportHook$Observer(OHealthHealthImportHook owner, Handler handler, byte kind) {
            super(handler);
            this.kind = kind;
            this.owner = owner;
        }

        @Override public void onChange(boolean selfChange) {
            OHealthHealthImportHook hook = owner;
            switch (kind) {
                case 0:
                    try {
                        // A failed sync is only logged; the reload and the pass request still run.
                        hook.host.syncCloud(1002, hook.host.api());
                    } catch (Exception ignored) {
                        HookRuntime.log("OHEALTH_STEP_AUDIT_CLOUD_PENDING");
                    }
                    OHealthHomeMetricHook.requestReload();
                    hook.request();
                    return;
                case 1:
                    // false marks a URI change and true marks a records change, so self-ack
                    // tallies and suppression credits are kept separately.
                    if (hook.trigger.onProviderChange(SystemClock.elapsedRealtime(), false)) {
                        hook.worker.post(hook.work);
                    }
                    return;
                case 2:
                    if (hook.trigger.onProviderChange(SystemClock.elapsedRealtime(), true)) {
                        hook.worker.post(hook.work);
                    }
                    return;
                default:
                    hook.worker.post(hook::publishCard);
            }
        }
    }
