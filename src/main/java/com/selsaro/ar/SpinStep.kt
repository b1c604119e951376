package com.selsaro.ar

import kotlin.jvm.internal.Ref

/**
 * One step of a repeated turn: turn [direction] and, the more steps have run
 * ([ticks] counts steps), accelerate to 2x then 3x the base per-step turn.
 */
class SpinStep(private val ticks: Ref.IntRef, private val activity: CraftActivity, private val direction: Int) : Runnable {
    override fun run() {
        // The count is in a shared IntRef, so it lasts across reposts. Steps 1–40 turn 1x, 41–90
        // turn 2x, and later steps turn 3x. At 16 ms per step, that is roughly 0.64 s and 1.44 s.
        ticks.element++
        val mul = when {
            ticks.element > 90 -> 3
            ticks.element > 40 -> 2
            else -> 1
        }
        activity.turnBy(direction * mul)
        activity.overlay.postDelayed(this, 16)
    }
}
