package com.selsaro.ar

/**
 * A named voxel recipe and the trigger its props get.
 */
class Prefab(val name: String, val voxels: List<Pair<Cell, Block>>, val trigger: Trigger = Trigger.NONE) {
    /**
     * Height in cells counted from y = 0. Voxels at y 0..2 give 3, and an empty set gives 1.
     */
    val height: Int get() = (voxels.maxOfOrNull { it.first.y } ?: 0) + 1
}
