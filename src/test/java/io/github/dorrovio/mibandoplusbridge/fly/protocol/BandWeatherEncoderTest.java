package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Day;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Sample;
import java.time.Instant;
import java.util.List;
import org.junit.Test;

public class BandWeatherEncoderTest {
    private static Sample sample() {
        Sample sample = new Sample();
        sample.publishedAtMs = Instant.parse("2026-12-17T08:00:00Z").toEpochMilli();
        sample.timezone = "Asia/Shanghai";
        sample.unit = "c";
        sample.cityName = "北京";
        sample.locationName = "海淀";
        sample.locationKey = "101010100";
        sample.conditionCode = 53;
        sample.temperature = 5.6;
        sample.humidityPercent = 40;
        sample.windPower = 3;
        sample.windDegree = 90;
        sample.uvIndex = 2;
        sample.aqi = 80;
        sample.pressure = 1021.5;
        return sample;
    }

    @Test
    public void fromOHealthKeepsTheSharedListAndMapsTheRest() {
        int[][] table = {{0, 0}, {33, 33}, {49, 32}, {57, 32}, {58, 32}, {53, 18}, {56, 18}, {301, 7}, {302, 33},
                {34, 99}, {52, 99}, {-1, 99}};
        for (int[] row : table) assertEquals("code " + row[0], row[1], BleV1Codec.fromOHealth(row[0]));
    }

    @Test
    public void currentCarriesTheSampleAsTheBandReadsIt() throws Exception {
        ProtoFields current = new ProtoFields(BandWeatherEncoder.current(sample()).build().toByteArray()).message(1);
        ProtoFields metadata = current.message(1);
        assertEquals("2026-12-17T16:00:00+08:00", metadata.string(1));
        assertEquals("北京", metadata.string(2));
        assertEquals("海淀", metadata.string(3));
        assertEquals("101010100", metadata.string(4));
        assertFalse(metadata.has(5));
        assertEquals(18, current.varint(2));
        assertEquals("℃", current.message(3).string(1));
        assertEquals(6, current.message(3).sint(2));
        assertEquals(40, current.message(4).sint(2));
        assertEquals("90", current.message(5).string(1));
        assertEquals(3, current.message(5).sint(2));
        assertEquals(2, current.message(6).sint(2));
        assertEquals(80, current.message(7).sint(2));
        assertEquals(1021.5f, current.fixed32(9), 0f);
    }

    @Test
    public void forecastHasAnEntryPerDayInCelsius() throws Exception {
        Sample sample = sample();
        sample.unit = "f";
        sample.daily = List.of(new Day(0, 0, 1, 23, 77), new Day(86_400_000L, 301, 302, 14, 32));
        ProtoFields forecast = new ProtoFields(BandWeatherEncoder.forecast(sample).build().toByteArray()).message(2);
        List<ProtoFields> entries = forecast.message(2).messages(1);
        assertEquals(2, entries.size());
        int[][] expected = {{0, 1, 25, -5}, {7, 33, 0, -10}};
        for (int i = 0; i < 2; i++) {
            ProtoFields entry = entries.get(i);
            assertEquals(expected[i][0], entry.message(2).sint(1));
            assertEquals(expected[i][1], entry.message(2).sint(2));
            assertEquals(expected[i][2], entry.message(3).sint(1));
            assertEquals(expected[i][3], entry.message(3).sint(2));
            assertEquals("℃", entry.string(4));
        }
    }
}
