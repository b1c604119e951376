package com.selsaro.ar

/** One block: its finish, its shape, its turn in degrees about Y, its size and how it moves. */
data class Block(
    val material: Material,
    val shape: Shape,
    val rotation: Int = 0,
    val scale: Float = 1f,
    val motion: Motion = Motion.NONE,
)
