/*
 * Three block forms, each with a chip label, stepped through in order by next().
 */
package com.selsaro.ar

/** A block's form, with the label the shape chip shows. */
enum class Shape(val label: String) {
    CUBE("Cube"),
    SLAB("Slab"),   // flat
    POST("Post");   // thin

    /** Cycles in declaration order and wraps from POST back to CUBE. */
    fun next(): Shape = entries[(ordinal + 1) % entries.size]
}
