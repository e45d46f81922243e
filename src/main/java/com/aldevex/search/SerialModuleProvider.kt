/*
 * Builds a new SerializersModule on each call, filled by SerializersModuleRegistration.
 */
package com.aldevex.search

import kotlinx.serialization.modules.SerializersModule

object SerialModuleProvider : () -> SerializersModule {
    override fun invoke(): SerializersModule {
        return SerializersModule(SerializersModuleRegistration)
    }
}
