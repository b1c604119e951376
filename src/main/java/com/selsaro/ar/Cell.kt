package com.selsaro.ar

/** A grid cell (0.4 m blocks); props use the same type in thirds of a cell. */
data class Cell(val x: Int, val y: Int, val z: Int)
