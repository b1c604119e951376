package com.selsaro.ar

/**
 * The ground- and sky-plane tint: four presets plus off. Colours are `0xRRGGBB`.
 */
enum class Sky(
    /** Shown in the menu. */
    val label: String,
    /** Colour at the top of the sky. */
    val high: Int,
    /** Colour toward the horizon. */
    val low: Int,
    /** Ground colour. */
    val ground: Int,
    /** Number of stars; 0 for none. */
    val stars: Int,
) {
    /**
     * Colours are 24-bit with no alpha byte. OFF is all black with zero stars.
     */
    OFF("Sky off", 0x000000, 0x000000, 0x000000, 0),
    DAY("Day", 0x3E8FD0, 0xAFD8F2, 0x4A7A3A, 0),
    DUSK("Dusk", 0x2B2352, 0xE0714A, 0x3A2E2A, 40),
    NIGHT("Night", 0x070B1E, 0x1B2452, 0x111823, 140),
    SPOOKY("Spooky", 0x0B1410, 0x3E5A2A, 0x14180F, 70),
}
