package io.github.dorrovio.mibandoplusbridge.fly.data;

/** The module receipts kept in store "module-receipts" under key "receipts". */
public final class ModuleReceiptStore {
    /** One process's latest report that the module was loaded into it. */
    public static final class Receipt {
        public final String packageName;
        public final String processName;
        public final String state;
        public final String moduleVersion;
        public final String bootId;
        public final long reportedAt;
        public final String error;

        public Receipt(String packageName, String processName, String state, String moduleVersion,
                String bootId, long reportedAt, String error) {
            this.packageName = packageName;
            this.processName = processName;
            this.state = state;
            this.moduleVersion = moduleVersion;
            this.bootId = bootId;
            this.reportedAt = reportedAt;
            this.error = error;
        }
    }
}
