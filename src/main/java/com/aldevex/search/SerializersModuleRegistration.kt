package com.aldevex.search

import kotlin.reflect.KClass
import kotlinx.serialization.modules.SerializersModuleBuilder

object SerializersModuleRegistration : (SerializersModuleBuilder) -> Unit {
    override fun invoke(builder: SerializersModuleBuilder) {
        // No subclasses are passed here. They are all registered through
        // PolymorphicModuleRegistration.
        builder.polymorphic(CoordinateRegion::class, *emptyArray<KClass<*>>(), buildAction = PolymorphicModuleRegistration)
    }
}
