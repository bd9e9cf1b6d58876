/*
 * Stores a list of Interval objects in one long text column as JSON and restores each element as
 * the subclass it was written as. ORMLite calls javaToSqlArg and sqlArgToJava, which pass through
 * the two public codec methods and the shared Gson in the companion. That Gson hands every
 * Interval to IntervalAdapter, which wraps its fields in a type and data object. The fields
 * themselves go through a second Gson whose only addition is writing ZonedDateTime as text.
 */
package norlator.mobile.wub.de.apothekeelixier.persistence

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.StringType
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalFromTo
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalHourly
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalManual
import org.threeten.bp.ZonedDateTime
import java.lang.reflect.Type

/**
 * ORMLite persister that stores a list of intervals as one JSON text column, keeping each element's subclass
 * (and null elements).
 */
class GsonPersisterIntervalList private constructor() : StringType(SqlType.LONG_STRING, arrayOf()) {

    /**
     * Any value that is not a List is stored as SQL null.
     */
    override fun javaToSqlArg(fieldType: FieldType?, javaObject: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        return (javaObject as? List<Interval>)?.let { encodeIntervalsToString(it) }
    }

    /**
     * A null column, or anything that is not a String, reads back as null.
     */
    override fun sqlArgToJava(fieldType: FieldType?, sqlArg: Any?, columnPos: Int): Any? {
        return (sqlArg as? String)?.let { decodeIntervalsFromString(it) }
    }

    /**
     * The list type makes Gson send each element through IntervalAdapter rather than the runtime
     * class's plain fields.
     */
    fun encodeIntervalsToString(intervals: List<Interval>): String = gson.toJson(intervals, listType)

    /**
     * Uses the same list type so each element comes back as an Interval subclass and not as a
     * generic map; the text "null" yields null.
     */
    fun decodeIntervalsFromString(data: String): List<Interval>? = gson.fromJson<List<Interval>>(data, listType)

    /**
     * Writes each interval as {"type": simple class name, "data": its fields} and reads it back as that class.
     */
    private class IntervalAdapter(private val fieldsGson: Gson) : JsonSerializer<Interval>, JsonDeserializer<Interval> {

        // Writing through fieldsGson rather than the context is needed: that Gson has no Interval
        // adapter, so it writes the fields directly instead of calling this serializer again.
        override fun serialize(src: Interval, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonObject().apply {
                // Only the simple name is stored, so renaming a subclass makes rows written before
                // the rename unreadable.
                add(KEY_TYPE, JsonPrimitive(src.javaClass.simpleName))
                add(KEY_DATA, fieldsGson.toJsonTree(src, src.javaClass))
            }

        // A missing type, or a name matching none of INTERVAL_CLASSES, throws JsonParseException
        // and the whole list fails to load.
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Interval {
            val obj = json.asJsonObject
            val typeName = obj.get(KEY_TYPE)?.asString
            // The first class with that simple name wins.
            val cls = INTERVAL_CLASSES.firstOrNull { it.simpleName == typeName }
                ?: throw JsonParseException("Unknown interval type: $typeName")
            return fieldsGson.fromJson(obj.get(KEY_DATA), cls)
        }
    }

    /**
     * Stores a ZonedDateTime as its ISO text (IntervalManual keeps one).
     */
    private class ZonedDateTimeAdapter : TypeAdapter<ZonedDateTime>() {

        override fun write(out: JsonWriter, value: ZonedDateTime?) {
            // ZonedDateTime.toString gives the ISO text with offset and zone id, which
            // ZonedDateTime.parse reads back.
            if (value == null) out.nullValue() else out.value(value.toString())
        }

        override fun read(reader: JsonReader): ZonedDateTime? {
            // The null token must be consumed, or the reader would stay on it and the next value
            // would be read wrongly.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return ZonedDateTime.parse(reader.nextString())
        }
    }

    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_DATA = "data"

        /**
         * Every Interval subclass that is stored must be listed here, or its rows fail to decode.
         */
        private val INTERVAL_CLASSES = listOf(
            IntervalDaily::class.java,
            IntervalFromTo::class.java,
            IntervalHourly::class.java,
            IntervalManual::class.java,
            Interval::class.java
        )

        private val listType = object : TypeToken<List<Interval>>() {}.type

        /**
         * fieldsGson is built first because the outer Gson's adapter needs it; the hierarchy
         * adapter also catches subclasses of Interval.
         */
        private val gson: Gson = run {
            val fieldsGson = GsonBuilder()
                .registerTypeAdapter(ZonedDateTime::class.java, ZonedDateTimeAdapter())
                .create()
            GsonBuilder()
                .registerTypeHierarchyAdapter(Interval::class.java, IntervalAdapter(fieldsGson))
                .create()
        }

        private val INSTANCE = GsonPersisterIntervalList()

        /**
         * Returns the same object as getSingleton.
         */
        fun instance(): GsonPersisterIntervalList = INSTANCE

        /**
         * Called by ORMLite through reflection.
         */
        @JvmStatic
        fun getSingleton(): GsonPersisterIntervalList = INSTANCE
    }
}
