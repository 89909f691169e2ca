/*
 * Builds Jackson ObjectMapper instances that share one platform setup: Java 8 optional and
 * parameter-name support, java.time and money modules, a custom start/end object mapping for
 * ThreeTen-Extra Interval, and relaxed failure settings. Both convenience overloads create a fresh
 * mapper and hand it to of(ObjectMapper), which changes that mapper in place and returns it.
 * Building a mapper also registers a "kWh" currency unit in the global Monetary registry, so that
 * state is shared by every mapper built here.
 */
package uk.co.pelmedor.platform.common.jackson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.money.Monetary;

import org.javamoney.moneta.CurrencyUnitBuilder;
import org.threeten.extra.Interval;
import org.zalando.jackson.datatype.money.MoneyModule;

/**
 * Holds only static factory methods; being abstract keeps it from being instantiated.
 */
public abstract class PlatformObjectMapperFactory {

    public static ObjectMapper of(){
        return of(new ObjectMapper());
    }

    public static ObjectMapper of(JsonFactory jsonFactory) {
        return of(new ObjectMapper(jsonFactory));
    }

    /**
     * Mutates the passed mapper rather than copying it, so callers receive the same instance back
     * with all modules and features applied.
     */
    public static ObjectMapper of(ObjectMapper objectMapper) {

        // Use Java-8 Module
        objectMapper.registerModule(new Jdk8Module());      // New Java-8 Datatypes
        objectMapper.registerModule(new ParameterNamesModule());

        // Use JSR-310 Module
        objectMapper.registerModule(new JavaTimeModule()); // New Java-8 Date & Time API

        // Use ThreetenExtra Module
        final SimpleModule threeTenExtrasModule = new SimpleModule();
        threeTenExtrasModule.addSerializer(Interval.class, IntervalSerializer.of());
        threeTenExtrasModule.addDeserializer(Interval.class, IntervalDeserializer.of());
        objectMapper.registerModule(threeTenExtrasModule);

        // Use Money Module
        objectMapper.registerModule(new MoneyModule());
        // Builds the unit only when it is absent, because build(true) registers it globally and
        // later calls find it already present.
        if(!Monetary.isCurrencyAvailable("kWh")) {
            // Three default fraction digits, so a kWh amount keeps thousandths, for example 1.234
            // kWh.
            CurrencyUnitBuilder.of("kWh", "platform-common").setDefaultFractionDigits(3).build(true);
        }

        // ISO 8601 (instead of timestamp)
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false); // Java 8 Date & Time Module: Use ISO8601 date format not timestamp

        // Ignore unknown property values?
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Accept EmptyBeans...
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        // Accept Empty String As Null
        objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);

        // Registered after JavaTimeModule; Jackson gives later-registered modules precedence, so
        // these ISO_LOCAL_TIME handlers govern LocalTime, writing 09:30:15 as "09:30:15".
        final SimpleModule simpleModule = new SimpleModule();
        simpleModule.addSerializer(LocalTime.class, new LocalTimeSerializer(DateTimeFormatter.ISO_LOCAL_TIME));
        simpleModule.addDeserializer(LocalTime.class, new LocalTimeDeserializer(DateTimeFormatter.ISO_LOCAL_TIME));
        objectMapper.registerModule(simpleModule);

        return objectMapper;
    }

    ////////////////////////////
    // 3rd Party Module Tweaks
    ////////////////////////////

    private static final class IntervalSerializer extends JsonSerializer<Interval> {
        static IntervalSerializer of() {
            return new IntervalSerializer();
        }

        @Override
        public void serialize(final Interval value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
            gen.writeStartObject();

            gen.writeFieldName("start");
            InstantSerializer.INSTANCE.serialize(value.getStart(), gen, serializers);

            gen.writeFieldName("end");
            InstantSerializer.INSTANCE.serialize(value.getEnd(), gen, serializers);

            gen.writeEndObject();
        }
    }

    private static final class IntervalDeserializer extends JsonDeserializer<Interval> {
        static IntervalDeserializer of() {
            return new IntervalDeserializer();
        }

        @Override
        public Interval deserialize(final JsonParser jsonParser, final DeserializationContext ctx) throws IOException {
            if (!jsonParser.isExpectedStartObjectToken()) {
                throw new JsonParseException(jsonParser, "Expected Interval Object");
            }

            // Moves from START_OBJECT onto the first field name.
            jsonParser.nextToken();
            if (jsonParser.currentTokenId() != JsonTokenId.ID_FIELD_NAME || !"start".equals(jsonParser.getCurrentName())) {
                throw new JsonParseException(jsonParser, "Expected Interval 'start' field");
            }

            // Steps onto the value token, because the Instant deserializer expects the parser to
            // sit on the value itself.
            jsonParser.nextToken();
            final Instant start = InstantDeserializer.INSTANT.deserialize(jsonParser, ctx);

            jsonParser.nextToken();
            if (jsonParser.currentTokenId() != JsonTokenId.ID_FIELD_NAME || !"end".equals(jsonParser.getCurrentName())) {
                throw new JsonParseException(jsonParser, "Expected Interval 'end' field");
            }

            jsonParser.nextToken();
            final Instant end = InstantDeserializer.INSTANT.deserialize(jsonParser, ctx);

            // Checks that the object closes here, leaving the parser on END_OBJECT as Jackson
            // expects when a deserializer returns.
            jsonParser.nextToken();
            if (jsonParser.currentTokenId() != JsonTokenId.ID_END_OBJECT) {
                throw new JsonParseException(jsonParser, "Unexpected additional content in Interval");
            }
            // Interval.of rejects an end before the start with a DateTimeException, so
            // {"start":"2020-01-02T00:00:00Z","end":"2020-01-01T00:00:00Z"} fails at this line.
            return Interval.of(start, end);
        }
    }

}
