/*
 * Holds the encode and decode steps behind the Retrofit converters. JsonSerializer, the one
 * subtype, goes through the format's string form in both directions.
 */
package app.serialization.retrofit

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * Turns bodies into values and values into bodies with one serialization format.
 */
sealed class Serializer {
    abstract fun <T> deserialize(loader: DeserializationStrategy<T>, body: ResponseBody): T

    abstract fun <T> serialize(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody

    /** A text format such as JSON: the body is the encoded string. */
    class JsonSerializer(private val format: StringFormat) : Serializer() {
        override fun <T> deserialize(loader: DeserializationStrategy<T>, body: ResponseBody): T {
            // Reads the whole body into one string before decoding, so the full payload is held in
            // memory at once.
            val string = body.string()
            return format.decodeFromString(loader, string)
        }

        override fun <T> serialize(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody {
            val string = format.encodeToString(saver, value)
            // The encoded text becomes the body's content, tagged with the content type passed in.
            return string.toRequestBody(contentType)
        }
    }
}
