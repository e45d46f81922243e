package com.aldevex.search

import kotlinx.serialization.modules.SerialModule
import kotlinx.serialization.modules.SerializersModule

object SerialModuleProvider : () -> SerialModule {
    /**
     * A new module is built on every call.
     */
    override fun invoke(): SerialModule {
        return SerializersModule(SerializersModuleRegistration)
    }
}
