package app.serialization.retrofit

import kotlinx.serialization.w
import okhttp3.MediaType
import retrofit2.Converter

fun w.asConverterFactory(contentType: MediaType): Converter.Factory {
    // All converters from this factory share one Serializer.JsonSerializer built from this
    // receiver.
    return KotlinxConverterFactory(contentType, Serializer.JsonSerializer(this))
}
