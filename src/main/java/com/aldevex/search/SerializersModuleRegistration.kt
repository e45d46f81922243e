/*
 * Declares CoordinateRegion as a polymorphic base and leaves subclass registration to
 * PolymorphicModuleRegistration. SerialModuleProvider applies it to each module it builds.
 */
package com.aldevex.search

import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.modules.polymorphic

object SerializersModuleRegistration : (SerializersModuleBuilder) -> Unit {
    override fun invoke(builder: SerializersModuleBuilder) {
        builder.polymorphic(CoordinateRegion::class, builderAction = PolymorphicModuleRegistration)
    }
}
