/*
 * Converts ThresholdValue to and from JSON by handling whole JSON elements rather than declared
 * fields: a Scalar is written as a bare number and a PerSport as an object with run, bike and swim
 * keys. Both directions cast to the JSON encoder or decoder, so this serializer works only with a
 * JSON format.
 */
package `fun`.readi.watch.service

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

/** Parses + emits a bare number or a `{run, bike, swim}` object. */
object ThresholdValueSerializer : KSerializer<ThresholdValue> {
    /**
     * The descriptor declares no elements because both directions read or write a JSON element
     * directly.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ThresholdValue")

    override fun serialize(encoder: Encoder, value: ThresholdValue) {
        // Any non-JSON encoder makes this cast throw ClassCastException.
        val je = encoder as JsonEncoder
        when (value) {
            is ThresholdValue.Scalar -> je.encodeJsonElement(JsonPrimitive(value.value))
            is ThresholdValue.PerSport -> je.encodeJsonElement(
                JsonObject(
                    mapOf(
                        "run" to JsonPrimitive(value.values.run),
                        "bike" to JsonPrimitive(value.values.bike),
                        "swim" to JsonPrimitive(value.values.swim),
                    ),
                ),
            )
        }
    }

    override fun deserialize(decoder: Decoder): ThresholdValue {
        val jd = decoder as JsonDecoder
        // A primitive becomes a Scalar, so a quoted "3.5" parses too, while JSON null fails to
        // parse as a double. An object needs all three keys, and extra keys are ignored. Only an
        // array reaches the else branch.
        return when (val el = jd.decodeJsonElement()) {
            is JsonPrimitive -> ThresholdValue.Scalar(el.jsonPrimitive.double)
            is JsonObject -> ThresholdValue.PerSport(
                PerSportNumber(
                    run = el["run"]?.jsonPrimitive?.double ?: throw SerializationException("missing key 'run' in per-sport threshold"),
                    bike = el["bike"]?.jsonPrimitive?.double ?: throw SerializationException("missing key 'bike' in per-sport threshold"),
                    swim = el["swim"]?.jsonPrimitive?.double ?: throw SerializationException("missing key 'swim' in per-sport threshold"),
                ),
            )
            else -> throw IllegalArgumentException("ThresholdValue must be a number or {run, bike, swim} object")
        }
    }
}
