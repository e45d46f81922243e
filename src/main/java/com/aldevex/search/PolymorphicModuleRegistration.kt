package com.aldevex.search

import kotlinx.serialization.modules.PolymorphicModuleBuilder

object PolymorphicModuleRegistration : (PolymorphicModuleBuilder<Any>) -> Unit {
    /**
     * Every CoordinateRegion subtype that is serialized polymorphically needs a line here with its
     * own serializer.
     */
    override fun invoke(builder: PolymorphicModuleBuilder<Any>) {
        builder.c(CoordinateRegionCenterSpan::class, CoordinateRegionCenterSpan.serializer())
        builder.c(CoordinateRegionMinMax::class, CoordinateRegionMinMax.serializer())
        builder.c(CoordinateRegionPolygon::class, CoordinateRegionPolygon.serializer())
    }
}
