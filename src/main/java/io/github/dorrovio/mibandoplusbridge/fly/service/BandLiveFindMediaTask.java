/*
 * Handles one band command for BandLiveService, with the branch chosen by the kind byte: kind 0
 * looks for a find-phone request, and any other kind looks for a music request. The creator must
 * set service and command before run, because neither is checked here. Music requests go to
 * PhoneMusic.handle first and reach NativeMusic.dispatch only when that call returns false.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.notify.FindPhone;
import io.github.dorrovio.mibandoplusbridge.fly.notify.NativeMusic;
import io.github.dorrovio.mibandoplusbridge.fly.notify.PhoneMusic;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$MediaKey;

final class BandLiveFindMediaTask implements Runnable {
    final byte kind;
    BandLiveService service;
    XiaomiProto$Command command;

    BandLiveFindMediaTask(byte kind) { this.kind = kind; }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                XiaomiProto$Command command = this.command;
                // Only type 2, subtype 17 with a system payload counts here. A find-device value
                // of 0 is passed to FindPhone.dispatch as true, and any other value as false.
                if (command.getType() == 2 && command.getSubtype() == 17 && command.hasSystem()) {
                    FindPhone.dispatch(service, command.getSystem().getFindDevice() == 0);
                }
            }
            default -> {
                XiaomiProto$Command command = this.command;
                if (command.getType() == 18) {
                    int subtype = command.getSubtype();
                    // Subtype 0 carries no media key, so key and volume go out as 0 with the first
                    // flag true.
                    if (subtype == 0) {
                        if (!PhoneMusic.handle(true, 0, 0)) {
                            NativeMusic.dispatch(service, 0, 0, true);
                        }
                    } else if (subtype == 2 && command.hasMusic() && command.getMusic().hasMediaKey()) {
                        // Subtype 2 forwards the band's own key and volume, with the first flag
                        // false.
                        XiaomiProto$MediaKey mediaKey = command.getMusic().getMediaKey();
                        if (!PhoneMusic.handle(false, mediaKey.getKey(), mediaKey.getVolume())) {
                            NativeMusic.dispatch(service, mediaKey.getKey(), mediaKey.getVolume(), false);
                        }
                    }
                }
            }
        }
    }
}
