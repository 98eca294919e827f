package io.github.dorrovio.mibandoplusbridge.fly;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.SppDiagnosticClient$Failure;

import java.io.IOException;

/**
 * Merged Runnable of the Diagnostic page: kind picks the task, activity and line its inputs. 0 runs the
 * link once on the worker, 1 appends a line, 2 ends the run on the main thread.
 */
public final class DiagnosticRunTask implements Runnable {
    public final byte kind;
    public Object activity;
    public Object line;

    public DiagnosticRunTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                DiagnosticActivity activity = (DiagnosticActivity) this.activity;
                SppDiagnosticClient client = new SppDiagnosticClient(activity);
                LineAndProgressConsumer log = new LineAndProgressConsumer((byte) 1);
                log.target = activity;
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
                done.activity = activity;
                activity.runOnUiThread(done);
            }
            case 1 -> ((DiagnosticActivity) activity).output.append(line + "\n");
            case 2 -> ((DiagnosticActivity) activity).running = false;
            default -> {
            }
        }
    }
}
