/*
 * Runnable whose kind byte picks one of the owner's jobs: an import pass, a retry of account SDK
 * initialisation, a card publish, or a system-account restore. An import pass waits out
 * retryAfter, marks the trigger running, and checks for a usable account. It then writes sleep
 * data, clears unmeasured stress once, drains, writes steps, publishes the card and writes sports.
 * Each failure path sets retryAfter and posts itself again, with again telling finishRun that a
 * run is already queued. finishRun in the finally block may post an immediate rerun requested
 * while this one ran.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

import android.content.Context;
import android.os.SystemClock;

import io.github.dorrovio.mibandoplusbridge.fly.hook.xposed.HookRuntime;

public final class OHealthHealthImportHook$Task implements Runnable {
        public final byte kind;
        public OHealthHealthImportHook owner;

        public OHealthHealthImportHook$Task(byte kind) {
            this.kind = kind;
        }

        @Override public void run() {
            OHealthHealthImportHook hook = owner;
            switch (kind) {
                case 0:
                    // Example: retryAfter 1500 ms ahead reposts the work for 1500 ms. This return
                    // comes before the try, so finishRun is skipped and the trigger stays
                    // scheduled, which makes new requests collapse onto the delayed run.
                    long delay = hook.retryAfter - SystemClock.elapsedRealtime();
                    if (delay > 0) {
                        hook.worker.postDelayed(hook.work, delay);
                        return;
                    }
                    long limit = 2000L;
                    boolean again = false;
                    // Locks the same monitor as the trigger's synchronized methods, so this state
                    // change cannot interleave with request or onProviderChange.
                    synchronized (hook.trigger) {
                        hook.trigger.scheduled = false;
                        hook.trigger.running = true;
                        hook.trigger.rerunRequested = false;
                    }
                    try {
                        hook.ensureAccount();
                        // Without a usable account the pass is retried in 5 s; the return still
                        // runs the finally block with again true.
                        if (!OHealthHealthImportHook.usableAccount(hook.host.publishedAccount)) {
                            hook.retryAfter = SystemClock.elapsedRealtime() + 5000L;
                            hook.worker.postDelayed(hook.work, 5000L);
                            again = true;
                            return;
                        }
                        OHealthDeviceHook.rememberBand(hook.host.loader);
                        boolean retry = false;
                        if (hook.sleep != null) {
                            try {
                                hook.sleep.write(hook.context);
                            } catch (SecurityException e) {
                                // A SecurityException skips the remaining steps and goes to the
                                // outer catch, which picks the retry delay.
                                throw e;
                            } catch (Exception | LinkageError e) {
                                // Other sleep-write failures do not stop the pass; a retry follows
                                // only if transientImport says so.
                                retry = OHealthHealthImportHook.transientImport(e);
                                hook.logImportFailure(e);
                            }
                        }
                        // Once the local store is clean, never delete stress again.
                        if (!hook.stressZerosCleared) {
                            try {
                                // The flag is set only from a true result; a failure keeps it
                                // false and schedules a 2 s retry.
                                hook.stressZerosCleared = hook.clearUnmeasuredStress();
                            } catch (SecurityException e) {
                                throw e;
                            } catch (Exception | LinkageError e) {
                                hook.logImportFailure(e);
                                retry = true;
                            }
                        }
                        // Failures from drain and from the steps and sports writes are not caught
                        // here; they reach the outer catch and skip the steps after them.
                        hook.drain();
                        if (hook.steps != null) {
                            hook.steps.write(hook.context);
                        }
                        hook.publishCard();
                        if (hook.sports != null) {
                            hook.sports.write(hook.context);
                        }
                        // Cleared after a full pass even when a retry is queued for an earlier
                        // soft failure.
                        hook.lastFailure = null;
                        if (retry) {
                            limit = 2000L;
                            hook.retryAfter = SystemClock.elapsedRealtime() + limit;
                            hook.worker.postDelayed(hook.work, limit);
                            again = true;
                        }
                        OHealthHomeMetricHook.requestReload();
                    } catch (Exception | LinkageError e) {
                        // Transient failures retry after 2 s, others after 60 s.
                        limit = OHealthHealthImportHook.transientImport(e) ? 2000L : 60000L;
                        hook.retryAfter = SystemClock.elapsedRealtime() + limit;
                        hook.worker.postDelayed(hook.work, limit);
                        again = true;
                        hook.logImportFailure(e);
                        if (e instanceof InterruptedException) {
                            // Catching InterruptedException clears the thread's interrupt flag, so
                            // it is set again.
                            Thread.currentThread().interrupt();
                        }
                    } finally {
                        // True only when no retry was posted and a rerun was requested during this
                        // run.
                        if (hook.trigger.finishRun(again)) {
                            hook.worker.post(hook.work);
                        }
                    }
                    return;
                case 1:
                    try {
                        Context context = hook.application();
                        if (context != null) {
                            // The class is looked up without being initialised, through the host's
                            // class loader.
                            Class<?> account = Class.forName("com.heytap.health.account.sdk.AccountSdk", false, hook.host.loader);
                            if (!Boolean.TRUE.equals(account.getMethod("isInitialized").invoke(null))) {
                                // When the owner's own flags show initialisation started but never
                                // finished, the flag is cleared and init is forced; otherwise the
                                // retry is skipped while the SDK reports it is still initialising.
                                if (hook.accountInitializing != null && hook.accountInitialized != null && hook.accountInitializing.get() && !hook.accountInitialized.get()) {
                                    hook.accountInitializing.set(false);
                                } else if (Boolean.TRUE.equals(account.getMethod("isInitializing").invoke(null))) {
                                    return;
                                }
                                account.getMethod("init", Context.class).invoke(null, context);
                                HookRuntime.log("OHEALTH_ACCOUNT_INIT_RETRY");
                                OHealthDeviceHook.traceLine(hook.context, "OHEALTH_ACCOUNT_INIT_RETRY");
                            }
                        }
                    } catch (Throwable error) {
                        // Any Throwable, including reflection and init failures, is only logged,
                        // so the worker thread keeps running.
                        HookRuntime.log("OHEALTH_ACCOUNT_INIT_RETRY_FAILED " + error);
                    }
                    return;
                case 2:
                    hook.publishCard();
                    return;
                default:
                    hook.restoreSystemAccount();
            }
        }
    }
