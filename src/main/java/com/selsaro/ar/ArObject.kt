/*
 * Holds a hunt object's position, kind, label and size; lat and lon stay NaN and heightM zero
 * until assigned.
 */
package com.selsaro.ar

/** One object of a hunt scene: where it stands, what it is and how big it is. */
class ArObject(
    val x: Float,
    val y: Float,
    val z: Float,
    val kind: Kind,
    val label: String,
    val sizeM: Float,
) {
    var lat: Double = Double.NaN
    var lon: Double = Double.NaN
    var heightM: Float = 0f
}
