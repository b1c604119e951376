package com.selsaro.ar

/**
 * Runs [onStep], then reschedules itself on the activity's overlay every 45 ms.
 */
class HoldRepeater(private val onStep: () -> Unit, private val activity: CraftActivity) : Runnable {
    /**
     * The first step runs at once. It then keeps reposting until removed from the overlay's queue.
     */
    override fun run() {
        onStep()
        activity.overlay.postDelayed(this, 45)
    }
}
