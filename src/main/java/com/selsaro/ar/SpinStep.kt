package com.selsaro.ar

/**
 * One step of a repeated turn: turn [direction] and, the more steps have run
 * ([ticks] counts steps), accelerate to 2x then 3x the base per-step turn.
 */
class SpinStep(private val activity: CraftActivity, private val direction: Int) : Runnable {
    private var ticks = 0

    override fun run() {
        // The count is kept in this runnable, so it lasts across reposts. Steps 1–40 turn 1x, 41–90
        // turn 2x, and later steps turn 3x. At 16 ms per step, that is roughly 0.64 s and 1.44 s.
        ticks++
        val mul = when {
            ticks > 90 -> 3
            ticks > 40 -> 2
            else -> 1
        }
        activity.turnBy(direction * mul)
        activity.overlay.postDelayed(this, 16)
    }
}
