package io.github.dorrovio.mibandoplusbridge.fly.notify;

import io.github.dorrovio.mibandoplusbridge.fly.service.LiveHistorySync;

import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.function.BiConsumer;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

public final class CompletionCallback implements BiConsumer<Object, Object> {
	// Size in bytes of one health file id in the listing.
	private static final int FILE_ID_SIZE = 7;

	/**
	 * Selects the handler: 0 for a gate send, 1 for a health file listing, anything else for a
	 * download request.
	 */
	private final byte kind;
	public Object target;
	public long token;

	public CompletionCallback(byte kind) {
		this.kind = kind;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void accept(Object value, Object error) {
		switch (kind) {
			case 0 -> {
				var gate = (PhoneCallGate) target;
				var generation = token;
				var void_ = (Void) value;
				var throwable = (Throwable) error;
				synchronized (gate) {
					// A completion for an older send is ignored.
					if (generation != gate.revision) return;
				}
			}
			case 1 -> {
				var sync = (LiveHistorySync) target;
				var generation = token;
				var result = (XiaomiProto$Command) value;
				var throwable = (Throwable) error;
				// Ignore results once the sync stopped or a newer run started.
				if (!sync.busy || generation != sync.generation) return;
				sync.listing = false;
				if (throwable != null) {
					sync.fail("HEALTH_LIST_FAILED");
					return;
				}
				var fileIds = result.hasHealth() && result.getHealth().hasActivityRequestFileIds()
						? result.getHealth().getActivityRequestFileIds().toByteArray() : new byte[0];
				// Ids are 7 bytes each: 21 bytes give 3 ids, 20 bytes are rejected.
				if (fileIds.length % FILE_ID_SIZE != 0) {
					sync.fail("HEALTH_FILE_LIST_INVALID");
					return;
				}
				var seen = new HashSet<String>();
				for (int offset = 0; offset < fileIds.length; offset += FILE_ID_SIZE) {
					var id = Arrays.copyOfRange(fileIds, offset, offset + FILE_ID_SIZE);
					// Byte arrays compare by identity, so hex strings serve as set keys.
					var key = HexFormat.of().formatHex(id);
					// Skips ids already stored and repeats within this listing.
					if (!sync.stored.contains(key) && seen.add(key)) sync.remaining.addLast(id);
				}
				sync.nextBatch(generation);
			}
			default -> {
				var sync = (LiveHistorySync) target;
				var generation = token;
				var void_ = (Void) value;
				var throwable = (Throwable) error;
				// Success needs no action; only a failure in the current run ends the sync.
				if (sync.busy && generation == sync.generation && throwable != null)
					sync.fail("HEALTH_DOWNLOAD_REQUEST_FAILED");
			}
		}
	}
}
