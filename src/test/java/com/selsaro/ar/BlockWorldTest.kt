/*
 * Checks BlockWorld's ray picking and line filling with plain JUnit. worldWith fills a fresh world
 * with stone cubes, and each ray is given as an origin, a direction and a reach in metres. The
 * expected cells fit 0.4 m cells found by flooring, as the cellOf check shows.
 */
package com.selsaro.ar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockWorldTest {
    private val stone = Block(Material.STONE, Shape.CUBE)

    private fun worldWith(vararg cells: Cell) = BlockWorld().apply { cells.forEach { place(it, stone) } }

    @Test
    fun pickSolidFindsTheFirstBlockAlongTheRayWithinReach() {
        val world = worldWith(Cell(0, 0, -3), Cell(0, 0, -5), Cell(2, 0, -1), Cell(2, 0, -2))
        assertEquals(Cell(0, 0, -3), world.pickSolid(0.2f, 0.2f, 0.2f, 0f, 0f, -1f, 8f))
        // The near face of (0, 0, -3) is 1 m from z 0.2, which is past a 0.9 m reach.
        assertNull(world.pickSolid(0.2f, 0.2f, 0.2f, 0f, 0f, -1f, 0.9f))
        // On the diagonal the ray passes (2, 0, -1) by and enters (2, 0, -2).
        assertEquals(Cell(2, 0, -2), world.pickSolid(0.2f, 0.2f, 0.1f, 1f, 0f, -1f, 8f))
        assertNull(world.pickSolid(0.2f, 0.2f, 0.2f, 0f, 1f, 0f, 8f))
    }

    @Test
    fun pickPlacementGivesTheCellInFrontOfTheHitFaceElseTheReach() {
        val world = worldWith(Cell(0, 0, -3))
        assertEquals(Cell(0, 0, -2), world.pickPlacement(0.2f, 0.2f, 0.2f, 0f, 0f, -1f, 2.5f, 8f))
        assertEquals(Cell(-1, 0, -3), world.pickPlacement(-2f, 0.2f, -1f, 1f, 0f, 0f, 2.5f, 8f))
        assertEquals(Cell(0, 1, -3), world.pickPlacement(0.2f, 2f, -1f, 0f, -1f, 0f, 0.5f, 8f))
        // Nothing in the way: the cell 2.5 m along the ray.
        assertEquals(Cell(0, 0, 6), world.pickPlacement(0.2f, 0.2f, 0.2f, 0f, 0f, 2f, 2.5f, 8f))
        // An origin that is already inside the solid cell gives null.
        assertNull(world.pickPlacement(0.2f, 0.2f, -1f, 0f, 0f, -1f, 2.5f, 8f))
        // Each coordinate is divided by 0.4 and floored: -0.25 becomes -1, 0.975 becomes 0, and 1
        // stays 1.
        assertEquals(Cell(-1, 0, 1), world.cellOf(-0.1f, 0.39f, 0.4f))
    }

    @Test
    fun lineCellsJoinBothEndsSideBySide() {
        val world = BlockWorld()
        // The last argument sets y for every cell, so ends at y 9 come back at y 4.
        assertEquals((0..3).map { Cell(it, 4, 0) }, world.lineCells(Cell(0, 9, 0), Cell(3, 9, 0), 4))
        val diagonal = world.lineCells(Cell(0, 0, 0), Cell(3, 0, -2), 0)
        assertEquals(Cell(0, 0, 0), diagonal.first())
        assertEquals(Cell(3, 0, -2), diagonal.last())
        // Three steps in x and two in z, taken one at a time, make five moves and six cells.
        assertEquals(6, diagonal.size)
        assertTrue(diagonal.zipWithNext().all { (a, b) -> Math.abs(a.x - b.x) + Math.abs(a.z - b.z) == 1 })
        assertEquals(diagonal.toSet(), world.lineCells(Cell(3, 0, -2), Cell(0, 0, 0), 0).toSet())
    }
}
