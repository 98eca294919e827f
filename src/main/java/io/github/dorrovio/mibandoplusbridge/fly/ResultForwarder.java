/*
 * BiConsumer for whenComplete callbacks, picked by kind. Kind 0 routes a device log outcome to a
 * DeviceLogActivity's main handler. Kind 1 logs a NotifyFlow transport failure. Any other kind
 * copies the outcome into a target CompletableFuture.
 */
package io.github.dorrovio.mibandoplusbridge.fly;

import com.ralbevio.coui.host.PostedAppTask;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.XiaomiMassReceive$Result;
import io.github.dorrovio.mibandoplusbridge.fly.service.BandLiveService;

import java.lang.invoke.VarHandle;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import io.github.dorrovio.mibandoplusbridge.fly.notify.NotifyFlow;

public final class ResultForwarder implements BiConsumer {
    public Object target;
    private final byte kind;

    public ResultForwarder(byte kind) {
        this.kind = kind;
    }

    ResultForwarder bind(Object owner) {
        this.target = owner;
        VarHandle.storeStoreFence();
        return this;
    }

    @Override
    public void accept(Object value, Object failure) {
        Object target = this.target;
        // whenComplete passes a null failure on success.
        var error = (Throwable) failure;
        switch (kind) {
            case 0 -> {
                var activity = (DeviceLogActivity) target;
                var main = activity.main;
                // A failure is posted as PostedAppTask kind 7; a result starts the save chain as
                // DeviceLogSaveTask kind 0.
                if (error != null) {
                    var failed = new PostedAppTask((byte) 7);
                    failed.owner = activity;
                    failed.argument = error;
                    VarHandle.storeStoreFence();
                    main.post(failed);
                } else {
                    main.post(new DeviceLogSaveTask((byte) 0)
                            .bind(activity, (XiaomiMassReceive$Result) value));
                }
            }
            case 1 -> {
                var flow = (NotifyFlow) target;
                if (error != null) {
                    String message = error.getMessage();
                    // log only code-like messages, otherwise the exception type
                    String reason = message == null || !message.matches("[A-Z][A-Z0-9_]{1,80}")
                            ? error.getClass().getSimpleName() : message;
                    MacIds.line((BandLiveService) flow.block, "VOICE_AIVS transport-failed ".concat(reason));
                }
            }
            default -> {
                var exportResult = (CompletableFuture) target;
                // Success completes the target with null, so value is discarded.
                if (error == null) exportResult.complete(null);
                else exportResult.completeExceptionally(error);
            }
        }
    }
}
