/*
 * Immutable 2D vector of doubles where every operation returns a new instance. mul multiplies
 * component by component, and divideBy(0.0) gives infinite or NaN components instead of throwing.
 */
package com.obvalin.metering.datastructure

class VectorData(private val x: Double, private val y: Double) {

    fun add(other: VectorData): VectorData {
        return VectorData(x + other.x, y + other.y)
    }

    fun sub(other: VectorData): VectorData {
        return VectorData(x - other.x, y - other.y)
    }

    fun mul(other: VectorData): VectorData {
        return VectorData(x * other.x, y * other.y)
    }

    val magnitude: Double get() {
        return Math.sqrt(x * x + y * y)
    }

    fun divideBy(divider: Double): VectorData {
        return VectorData(x / divider, y / divider)
    }
}
