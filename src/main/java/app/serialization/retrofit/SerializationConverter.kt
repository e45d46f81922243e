/*
 * Lets any kotlinx StringFormat, such as a Json instance, act as a Retrofit converter factory
 * whose request bodies carry the given content type.
 */
package app.serialization.retrofit

import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import retrofit2.Converter

fun StringFormat.asConverterFactory(contentType: MediaType): Converter.Factory {
    // All converters from this factory share one Serializer.JsonSerializer built from this
    // receiver.
    return KotlinxConverterFactory(contentType, Serializer.JsonSerializer(this))
}
