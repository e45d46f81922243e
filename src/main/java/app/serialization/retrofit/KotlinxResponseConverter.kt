/*
 * Decodes a Retrofit ResponseBody into T by handing it to Serializer with the strategy chosen for
 * that type.
 */
package app.serialization.retrofit

import kotlinx.serialization.DeserializationStrategy
import okhttp3.ResponseBody
import retrofit2.Converter

class KotlinxResponseConverter<T : Any>(
        private val loader: DeserializationStrategy<T>,
        private val serializer: Serializer
) : Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T? {
        // run only scopes the call, and this@run is the loader.
        return loader.run { serializer.deserialize(this@run, value) }
    }

}
