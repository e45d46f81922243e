/*
 * Converts nullable java.util.Date values to and from strings with the DateFormat each subclass
 * passes in. Null is written as null, and any string the format cannot parse becomes null after a
 * debug log instead of an error.
 */
package com.aldevex

import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import timber.log.Timber

abstract class DateSerializer(private val df: DateFormat): KSerializer<Date?> {

    companion object {
        /**
         * One descriptor is shared by every subclass, so all of them report the same serial name.
         */
        private val descriptor = PrimitiveSerialDescriptor("java.util.Date", PrimitiveKind.STRING)
    }

    override fun serialize(encoder: Encoder, obj: Date?) {
        if (obj == null) encoder.encodeNull() else encoder.encodeString(df.format(obj))
    }

    override fun deserialize(decoder: Decoder): Date? {
        return try {
            df.parse(decoder.decodeString())
        } catch (e: Exception) {
            Timber.d(e)
            null
        }
    }

    override val descriptor: SerialDescriptor
        get() = Companion.descriptor
}
