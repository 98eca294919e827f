package io.github.dorrovio.mibandoplusbridge.fly.service;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

/**
 * Weather work on the WeatherSync worker: kind 0 a type-10 command from the band (citiesReply is
 * fixed at receipt), 1 the service tick's push.
 */
public final class WeatherSyncCommandAction implements Runnable {
    public final byte kind;
    public WeatherSync weatherSync;
    public XiaomiProto$Command command;
    public boolean citiesReply;

    public WeatherSyncCommandAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (weatherSync.closed) return;
        switch (kind) {
            case 0 -> {
                if (citiesReply) weatherSync.awaitingCities = false;
                MacIds.line(weatherSync.context, "WEATHER_RX subtype=" + command.getSubtype() + " cities=" + citiesReply);
                // the band's 10/3 (at connect, or its weather page opened) asks for a push; others are only logged
                if (citiesReply) {
                    weatherSync.push(command);
                } else if (command.getSubtype() == 3) {
                    weatherSync.requestCities();
                }
            }
            default -> {
                MacIds.line(weatherSync.context, "WEATHER_TICK");
                weatherSync.requestCities();
            }
        }
    }
}
