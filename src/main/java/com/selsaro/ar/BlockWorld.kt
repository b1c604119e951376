/*
 * Holds blocks keyed by cell, placed props and room corners, and answers ray queries against the
 * grid. Positions in metres map to cells by flooring. pickSolid and pickPlacement both run one
 * grid traversal, firstSolid, which walks cell by cell along the aim and reports the first solid
 * cell together with the cell before it. When nothing is hit, pickPlacement falls back to the cell
 * at a fixed reach.
 */
package com.selsaro.ar

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * The block world in metres of the anchor's frame: 0.4 m cells, props in thirds of a cell. The
 * render thread reads it while the UI thread edits it, so the collections are concurrent.
 */
class BlockWorld {
    private val cells = ConcurrentHashMap<Cell, Block>()
    /**
     * A read-only view of the live concurrent map.
     */
    val blocks: Map<Cell, Block> get() = cells
    val props: MutableList<PlacedProp> = CopyOnWriteArrayList()
    /** The room's floor corners, at most four, all on the first corner's row. */
    val roomCorners: MutableList<Cell> = CopyOnWriteArrayList()
    /** Room height in blocks (2..30). */
    var roomHeight = 6
    val roomReady: Boolean get() = roomCorners.size >= 3
    /**
     * Counts blocks only, not props.
     */
    val count: Int get() = cells.size

    fun place(cell: Cell, block: Block) { cells[cell] = block }
    fun remove(cell: Cell) { cells.remove(cell) }
    fun isSolid(cell: Cell) = cells.containsKey(cell)
    fun isEmpty() = cells.isEmpty() && props.isEmpty()

    /** Empties blocks and props; the room corners are cleared on their own. */
    fun clear() {
        cells.clear()
        props.clear()
    }

    /**
     * Flooring sends negative positions downward: x = -0.1 m gives cell -1, and x = 0.39 m gives
     * 0.
     */
    fun cellOf(x: Float, y: Float, z: Float) =
        Cell(floor(x / CELL_M).toInt(), floor(y / CELL_M).toInt(), floor(z / CELL_M).toInt())

    /** The cells of the line from a to b on row floorY, both ends included, each a side-step from the last. */
    fun lineCells(a: Cell, b: Cell, floorY: Int): List<Cell> {
        val dx = abs(b.x - a.x); val dz = abs(b.z - a.z)
        val sx = sign((b.x - a.x).toFloat()).toInt(); val sz = sign((b.z - a.z).toFloat()).toInt()
        var x = a.x; var z = a.z; var ix = 0; var iz = 0
        val out = mutableListOf(Cell(x, floorY, z))
        while (ix < dx || iz < dz) {
            // Step across whichever cell border the line reaches first.
            if ((1 + 2 * ix) * dz < (1 + 2 * iz) * dx) { x += sx; ix++ } else { z += sz; iz++ }
            out.add(Cell(x, floorY, z))
        }
        return out
    }

    /** The first solid cell that the aim ray enters within maxDistance metres. */
    fun pickSolid(ex: Float, ey: Float, ez: Float, ax: Float, ay: Float, az: Float, maxDistance: Float): Cell? =
        firstSolid(ex, ey, ez, ax, ay, az, maxDistance)?.first

    /**
     * The empty cell in front of the face that the ray first hits; with nothing hit, the cell
     * reach metres along the ray. Null when no empty cell is there.
     */
    fun pickPlacement(
        ex: Float, ey: Float, ez: Float, ax: Float, ay: Float, az: Float, reach: Float, maxDistance: Float,
    ): Cell? {
        // When the eye already sits in a solid cell, the hit's previous cell is null, and that
        // null is returned without trying the fallback.
        firstSolid(ex, ey, ez, ax, ay, az, maxDistance)?.let { return it.second }
        val len = sqrt(ax * ax + ay * ay + az * az)
        if (len == 0f) return null
        // Scales the aim to reach metres whatever its length: reach 1 m along (0, 0, -2) gives k
        // 0.5, point z -1.0, and cell z floor(-2.5) = -3.
        val k = reach / len
        val cell = cellOf(ex + ax * k, ey + ay * k, ez + az * k)
        return if (isSolid(cell)) null else cell
    }

    /** Grid traversal: the first solid cell along the ray and the cell entered before it. */
    private fun firstSolid(
        ex: Float, ey: Float, ez: Float, ax: Float, ay: Float, az: Float, maxDistance: Float,
    ): Pair<Cell, Cell?>? {
        val len = sqrt(ax * ax + ay * ay + az * az)
        if (len == 0f) return null
        val eye = floatArrayOf(ex, ey, ez)
        val dir = floatArrayOf(ax / len, ay / len, az / len)
        val c = IntArray(3) { floor(eye[it] / CELL_M).toInt() }
        val step = IntArray(3) { sign(dir[it]).toInt() }
        // tDelta is the ray length needed to cross one cell on each axis; an axis the ray does not
        // move along gets infinity and never wins.
        val tDelta = FloatArray(3) { if (step[it] != 0) CELL_M / abs(dir[it]) else Float.POSITIVE_INFINITY }
        val tMax = FloatArray(3) {
            if (step[it] == 0) Float.POSITIVE_INFINITY
            else ((c[it] + if (step[it] > 0) 1 else 0) * CELL_M - eye[it]) / dir[it]
        }
        var prev: Cell? = null
        var t = 0f
        while (t <= maxDistance) {
            val cell = Cell(c[0], c[1], c[2])
            if (isSolid(cell)) return cell to prev
            prev = cell
            // Steps along the axis with the nearest border; t becomes the distance at which the
            // new cell is entered, so a cell is tested only if it is entered within maxDistance.
            val i = if (tMax[0] <= tMax[1] && tMax[0] <= tMax[2]) 0 else if (tMax[1] <= tMax[2]) 1 else 2
            t = tMax[i]
            c[i] += step[i]
            tMax[i] += tDelta[i]
        }
        return null
    }

    companion object {
        const val CELL_M = 0.4f
    }
}
