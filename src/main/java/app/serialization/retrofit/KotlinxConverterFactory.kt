/*
 * Plugs kotlinx serialization into Retrofit. For each body type, the factory resolves a strategy
 * from the reflected type and wraps it in a converter that hands encoding or decoding to the
 * shared Serializer.
 */
package app.serialization.retrofit

import java.lang.reflect.Type
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class KotlinxConverterFactory(
        private val contentType: MediaType,
        private val serializer: Serializer
) : Converter.Factory() {

    override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        // Never returns null, so Retrofit tries no later factory for responses.
        val loader = serializer(type)
        return KotlinxResponseConverter(loader, serializer)
    }

    override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>,
            retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        val saver = serializer(type)
        return KotlinxRequestConverter(contentType, saver, serializer)
    }
}
