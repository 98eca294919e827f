/*
 * Turns one Sample of the phone's weather into the band's two weather payloads: current for 10/0
 * and forecast for 10/1. Both payloads share metadata, which stamps the publication time in the
 * sample's own zone and carries the place names. celsius turns temperatures into whole degrees
 * Celsius. Conditions pass through BleV1Codec.fromOHealth. Each method returns a Weather builder
 * rather than a command, so the caller wraps and sends it.
 */
package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ForecastEntries;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ForecastEntries$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ForecastEntry;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$ForecastEntry$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Weather;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Weather$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherCurrent;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherCurrent$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherForecast;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherForecast$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherMetadata;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherMetadata$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherRange;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherRange$Builder;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherUnitValue;
import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$WeatherUnitValue$Builder;

/** Builds the band's weather messages (commands 10/0 and 10/1) from a sample of the phone's weather source. */
public final class BandWeatherEncoder {
    /** A place's weather as the source gives it; conditions are in OHealth's numbering, the optional values null when absent. */
    public static final class Sample {
        /**
         * The publication instant in epoch milliseconds. metadata formats it in the zone that
         * timezone names.
         */
        public long publishedAtMs;
        public Double temperature, pressure;
        public Integer uvIndex, windDegree, humidityPercent, aqi, windPower;
        /** Temperature unit: "f" is Fahrenheit, anything else Celsius. timezone: an hour offset such as "5.5" or a zone id. */
        public String unit, timezone, cityName, locationName, locationKey;
        public int conditionCode;
        /**
         * Defaults to an empty list, so a sample with no days yields a forecast with no entries.
         */
        public List<Day> daily = List.of();
        /** The source's own place (the phone's location) rather than a city the band lists. */
        public boolean currentLocation;
    }

    /** One forecast day: its local start, day and night conditions (OHealth's numbering) and temperatures. */
    public static final class Day {
        public long timeMs;
        public int dayCode, nightCode;
        /**
         * Kept in the sample's unit. forecast converts them through celsius.
         */
        public double minTemp, maxTemp;

        public Day(long timeMs, int dayCode, int nightCode, double minTemp, double maxTemp) {
            this.timeMs = timeMs;
            this.dayCode = dayCode;
            this.nightCode = nightCode;
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
        }
    }

    private BandWeatherEncoder() {
    }

    /** The {@code current} weather for command 10/0. */
    public static XiaomiProto$Weather$Builder current(Sample sample) {
        // Each optional value is set only when it is non-null, so an absent reading leaves its
        // field unset rather than zero.
        XiaomiProto$WeatherCurrent$Builder builder = XiaomiProto$WeatherCurrent.newBuilder();
        XiaomiProto$WeatherCurrent current = (XiaomiProto$WeatherCurrent) builder.copyOnWriteInstance();
        current.setMetadata(metadata(sample));
        current.setWeatherCondition(BleV1Codec.fromOHealth(sample.conditionCode));
        // Always converted to whole degrees Celsius and labelled ℃, whatever the sample's unit.
        if (sample.temperature != null) current.setTemperature(unitValue("℃", celsius(sample.temperature, sample.unit)));
        if (sample.humidityPercent != null) current.setHumidity(unitValue("%", sample.humidityPercent));
        // the wind's unit carries its direction in degrees, its value the wind power (Beaufort level)
        if (sample.windPower != null) {
            // With no degree, the unit is an empty string. With no wind power, nothing is sent
            // even if a degree is known.
            current.setWind$1(unitValue(sample.windDegree == null ? "" : sample.windDegree.toString(), sample.windPower));
        }
        if (sample.uvIndex != null) current.setUv(unitValue("", sample.uvIndex));
        if (sample.aqi != null) current.setAqi$1$1(unitValue("", sample.aqi));
        // Sent as a float with no unit and no conversion.
        if (sample.pressure != null) current.setPressure(sample.pressure.floatValue());
        XiaomiProto$Weather$Builder weather = XiaomiProto$Weather.newBuilder();
        ((XiaomiProto$Weather) weather.copyOnWriteInstance()).setCurrent((XiaomiProto$WeatherCurrent) builder.build());
        return weather;
    }

