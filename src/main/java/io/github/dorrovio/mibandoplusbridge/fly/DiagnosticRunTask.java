package io.github.dorrovio.mibandoplusbridge.fly;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient$Failure;

import java.io.IOException;

/**
 * Merged Runnable of the Diagnostic page: kind picks the task, f$0 and f$1 its inputs. 0 runs the
 * link once on the worker, 1 appends a line, 2 ends the run on the main thread.
 */
public final class DiagnosticRunTask implements Runnable {
    public final byte kind;
    public Object f$0;
    public Object f$1;

    public DiagnosticRunTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                DiagnosticActivity activity = (DiagnosticActivity) f$0;
                SppDiagnosticClient client = new SppDiagnosticClient(activity);
                LineAndProgressConsumer log = new LineAndProgressConsumer((byte) 1);
                log.f$0 = activity;
                client.log = log;
                try {
                    // the run ends once the link is up and authenticated: the queue is not used
                    client.runLive(queue -> {
                        client.closeReason.compareAndSet(null, "DIAGNOSTIC_DONE");
                        client.close();
                    }, command -> {
                    });
                } catch (SppDiagnosticClient$Failure | IOException failed) {
                    // the client has logged its stop line
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                String reason = client.closeReason.get();
                log.accept("link closed " + (reason != null ? reason : client.linkStop));
                DiagnosticRunTask done = new DiagnosticRunTask((byte) 2);
                done.f$0 = activity;
                activity.runOnUiThread(done);
            }
            case 1 -> ((DiagnosticActivity) f$0).output.append(f$1 + "\n");
            case 2 -> ((DiagnosticActivity) f$0).running = false;
            default -> {
            }
        }
    }
}
