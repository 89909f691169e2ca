/*
 * Binds standard input to an array of Reading using the mapper from
 * PlatformObjectMapperFactory.of(). The same mapper writes the output, so reading and writing
 * share one configuration. Reading has no setters or annotations, so it is filled through its
 * constructor.
 */
package uk.co.pelmedor.platform.common.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalTime;
import java.util.Optional;

import javax.money.MonetaryAmount;

import org.threeten.extra.Interval;

/**
 * Reads a JSON array of meter readings from standard input, prints one line per reading, then
 * writes the array back as JSON. Run with: mvn -q test-compile exec:java < readings.json
 */
public final class PlatformObjectMapperExample {

    public static final class Reading {
        public final String meter;
        public final Interval period;
        public final MonetaryAmount energy;
        public final LocalTime readAt;
        public final Optional<String> note;

        public Reading(String meter, Interval period, MonetaryAmount energy, LocalTime readAt, Optional<String> note) {
            this.meter = meter;
            this.period = period;
            this.energy = energy;
            this.readAt = readAt;
            this.note = note;
        }
    }

    public static void main(String[] args) throws IOException {
        final ObjectMapper mapper = PlatformObjectMapperFactory.of();
        final Reading[] readings;
        try {
            // Only JSON parse and binding errors are caught; they are reported with exit status 1.
            // Any other IOException from standard input propagates out of main.
            readings = mapper.readValue(System.in, Reading[].class);
        } catch (JsonProcessingException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // This line is never reached after exit, but the compiler needs it to treat the final
            // readings as definitely assigned below.
            return;
        }
        for (Reading reading : readings) {
            // The duration prints in ISO-8601 form, so a half-hour period gives PT30M.
            System.out.println(reading.meter + ": " + reading.period.toDuration() + ", " + reading.energy);
        }
        System.out.println(mapper.writeValueAsString(readings));
    }
}