    /** The {@code forecast} for command 10/1: an entry per day of the sample, temperatures max to min, conditions day to night. */
    public static XiaomiProto$Weather$Builder forecast(Sample sample) {
        XiaomiProto$ForecastEntries$Builder entries = XiaomiProto$ForecastEntries.newBuilder();
        for (Day day : sample.daily) {
            XiaomiProto$ForecastEntry$Builder builder = XiaomiProto$ForecastEntry.newBuilder();
            XiaomiProto$ForecastEntry entry = (XiaomiProto$ForecastEntry) builder.copyOnWriteInstance();
            // The range runs from max to min. For example, maxTemp 77 and minTemp 59 with unit "f"
            // give 25 to 15.
            entry.setTemperatureRange(range(celsius(day.maxTemp, sample.unit), celsius(day.minTemp, sample.unit)));
            // The day condition comes first and the night condition second, each mapped from
            // OHealth's numbering.
            entry.setConditionRange(range(BleV1Codec.fromOHealth(day.dayCode), BleV1Codec.fromOHealth(day.nightCode)));
            entry.setTemperatureSymbol();
            ((XiaomiProto$ForecastEntries) entries.copyOnWriteInstance()).addEntry$1((XiaomiProto$ForecastEntry) builder.build());
        }
        XiaomiProto$WeatherForecast$Builder builder = XiaomiProto$WeatherForecast.newBuilder();
        XiaomiProto$WeatherForecast forecast = (XiaomiProto$WeatherForecast) builder.copyOnWriteInstance();
        forecast.setMetadata$1(metadata(sample));
        forecast.setEntries((XiaomiProto$ForecastEntries) entries.build());
        XiaomiProto$Weather$Builder weather = XiaomiProto$Weather.newBuilder();
        ((XiaomiProto$Weather) weather.copyOnWriteInstance()).setForecast((XiaomiProto$WeatherForecast) builder.build());
        return weather;
    }

    private static XiaomiProto$WeatherMetadata metadata(Sample sample) {
        XiaomiProto$WeatherMetadata$Builder builder = XiaomiProto$WeatherMetadata.newBuilder();
        XiaomiProto$WeatherMetadata metadata = (XiaomiProto$WeatherMetadata) builder.copyOnWriteInstance();
        // An ISO time with offset, in the sample's zone. For example, timezone "5.5" prints the
        // instant with +05:30.
        metadata.setPublicationTimestamp(DateTimeFormatter.ISO_OFFSET_DATE_TIME
                .format(Instant.ofEpochMilli(sample.publishedAtMs).atZone(zone(sample.timezone))));
        // The city and location names are set as given. The location key is set only when present,
        // and the current-location flag only when true.
        metadata.setCityName(sample.cityName);
        metadata.setLocationName(sample.locationName);
        if (sample.locationKey != null) metadata.setLocationKey(sample.locationKey);
        if (sample.currentLocation) metadata.setIsCurrentLocation();
        return (XiaomiProto$WeatherMetadata) builder.build();
    }

    private static ZoneId zone(String timezone) {
        try {
            // First reads the value as hours: "5.5" × 3600 = 19800 seconds, which is +05:30; "-3"
            // gives -03:00.
            return ZoneOffset.ofTotalSeconds((int) Math.round(Double.parseDouble(timezone) * 3600D));
        } catch (RuntimeException notHours) {
            // Anything that is not a number of hours within the offset range, null included, is
            // next tried as a zone id such as "Asia/Kolkata". If that fails too, the zone is UTC.
            try {
                return ZoneId.of(timezone);
            } catch (RuntimeException invalid) {
                return ZoneOffset.UTC;
            }
        }
    }

    private static int celsius(double value, String unit) {
        // Only a unit of exactly "f" is converted; for example, 68 becomes (68 − 32) × 5 / 9 = 20.
        // Any other unit passes through unchanged. Math.round rounds halves up, so 20.5 gives 21
        // and −0.5 gives 0.
        return (int) Math.round("f".equals(unit) ? (value - 32D) * 5D / 9D : value);
    }

    /**
     * Pairs a unit string with an int value. Callers pass "" when there is no unit.
     */
    private static XiaomiProto$WeatherUnitValue unitValue(String unit, int value) {
        XiaomiProto$WeatherUnitValue$Builder builder = XiaomiProto$WeatherUnitValue.newBuilder();
        XiaomiProto$WeatherUnitValue unitValue = (XiaomiProto$WeatherUnitValue) builder.copyOnWriteInstance();
        unitValue.setUnit$1(unit);
        unitValue.setValue$1(value);
        return (XiaomiProto$WeatherUnitValue) builder.build();
    }

    /**
     * from and to are stored in that order. forecast passes max then min for temperatures, and day
     * then night for conditions.
     */
    private static XiaomiProto$WeatherRange range(int from, int to) {
        XiaomiProto$WeatherRange$Builder builder = XiaomiProto$WeatherRange.newBuilder();
        XiaomiProto$WeatherRange range = (XiaomiProto$WeatherRange) builder.copyOnWriteInstance();
        range.setFrom$1(from);
        range.setTo$1(to);
        return (XiaomiProto$WeatherRange) builder.build();
    }
}
