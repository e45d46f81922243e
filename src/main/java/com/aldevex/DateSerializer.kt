package com.aldevex

import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.internal.SerialClassDescImpl

abstract class DateSerializer(private val df: DateFormat): KSerializer<Date?> {

    companion object {
        /**
         * One descriptor is shared by every subclass, so all date formats report the same serial
         * name.
         */
        private val descriptor = SerialClassDescImpl("java.util.Date")
    }

    override fun serialize(encoder: Encoder, obj: Date?) {
        encoder.encodeString(df.format(obj))
    }

    override fun deserialize(decoder: Decoder): Date? {
        return try {
            df.parse(decoder.decodeString())
        } catch (e: Exception) {
            // A value that fails to parse is logged and decoded as null instead of failing the
            // whole decode.
            k.a.a.a(e)
            null
        }
    }

    override val descriptor: SerialDescriptor
        get() = Companion.descriptor
}
