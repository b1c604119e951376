package com.selsaro.ar

/** How a prop moves. */
enum class Motion {
    /**
     * Declaration order sets each ordinal. NONE is ordinal 0.
     */
    NONE,
    BOB,
    SWAY,
    SPIN,
    PULSE,
    FLICKER,
    RISE,
    FLAME,
}
