package com.selsaro.ar

/**
 * A surface finish: a display label and a base RGB tint.
 */
enum class Material(val label: String, val rgb: Int) {
    /**
     * rgb is 0xRRGGBB with no alpha byte.
     */
    STONE("Stone", 0x8A8F98),
    WOOD("Wood", 0x7A5230),
    METAL("Metal", 0x5C7A99),
    FLESH("Flesh", 0x8C3A3A),
    GLOW("Glow", 0x3FD96B),
    DARK("Dark", 0x1E2026);

    /**
     * Cycles in declaration order and wraps from DARK back to STONE.
     */
    fun next(): Material = entries[(ordinal + 1) % entries.size]
}
