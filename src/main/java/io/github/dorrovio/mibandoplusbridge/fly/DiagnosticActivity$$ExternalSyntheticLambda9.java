package io.github.dorrovio.mibandoplusbridge.fly;

/** Merged Runnable of the Diagnostic page: kind picks the task, f$0 and f$1 its inputs. */
public final class DiagnosticActivity$$ExternalSyntheticLambda9 implements Runnable {
    public final byte kind;
    public Object f$0;
    public Object f$1;

    public DiagnosticActivity$$ExternalSyntheticLambda9(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1 -> ((DiagnosticActivity) f$0).output.append(f$1 + "\n");
            default -> {
            }
        }
    }
}
