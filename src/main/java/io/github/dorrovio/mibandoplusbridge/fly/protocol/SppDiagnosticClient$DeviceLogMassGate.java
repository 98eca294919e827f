/*
 * Watches incoming commands while a device log receive is active and decides whether the device
 * accepted or refused the report. A refusal clears the gate state and fails the pending receiver
 * with a code. The first acceptance arms the gate and runs the acceptance callback once. The
 * failure and the callback both run after the monitor is released. The ignored-packet logging
 * limits repeated lines per reason and reports how many were suppressed.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.util.function.Consumer;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ReportData$Result;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ReportData$Type;

public final class SppDiagnosticClient$DeviceLogMassGate {
  public XiaomiMassReceive active;
  public Consumer<String> log;
  public Runnable onReportAccepted;
  /**
   * Set when the device reports status 0, and cleared again on any rejection.
   */
  public boolean armed;
  /**
   * Limits the receiving log line and the acceptance callback to one run until a rejection resets
   * it.
   */
  public boolean reportAcceptedLogged;
  public int ignoredSuppressed;
  public String ignoredReason;
  public long ignoredLastLogNanos;

  public final void onCommand(XiaomiProto$Command command) {
    XiaomiMassReceive result = null;
    String failCode = null;
    Runnable accepted = null;
    synchronized (this) {
      // With no active receiver every command is ignored, so nothing is logged or failed.
      XiaomiMassReceive mass = active;
      if (mass == null) {
        return;
      }
      // A nonzero protocol status on subtype 80 or 81 rejects the export before any report result
      // is looked at.
      if (command.getType() == 2
          && command.hasSubtype()
          && (command.getSubtype() == 80 || command.getSubtype() == 81)
          && command.hasStatus()
          && command.getStatus() != 0) {
        log.accept("DEVICE_LOG_EXPORT rejected protoStatus=" + command.getStatus()
            + " subtype=" + command.getSubtype());
        result = mass;
        failCode = "DEVICE_LOG_DEVICE_REJECTED";
        active = null;
        onReportAccepted = null;
        armed = false;
        reportAcceptedLogged = false;
      } else {
        // Stays -1 unless the command carries a report result for a device or dump log, so
        // unrelated commands fall through both branches and change nothing.
        int resultStatus = -1;
        if (command.getType() == 2
            && command.hasSubtype()
            && command.getSubtype() == 81
            && command.hasSystem()
            && command.getSystem().hasReportDataResult()) {
          XiaomiProto$ReportData$Result status = command.getSystem().getReportDataResult();
          if (status.getType() == XiaomiProto$ReportData$Type.DEVICE_LOG
              || status.getType() == XiaomiProto$ReportData$Type.DUMP_LOG) {
            resultStatus = status.getStatus().value;
          }
        }
        if (resultStatus == 0) {
          armed = true;
          if (!reportAcceptedLogged) {
            reportAcceptedLogged = true;
            log.accept("DEVICE_LOG_EXPORT receiving");
            accepted = onReportAccepted;
          }
        } else if (resultStatus > 0) {
          result = mass;
          // Status 1, 2, 3 and 10 map to fixed codes; any other positive value, such as 7, becomes
          // DEVICE_LOG_RESULT_INVALID.
          failCode = switch (resultStatus) {
            case 1 -> "DEVICE_LOG_NO_DATA";
            case 2 -> "DEVICE_LOG_DIRECT_UPLOAD_UNSUPPORTED";
            case 3 -> "DEVICE_LOG_DEVICE_BUSY";
            case 10 -> "DEVICE_LOG_DEVICE_REJECTED";
            default -> "DEVICE_LOG_RESULT_INVALID";
          };
          log.accept("DEVICE_LOG_EXPORT rejected status=" + resultStatus
              + " code=" + failCode);
          active = null;
          onReportAccepted = null;
          armed = false;
          reportAcceptedLogged = false;
        }
      }
    }
    // The receiver's fail and the callback run outside the synchronized block, so the gate's
    // monitor is not held while they execute.
    if (result != null) {
      result.fail(failCode);
    }
    if (accepted != null) {
      try {
        accepted.run();
      } catch (RuntimeException ignored) {
        // Errors from the callback are ignored.
      }
    }
  }

  public final void logIgnoredLocked(String reason, byte[] payload) {
    long now = System.nanoTime();
    // A change of reason first emits the count held for the old reason, so counts are never merged
    // across reasons.
    if (ignoredReason != null && !ignoredReason.equals(reason)) {
      flushIgnoredLocked();
    }
    boolean first = XiaomiMassReceive.isFirstPart(payload);
    // Logs when no reason is pending, for every first part, or once five seconds have passed;
    // otherwise the packet is only counted. For example, ten packets with one reason inside five
    // seconds give one line, and an eleventh after that prints suppressed=9.
    if (ignoredReason == null
        || first
        || now - ignoredLastLogNanos >= 5_000_000_000L) {
      int suppressed = ignoredSuppressed;
      ignoredSuppressed = 0;
      ignoredReason = reason;
      ignoredLastLogNanos = now;
      log.accept("rx mass ignored reason=" + reason + " "
          + XiaomiMassReceive.describePacket(payload)
          + (suppressed > 0 ? " suppressed=" + suppressed : ""));
      return;
    }
    ignoredSuppressed++;
  }

  public final void flushIgnoredLocked() {
    if (ignoredSuppressed > 0 && ignoredReason != null) {
      log.accept("rx mass ignored reason=" + ignoredReason
          + " suppressed=" + ignoredSuppressed);
    }
    ignoredSuppressed = 0;
    // Clearing the reason makes the next ignored packet log at once.
    ignoredReason = null;
  }
}
