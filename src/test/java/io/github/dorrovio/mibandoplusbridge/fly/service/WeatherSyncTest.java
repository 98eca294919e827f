/*
 * Drives the weather exchange as the app runs it: a ServiceHarness registers a band, starts
 * BandLiveService and waits for its session. The tests then read the type-10 commands the band
 * received, in order, to check which weather messages went out and what they held. The band's
 * reply to 10/5 comes from bandCities, and the weather comes from the source that
 * WeatherSourceHarness registers, so expected temperatures follow its hour-less-5 rule. Other
 * tests call WeatherSync directly for the text snapshot and for the error codes of stale or
 * missing samples, and one runs the tick action with no live queue.
 */
package io.github.dorrovio.mibandoplusbridge.fly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static standin.StandInBand.msg;

import io.github.dorrovio.mibandoplusbridge.fly.protocol.BandWeatherEncoder.Sample;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.BleV1Codec;
import io.github.dorrovio.mibandoplusbridge.fly.protocol.ProtoFields;
import io.github.dorrovio.mibandoplusbridge.fly.voice.WeatherConversationContext;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto$Command;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBand;

/** The weather push, its tick and the snapshot, run as the app runs them (the service harness, the stand-in band and source). */
@RunWith(RobolectricTestRunner.class)
public class WeatherSyncTest {
    private final ServiceHarness harness = new ServiceHarness();

    @After
    public void close() {
        // Destroys any service the test created and clears BandLiveService.instance, so the next
        // test cannot find this one's service.
        harness.close();
    }

    /** The band answers 10/5 with these cities (code, name pairs). */
    private void bandCities(String... cities) {
        // Expects an even count; each code and name pair becomes one city in the band's reply.
        for (int i = 0; i < cities.length; i += 2) {
            harness.band.cities.add(new String[] {cities[i], cities[i + 1]});
        }
    }

    /** The command of (10, subtype) the band got, the main looper running while it waits. */
    private ProtoFields sent(int subtype) throws Exception {
        // The command only goes out as the main looper runs the service's work, so the looper is
        // kept running until the command appears.
        ServiceHarness.await(() -> harness.band.received.stream()
                .anyMatch(command -> command.getType() == 10 && command.getSubtype() == subtype), 10_000);
        return new ProtoFields(harness.band.await(10, subtype, 0).toByteArray());
    }

    /** The weather message of the command of (10, subtype) the band got. */
    private ProtoFields sentWeather(int subtype) throws Exception {
        // Field 12 of the command is the weather payload, and callers read deeper into it by field
        // number.
        return sent(subtype).message(12);
    }

    private BandLiveService connect() throws Exception {
        // The pairing, ownership and socket are put in place before the service starts and looks
        // for them.
        harness.registerBand();
        BandLiveService.start(harness.app);
        return harness.awaitSession();
    }

