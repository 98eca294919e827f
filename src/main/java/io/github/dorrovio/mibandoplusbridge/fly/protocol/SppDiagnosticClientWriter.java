/*
 * Sends outgoing data for the diagnostic client in two forms. Plaintext is encrypted and framed
 * here, while protocol commands are passed to the client's own writer. Each path checks the client
 * state first and reports a successful write to the live command queue when one exists. An I/O
 * failure on either path, and any failure on the command path except an icon chunk timeout,
 * records a link stop reason and closes the client before the exception is rethrown.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.service.OwnershipController;

import java.io.IOException;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

public final class SppDiagnosticClientWriter {
  public final SppDiagnosticClient client;

  public SppDiagnosticClientWriter(SppDiagnosticClient client) {
    this.client = client;
  }

  /**
   * The state checks come before the native session begins, so a write rejected as closed, wrong
   * framing or unauthenticated never opens a session.
   */
  public void write(int seq, byte[] plaintext) throws SppDiagnosticClient$Failure, IOException {
    SppDiagnosticClient client = this.client;
    // The native session is only ended if it was begun.
    boolean nativeSession = false;
    try {
      if (client.closed) {
        throw new SppDiagnosticClient$Failure("CANCELLED");
      }
      if (client.framing != 0) {
        throw new SppDiagnosticClient$Failure("AIVS_REQUIRES_SPP_V2");
      }
      if (!client.authenticated) {
        throw new SppDiagnosticClient$Failure("ENCRYPTION_STATE_MISMATCH");
      }
      int plainLength = plaintext.length;
      OwnershipController.beginNativeSession();
      nativeSession = true;
      // Native ownership is checked only on the first write and then cached on the client; if it
      // is lost, the write fails with NATIVE_OWNERSHIP_LOST.
      if (!client.nativeReadyConfirmed) {
        OwnershipController ownership = new OwnershipController(client.context);
        boolean ready = ownership.nativeReady();
        if (!ready) {
          throw new SppDiagnosticClient$Failure("NATIVE_OWNERSHIP_LOST");
        }
        client.nativeReadyConfirmed = true;
      }
      byte[] encrypted = client.session.encryptV2(plaintext);
      // The limit is checked against the encrypted length, which is what the frame carries.
      if (!SppDiagnosticClient.commandFitsPayloadLimit(client.framing, encrypted.length, client.peerPayloadLimit)) {
        throw new SppDiagnosticClient$Failure("AIVS_EXCEEDS_NEGOTIATED_SIZE");
      }
      MacIds.trace(client.context, "tx aivs seq=" + seq + " plain=" + plainLength + " wire=" + encrypted.length);
      client.sendFrame(
          BleV1Codec.dataFrame(
              seq,
              encrypted,
              1,
              2));
      LiveCommandQueue queue = client.liveCommands;
      if (queue != null) {
        queue.onRawWritten(seq);
      }
    } catch (IOException e) {
      client.linkStop = e.getClass().getSimpleName();
      MacIds.line(client.context, "link stop " + client.linkStop + " reason=aivs-write-io");
      client.closeReason.set("aivs-write-failed");
      client.close();
      throw e;
    } catch (Exception e) {
      // Failure codes pass through unchanged; any other exception is wrapped in a Failure named by
      // its simple class name, for example IllegalStateException.
      String code = e instanceof SppDiagnosticClient$Failure
          ? ((SppDiagnosticClient$Failure) e).code
          : e.getClass().getSimpleName();
      MacIds.line(client.context, "VOICE_AIVS_WRITE_FAILED code=" + code + " seq=" + seq);
      if (e instanceof SppDiagnosticClient$Failure) {
        throw (SppDiagnosticClient$Failure) e;
      }
      throw new SppDiagnosticClient$Failure(code);
    } finally {
      if (nativeSession) {
        OwnershipController.endNativeSession();
      }
    }
  }

  public void write(int seq, XiaomiProto$Command command) throws SppDiagnosticClient$Failure, IOException, InterruptedException {
    SppDiagnosticClient client = this.client;
    try {
      if (client.closed) {
        throw new SppDiagnosticClient$Failure("CANCELLED");
      }
      client.writeCommand(seq, command);
      LiveCommandQueue queue = client.liveCommands;
      if (client.framing != 0 && queue != null) {
        queue.onAck(seq);
      }
    } catch (Exception e) {
      boolean failure = e instanceof SppDiagnosticClient$Failure;
      String code = failure ? ((SppDiagnosticClient$Failure) e).code : null;
      // An icon chunk timeout propagates without closing the link; every other failure, including
      // CANCELLED, closes the client.
      if (failure && "ICON_CHUNK_TIMEOUT".equals(code)) {
        throw (SppDiagnosticClient$Failure) e;
      }
      client.linkStop = failure ? ((SppDiagnosticClient$Failure) e).code : e.getClass().getSimpleName();
      MacIds.line(client.context, "link stop " + client.linkStop);
      client.closeReason.set("live-command-write-failed");
      client.close();
      throw e;
    }
  }
}
