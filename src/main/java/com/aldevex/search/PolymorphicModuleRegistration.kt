/*
 * Registers the three concrete CoordinateRegion classes with their serializers.
 * SerializersModuleRegistration passes this object as the builder action, so a subtype missing
 * here cannot be serialized polymorphically.
 */
package com.aldevex.search

import kotlinx.serialization.modules.PolymorphicModuleBuilder

object PolymorphicModuleRegistration : (PolymorphicModuleBuilder<CoordinateRegion>) -> Unit {
    override fun invoke(builder: PolymorphicModuleBuilder<CoordinateRegion>) {
        builder.subclass(CoordinateRegionCenterSpan::class, CoordinateRegionCenterSpan.serializer())
        builder.subclass(CoordinateRegionMinMax::class, CoordinateRegionMinMax.serializer())
        builder.subclass(CoordinateRegionPolygon::class, CoordinateRegionPolygon.serializer())
    }
}
