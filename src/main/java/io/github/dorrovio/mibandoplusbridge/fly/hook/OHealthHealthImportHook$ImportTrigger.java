/*
 * Coalesces requests for an import pass and filters provider change notifications that the pass's
 * own acknowledgements cause. Nested self-ack windows share one tally of URI and record changes.
 * When the outermost window closes, that tally is compared with the number of acknowledgements:
 * surplus changes request a pass, and changes still due become suppression credits valid for 5 s.
 * request and finishRun keep a scheduled/running/rerun state so that at most one run is queued. A
 * true return tells the caller to post the work itself. Every method is synchronized on the
 * instance.
 */
package io.github.dorrovio.mibandoplusbridge.fly.hook;

public final class OHealthHealthImportHook$ImportTrigger {
        public int suppressUri;
        public int suppressRecords;
        public long suppressUntilMs;
        public int selfAckDepth;
        public int uriDuringAck;
        public int recordsDuringAck;
        public boolean scheduled;
        public boolean running;
        public boolean rerunRequested;
        private int acknowledgedDuringAck;

        public final synchronized void beginSelfAck() {
            // Only the outermost begin resets the tallies, so nested windows add to one shared
            // count.
            if (selfAckDepth++ == 0) {
                uriDuringAck = 0;
                recordsDuringAck = 0;
                acknowledgedDuringAck = 0;
            }
        }

        public final synchronized boolean endSelfAck(long nowMs, boolean acknowledged) {
            // An end without a matching begin changes nothing.
            if (selfAckDepth <= 0) return false;
            selfAckDepth--;
            if (acknowledged) acknowledgedDuringAck++;
            // The shared window is settled only when the outermost self-ack ends.
            if (selfAckDepth > 0) return false;
            int expected = acknowledgedDuringAck;
            acknowledgedDuringAck = 0;
            // With an acknowledgement and no URI change seen, missingUri is 1 and the next URI change
            // within 5 s is ignored. With two seen, unmatchedUri is 1 and a pass is requested.
            // Without one, every change counts as unmatched.
            int unmatchedUri = Math.max(0, uriDuringAck - expected);
            int unmatchedRecords = Math.max(0, recordsDuringAck - expected);
            int missingUri = Math.max(0, expected - uriDuringAck);
            // Example: two acknowledgements, three URI changes and one record change give
            // unmatchedUri 1 and missingRecords 1, so one later record change is swallowed and a
            // pass is requested.
            int missingRecords = Math.max(0, expected - recordsDuringAck);
            uriDuringAck = 0;
            recordsDuringAck = 0;
            // Expected notifications that have not arrived yet are ignored when they show up later.
            if (missingUri > 0 || missingRecords > 0) {
                // Credits left from an expired window are dropped first; inside the window new
                // credits add to the remaining ones.
                if (nowMs > suppressUntilMs) {
                    suppressUri = 0;
                    suppressRecords = 0;
                }
                suppressUri += missingUri;
                suppressRecords += missingRecords;
                suppressUntilMs = nowMs + 5000L;
            }
            return unmatchedUri > 0 || unmatchedRecords > 0
                    ? request()
                    : false;
        }

        /**
         * Returns true only when the caller must post the work; a request during a run becomes a
         * rerun, and one while already scheduled is absorbed.
         */
        public final synchronized boolean request() {
            if (running) {
                rerunRequested = true;
                return false;
            }
            if (scheduled) return false;
            scheduled = true;
            return true;
        }

        public final synchronized boolean onProviderChange(long nowMs, boolean records) {
            // Inside a self-ack window changes are only tallied and never start a pass.
            if (selfAckDepth > 0) {
                if (records) recordsDuringAck++;
                else uriDuringAck++;
                return false;
            }
            if (nowMs > suppressUntilMs) {
                suppressUri = 0;
                suppressRecords = 0;
            }
            if (records && suppressRecords > 0) {
                suppressRecords--;
                return false;
            }
            if (!records && suppressUri > 0) {
                suppressUri--;
                return false;
            }
            return request();
        }

        /**
         * With retry, the caller has already posted a delayed run, so this marks the trigger
         * scheduled, drops any rerun and returns false to avoid a second post.
         */
        public final synchronized boolean finishRun(boolean retry) {
            running = false;
            if (retry) {
                scheduled = true;
                rerunRequested = false;
                return false;
            }
            if (rerunRequested) {
                rerunRequested = false;
                scheduled = true;
                // True here asks the caller to post the rerun immediately.
                return true;
            }
            return false;
        }
    }
