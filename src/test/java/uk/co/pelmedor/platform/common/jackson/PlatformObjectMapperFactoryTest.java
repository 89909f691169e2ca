/*
 * These tests pin down the configuration that PlatformObjectMapperFactory applies. Times are
 * written as ISO strings, Optional is unwrapped, and constructors are bound by parameter name. An
 * Interval is a strict start/end object, and a MonetaryAmount is an amount/currency pair whose
 * scale comes from the currency. Unknown properties, empty strings and empty beans are handled
 * leniently. Every test but the entry-point one shares a single mapper.
 */
package uk.co.pelmedor.platform.common.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Optional;

import javax.money.MonetaryAmount;

import org.javamoney.moneta.Money;
import org.junit.jupiter.api.Test;
import org.threeten.extra.Interval;

class PlatformObjectMapperFactoryTest {

    /**
     * Built once with the no-argument entry point and reused by every test except
     * entryPointsConfigureTheMapper.
     */
    private static final ObjectMapper MAPPER = PlatformObjectMapperFactory.of();

    /**
     * Meter has neither a default constructor nor annotations, so reading it depends on
     * constructor binding by parameter name. Its self-typed parent lets the lenient test check how
     * an empty string maps to an object property.
     */
    static final class Meter {
        public final String id;
        public final Meter parent;

        Meter(String id, Meter parent) {
            this.id = id;
            this.parent = parent;
        }
    }

    @Test
    void entryPointsConfigureTheMapper() throws Exception {
        final JsonFactory factory = new JsonFactory();
        final ObjectMapper fromFactory = PlatformObjectMapperFactory.of(factory);
        // of(JsonFactory) builds the mapper on exactly the factory it is given.
        assertSame(factory, fromFactory.getFactory());
        final ObjectMapper given = new ObjectMapper();
        // of(ObjectMapper) configures the given instance in place and returns that same object.
        assertSame(given, PlatformObjectMapperFactory.of(given));
        for (ObjectMapper mapper : new ObjectMapper[] {PlatformObjectMapperFactory.of(), fromFactory, given}) {
            // Each of the three entry points must write Instant.EPOCH as an ISO string rather than
            // as a numeric timestamp.
            assertEquals("\"1970-01-01T00:00:00Z\"", mapper.writeValueAsString(Instant.EPOCH));
        }
    }

    @Test
    void optionalAndParameterNames() throws Exception {
        // A present Optional is written as its value, and an empty one as null.
        assertEquals("[\"a\",null]", MAPPER.writeValueAsString(new Optional<?>[] {Optional.of("a"), Optional.empty()}));
        assertEquals(Optional.of("a"), MAPPER.readValue("\"a\"", new TypeReference<Optional<String>>() {}));
        // A JSON null reads back as Optional.empty rather than as a null reference.
        assertEquals(Optional.empty(), MAPPER.readValue("null", new TypeReference<Optional<String>>() {}));
        final Meter meter = MAPPER.readValue("{\"id\":\"m1\",\"parent\":{\"id\":\"m0\"}}", Meter.class);
        assertEquals("m1", meter.id);
        assertEquals("m0", meter.parent.id);
    }

    @Test
    void javaTimeAsIsoStrings() throws Exception {
        assertEquals("\"2026-01-02T03:04:05Z\"", MAPPER.writeValueAsString(Instant.parse("2026-01-02T03:04:05Z")));
        assertEquals("\"2026-01-02\"", MAPPER.writeValueAsString(LocalDate.of(2026, 1, 2)));
        // Fractional seconds are trimmed, so 500,000,000 nanoseconds is written as .5 rather than
        // .500.
        assertEquals("\"03:04:05.5\"", MAPPER.writeValueAsString(LocalTime.of(3, 4, 5, 500_000_000)));
        assertEquals(LocalTime.of(3, 4, 5, 500_000_000), MAPPER.readValue("\"03:04:05.5\"", LocalTime.class));
    }

    @Test
    void intervalWrittenAndReadAsObject() throws Exception {
        final Interval interval = Interval.of(Instant.parse("2026-01-01T00:00:00Z"), Instant.parse("2026-01-01T00:30:00Z"));
        final String json = MAPPER.writeValueAsString(interval);
        // Start comes before end, and each is an ISO instant string.
        assertEquals("{\"start\":\"2026-01-01T00:00:00Z\",\"end\":\"2026-01-01T00:30:00Z\"}", json);
        assertEquals(interval, MAPPER.readValue(json, Interval.class));
    }

    @Test
    void intervalReadingErrors() {
        final String start = "\"start\":\"2026-01-01T00:00:00Z\"";
        final String end = "\"end\":\"2026-01-01T00:30:00Z\"";
        // The single-string ISO interval form, start/end, is rejected; only the object form is
        // accepted.
        assertEquals("Expected Interval Object", assertThrows(JsonParseException.class,
                () -> MAPPER.readValue("\"2026-01-01T00:00:00Z/2026-01-01T00:30:00Z\"", Interval.class)).getOriginalMessage());
        // Field order matters: end before start fails even though both fields are present.
        final JsonParseException misordered = assertThrows(JsonParseException.class,
                () -> MAPPER.readValue("{" + end + "," + start + "}", Interval.class));
        assertEquals("Expected Interval 'start' field", misordered.getOriginalMessage());
        // The error carries the parser location so callers can point at the bad input.
        assertNotNull(misordered.getLocation());
        // Interval reading is strict: a trailing property fails here, while unknown properties on
        // ordinary beans are ignored.
        assertEquals("Unexpected additional content in Interval", assertThrows(JsonParseException.class,
                () -> MAPPER.readValue("{" + start + "," + end + ",\"x\":1}", Interval.class)).getOriginalMessage());
        // The start of 01:00 lies after the end of 00:30, so Interval.of throws DateTimeException,
        // which surfaces unwrapped.
        assertThrows(DateTimeException.class,
                () -> MAPPER.readValue("{\"start\":\"2026-01-01T01:00:00Z\"," + end + "}", Interval.class));
    }

    @Test
    void moneyWithKwhCurrency() throws Exception {
        final String euros = MAPPER.writeValueAsString(Money.of(12.3, "EUR"));
        // EUR has two fraction digits, so 12.3 is written as 12.30.
        assertEquals("{\"amount\":12.30,\"currency\":\"EUR\"}", euros);
        assertEquals(Money.of(12.3, "EUR"), MAPPER.readValue(euros, MonetaryAmount.class));
        final String energy = MAPPER.writeValueAsString(Money.of(12.3, "kWh"));
        // kWh is written with three decimals, 12.300, so its scale differs from that of EUR.
        assertEquals("{\"amount\":12.300,\"currency\":\"kWh\"}", energy);
        assertEquals(Money.of(12.3, "kWh"), MAPPER.readValue(energy, MonetaryAmount.class));
    }

    @Test
    void lenientReadingAndWriting() throws Exception {
        // The unknown property is ignored, and an empty string for the object-valued parent
        // becomes null.
        final Meter meter = MAPPER.readValue("{\"id\":\"m1\",\"parent\":\"\",\"unknown\":1}", Meter.class);
        assertEquals("m1", meter.id);
        assertNull(meter.parent);
        // A bean with no properties writes {} instead of throwing, which is what Jackson does by
        // default.
        assertEquals("{}", MAPPER.writeValueAsString(new Object()));
    }
}