    @Test
    public void bandRequestAtConnectPushesEachCitysWeather() throws Exception {
        bandCities("101010100", "北京");
        // the band asks for weather (10/3) once the link is up
        connect();
        // The app first sends 10/5 to learn the band's cities; weather commands follow.
        sent(5);
        int hour = WeatherSourceHarness.hour();
        ProtoFields current = sentWeather(0).message(1);
        // The current condition is in the band's numbering, converted from the source's code by
        // BleV1Codec.fromOHealth, and the temperature is the hour less 5.
        assertEquals(BleV1Codec.fromOHealth(WeatherSourceHarness.code(hour)), current.varint(2));
        assertEquals(hour - 5, current.message(3).sint(2));
        // Subtype 1 carries the forecast with one repeated entry per day: two here, from today's
        // 24 hours and tomorrow's noon hour, while yesterday's single hour adds none.
        List<ProtoFields> days = sentWeather(1).message(2).message(2).messages(1);
        assertEquals(2, days.size());
        // today: 18 °C down to -5 °C, clear (0) by day, haze (53, the band's 18) by night; tomorrow rain (7) at 3 °C
        int[][] expected = {{18, -5, 0, 18}, {3, 3, 7, 7}};
        // For each day, message 3 holds the high then the low, and message 2 the day condition
        // then the night condition.
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], days.get(i).message(3).sint(1));
            assertEquals(expected[i][1], days.get(i).message(3).sint(2));
            assertEquals(expected[i][2], days.get(i).message(2).sint(1));
            assertEquals(expected[i][3], days.get(i).message(2).sint(2));
        }
    }

    @Test
    public void tickPushesAndComesBackIn30Minutes() throws Exception {
        bandCities("101010100", "北京");
        BandLiveService service = connect();
        // the session's opening sets the first weather deadline (30 min on); after the band's own
        // request has been served it is made due
        ServiceHarness.await(() -> service.nextWeatherAt != 0, 5_000);
        sentWeather(1);
        // A deadline one nanosecond in the past makes the next tick treat it as due, with no
        // 30-minute wait.
        service.nextWeatherAt = System.nanoTime() - 1;
        // tick runs on the service's coordinator, as the service itself runs it, not on the test
        // thread.
        service.coordinator.execute(service::tick);
        // The second round repeats the first exactly: cities, current weather, forecast. With a
        // city known, no 7 is sent.
        ServiceHarness.await(() -> subtypes().equals(List.of(5, 0, 1, 5, 0, 1)), 10_000);
        // After the push the deadline sits about 30 minutes ahead again; 29 leaves a minute for
        // the run itself.
        assertTrue(service.nextWeatherAt - System.nanoTime() > TimeUnit.MINUTES.toNanos(29));
    }

    @Test
    public void snapshotFormatsTheSourcesWeatherNow() {
        // Only the weather source is registered, because the snapshot needs no band or service.
        WeatherSourceHarness.register();
        int hour = WeatherSourceHarness.hour();
        String text = WeatherConversationContext.format(WeatherSync.freshSample(new WeatherSync(harness.app).snapshot()));
        assertTrue(text, text.contains("现在：" + WeatherConversationContext.conditionName(WeatherSourceHarness.code(hour))
                + "，" + (hour - 5) + "°C，湿度 40%，空气质量指数 80（良），风力 3 级（东风），紫外线指数 2，气压 1021 hPa。"));
        // Today's day condition turns into its night one, with the range written low~high;
        // tomorrow's single rain hour gives 3°C~3°C.
        assertTrue(text, text.contains("预报：" + WeatherConversationContext.DATE.format(WeatherSourceHarness.today())
                + " 晴转薄雾，-5°C~18°C；" + WeatherConversationContext.DATE.format(WeatherSourceHarness.today().plusDays(1))
                + " 小雨，3°C~3°C。"));
    }

    @Test
    public void missingOrStaleWeatherFailsWithACodeThatWrappersKeep() {
        Sample stale = new Sample();
        // A sample stamped three hours and one millisecond ago must fail as WEATHER_STALE.
        stale.publishedAtMs = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3) - 1;
        assertEquals("WEATHER_STALE", assertThrows(IllegalStateException.class, () -> WeatherSync.freshSample(stale)).getMessage());
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> WeatherSync.freshSample(null));
        // code reaches through the CompletionException and ExecutionException to the
        // IllegalStateException's message; for the IOException it yields the simple class name
        // instead.
        assertEquals("WEATHER_UNAVAILABLE", WeatherSync.code(new CompletionException(new ExecutionException(missing))));
        assertEquals("IOException", WeatherSync.code(new ExecutionException(new IOException("socket closed"))));
    }

    @Test
    public void withoutCitiesTheOwnPlaceIsSetFirstAndAnUnaskedCitiesReplySendsNothing() throws Exception {
        // No bandCities call, so the band's reply to 10/5 lists no city.
        connect();
        // With no cities the app first sets its own place with 10/7, whose field 5 holds the place
        // code and then the name.
        ProtoFields location = sentWeather(7).message(5);
        assertEquals("101010100", location.string(1));
        assertEquals("北京", location.string(2));
        assertEquals(1, sentWeather(0).message(1).message(1).varint(5));
        sentWeather(1);
        // Four commands so far: 5, 7, 0, 1.
        ServiceHarness.await(() -> subtypes().size() == 4, 10_000);
        // A 10/5 reply that nobody asked for must send nothing. The 10/3 request after it starts a
        // full round again.
        harness.band.push(msg(1, 10, 2, 5, 12, msg(4, msg(1, msg(1, "101010100", 2, "北京")))));
        harness.band.push(msg(1, 10, 2, 3));
        ServiceHarness.await(() -> subtypes().size() == 8, 10_000);
        // The second round sends 7 again, showing the unasked city list was not taken as the
        // band's cities.
        assertEquals(List.of(5, 7, 0, 1, 5, 7, 0, 1), subtypes());
    }

    /** The subtypes of the weather commands (type 10) the band got, in order. */
    private List<Integer> subtypes() {
        // Every type-10 command in arrival order, whatever its subtype.
        return harness.band.received.stream()
                .filter(command -> command.getType() == 10).map(XiaomiProto$Command::getSubtype).toList();
    }

    @Test
    public void withoutALiveQueueNothingIsAsked() {
        // No registerBand, so the service has no pairing or socket and never gets a command queue.
        BandLiveService.start(harness.app);
        BandLiveService service = harness.runStartedServices();
        // The action is wired by hand to the service's WeatherSync and run on the test thread.
        WeatherSyncCommandAction tick = new WeatherSyncCommandAction((byte) 1);
        tick.weatherSync = service.weatherSync;
        tick.run();
        // With no queue the tick must not start asking for cities, so awaitingCities stays false.
        assertFalse(service.weatherSync.awaitingCities);
    }
}
