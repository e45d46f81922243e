/*
 * Turns an outgoing Retrofit body value into a RequestBody by handing it to Serializer with the
 * fixed content type and strategy.
 */
package app.serialization.retrofit

import kotlinx.serialization.SerializationStrategy
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Converter

internal class KotlinxRequestConverter<T>(
        private val contentType: MediaType,
        private val saver: SerializationStrategy<T>,
        private val serializer: Serializer
) : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody? {
        // run only scopes the call, and this@run is the saver itself.
        return saver.run { serializer.serialize(contentType, this@run, value) }
    }
}
