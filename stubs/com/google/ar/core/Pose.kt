// Stand-in for the device's AR service (ARCore), which no registry serves: a rigid pose.
package com.google.ar.core

/** A position and a rotation (quaternion x, y, z, w) in the session's world frame. */
class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)

    fun tx() = t[0]
    fun ty() = t[1]
    fun tz() = t[2]
    val translation: FloatArray get() = t.copyOf()
    /** The pose's local +Z axis in world terms; the camera looks down -Z. */
    val zAxis: FloatArray get() = floatArrayOf(r(0, 2), r(1, 2), r(2, 2))

    /** Column-major 4x4 matrix taking local points to world points. */
    fun toMatrix(out: FloatArray, offset: Int) {
        for (col in 0..2) {
            for (row in 0..2) out[offset + col * 4 + row] = r(row, col)
            out[offset + col * 4 + 3] = 0f
        }
        for (row in 0..2) out[offset + 12 + row] = t[row]
        out[offset + 15] = 1f
    }

    /** The pose that undoes this one. */
    fun inverse(): Pose {
        val inv = floatArrayOf(-q[0], -q[1], -q[2], q[3])
        val back = Pose(FloatArray(3), inv)
        return Pose(FloatArray(3) { row -> -(0..2).sumOf { back.r(row, it).toDouble() * t[it] }.toFloat() }, inv)
    }

    /** Element (row, col) of the rotation matrix of the unit quaternion. */
    private fun r(row: Int, col: Int): Float {
        val (x, y, z, w) = q
        return when (row * 3 + col) {
            0 -> 1 - 2 * (y * y + z * z); 1 -> 2 * (x * y - z * w); 2 -> 2 * (x * z + y * w)
            3 -> 2 * (x * y + z * w); 4 -> 1 - 2 * (x * x + z * z); 5 -> 2 * (y * z - x * w)
            6 -> 2 * (x * z - y * w); 7 -> 2 * (y * z + x * w); else -> 1 - 2 * (x * x + y * y)
        }
    }

    companion object {
        @JvmField val IDENTITY = Pose(FloatArray(3), floatArrayOf(0f, 0f, 0f, 1f))

        @JvmStatic fun makeTranslation(x: Float, y: Float, z: Float) = Pose(floatArrayOf(x, y, z), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
