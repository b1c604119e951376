package com.selsaro.ar

/**
 * A prop placed in the world: an origin cell, its voxel set, what it does, and its
 * number of quarter-turns.
 */
class PlacedProp(
    val name: String,
    var origin: Cell,
    var voxels: List<Pair<Cell, Block>>,
    val trigger: Trigger = Trigger.NONE,
    var label: String = name,
    var turns: Int = 0,
) {
    @Volatile var firedAtMs: Long = 0
    @Volatile var gone: Boolean = false
    /** When the prop was opened, in ms; 0 until then. */
    @Volatile var openedAtMs: Long = 0
    /**
     * Only an unfired SCARE counts. An unfired TRAP does not, unlike firesOnProximity.
     */
    val lurking: Boolean get() = trigger == Trigger.SCARE && firedAtMs == 0L
    /** True for a SCARE or TRAP prop that has not fired yet. */
    val firesOnProximity: Boolean
        get() = (trigger == Trigger.SCARE || trigger == Trigger.TRAP) && firedAtMs == 0L
}
