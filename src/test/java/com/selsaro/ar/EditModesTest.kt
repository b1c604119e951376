/*
 * Works through the area, prop and room editing modes, each reached by clicking mode buttons from
 * a fresh launchCraft and then drawing one frame at the identity pose. Area tests size a selection
 * from presets or two marked corners, then fill, hollow, delete, turn, nudge and undo it. Prop
 * tests place, grab, move and turn prefab groups, and room tests mark corners, set a height and
 * build walls and a floor. Several labels appear twice on screen, so last = true picks the later
 * button.
 */
package com.selsaro.ar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Area, prop and room modes. */
@RunWith(RobolectricTestRunner::class)
class EditModesTest {

    private fun inMode(vararg steps: String) = launchCraft().apply {
        for (step in steps) click(step)
        frameAt()
    }

    private fun CraftActivity.cells() = world.blocks.keys

    @Test
    fun areaPresetsResizeAndBuild() {
        val activity = inMode("Area →")
        activity.click("Fill")
        assertEquals("Mark an area first", lastToast())
        activity.click("Small")
        // Small is 5 x 6 x 5 cells around the aim cell (0, 0, -7): 5 × 0.4 m = 2 m, about 7 ft,
        // and 6 × 0.4 m = 2.4 m, about 8 ft.
        assertEquals("7ft x 7ft, 8ft high - Room to build it", lastToast())
        assertEquals(Cell(-2, 0, -9), activity.overlay.selMin)
        assertEquals(Cell(2, 5, -5), activity.overlay.selMax)
        activity.click("Room")
        // Floor and four walls of 5 x 6 x 5: all but the 3 x 5 x 3 inside.
        assertEquals(150 - 45, activity.world.count)
        // ↶ is this panel's undo, and it takes back the whole room in one step.
        activity.click("↶")
        assertEquals(0, activity.world.count)
        activity.click("Fill")
        assertEquals(150, activity.world.count)
        // This button empties the marked area, and one undo refills all 150 blocks.
        activity.click("\u2421")
        assertEquals(0, activity.world.count)
        activity.click("↶")
        assertEquals(150, activity.world.count)

        activity.click("⊕")
        // ⊕ widens every side by one, but y stays based on 0 and the height grows by one, giving 7
        // x 7 x 7.
        assertEquals(Cell(-3, 0, -10), activity.overlay.selMin)
        assertEquals(Cell(3, 6, -4), activity.overlay.selMax)
        activity.click("⊖")
        activity.click("⊖")
        // Two ⊖ bring it down to 3 x 5 x 3, the smallest size allowed, with y still starting from
        // 0.
        assertEquals(Cell(-1, 0, -8), activity.overlay.selMin)
        activity.click("⊖")
        assertEquals("that is as small as it goes", lastToast())
        assertEquals(Cell(1, 4, -6), activity.overlay.selMax)
        activity.click("Big")
        // Big is 13 cells across, spanning -6 to 6 in x and -13 to -1 in z around the aim cell.
        assertEquals(Cell(-6, 0, -13), activity.overlay.selMin)
        activity.click("⊘")
        assertNull(activity.overlay.selMin)
    }

    @Test
    fun areaCornersTurnNudgeAndTheSizeLimit() {
        val activity = inMode("Area →")
        activity.click("◤ A")
        assertEquals("1 x 1 x 1 blocks", lastToast())
        activity.frameAt(x = 0.8f)
        activity.click("B ◢")
        // Moving 0.8 m is two cells, so B lands at (2, 0, -7) and the row is 3 long.
        assertEquals("3 x 1 x 1 blocks", lastToast())
        activity.click("Fill")
        activity.click("⟳")
        // ⟳ turns the filled row a quarter turn about its A corner: x offsets 0..2 become z
        // offsets 0..2, and each block's rotation becomes 90.
        assertEquals(setOf(Cell(0, 0, -7), Cell(0, 0, -6), Cell(0, 0, -5)), activity.cells())
        assertTrue(activity.world.blocks.values.all { it.rotation == 90 })
        assertEquals(Cell(0, 0, -5), activity.overlay.selMax)

        // Facing -Z, ▲ moves away and ▶ to the right; facing +X, ▲ moves along +X.
        activity.click("▲")
        activity.click("▶")
        activity.click("⇧")
        // ▲, ▶ and ⇧ each move everything one cell: -1 in z, +1 in x and +1 in y.
        assertEquals(setOf(Cell(1, 1, -8), Cell(1, 1, -7), Cell(1, 1, -6)), activity.cells())
        activity.frameAt(yawDeg = -90f)
        activity.click("▲")
        // Yaw -90 turns the view to +X, so ▲ now adds one to x.
        assertEquals(setOf(Cell(2, 1, -8), Cell(2, 1, -7), Cell(2, 1, -6)), activity.cells())
        activity.click("↶")
        activity.click("↶")
        assertEquals(setOf(Cell(1, 0, -8), Cell(1, 0, -7), Cell(1, 0, -6)), activity.cells())

        activity.click("⊘")
        activity.frameAt()
        activity.click("◤ A")
        activity.frameAt(12f, 12f, 12f)
        // From (12, 12, 12) the aim lies 30 cells further along each axis, so every side spans 31
        // cells and Fill is refused.
        activity.click("B ◢")
        activity.click("Fill")
        assertEquals("area is too big - ${31 * 31 * 31} blocks", lastToast())
    }

    @Test
    fun propsPlaceGrabMoveTurnAndUndo() {
        val activity = inMode("Area →", "Props →")
        assertEquals(Prefabs.ALL[0].voxels.size, activity.overlay.previewProp!!.size)
        activity.click("PLACE")
        val key = activity.world.props.single()
        assertEquals("Key 1", key.label)
        // The placed prop gets the prefab's name with a running number and becomes the selected
        // prop.
        assertEquals(Cell(0, 0, -21), key.origin)
        assertEquals(key, activity.overlay.selectedProp)

        activity.click("▲")
        activity.click("⇧")
        // Moves apply to the selected prop: ▲ takes one from z and ⇧ adds one to y.
        assertEquals(Cell(0, 1, -22), key.origin)
        val before = key.voxels
        activity.hold("↻", 0)
        assertEquals(before.map { it.second.rotation + 90 }, key.voxels.map { it.second.rotation })
        fun span(v: List<Pair<Cell, Block>>) = (v.maxOf { it.first.x } - v.minOf { it.first.x }) to (v.maxOf { it.first.z } - v.minOf { it.first.z })
        // A quarter turn adds 90 to each voxel's rotation and swaps the footprint's x and z spans;
        // ↺ restores the exact list.
        assertEquals(span(before).let { (w, d) -> d to w }, span(key.voxels))
        activity.hold("↺", 0)
        assertEquals(before, key.voxels)

        activity.click("◎")
        assertEquals("let go", lastToast())
        assertNull(activity.overlay.selectedProp)
        activity.click("▲")
        // With nothing held, moves are refused; ◎ grabs a prop again.
        assertEquals("tap ◎ to grab a prop first", lastToast())
        activity.click("◎")
        assertEquals("holding Key", lastToast())

        activity.click("Key")
        assertEquals("Door", lastToast())
        activity.click("◀", last = true)
        activity.click("◀", last = true)
        // The prefab button steps to the next prefab; the panel's own ◀ and ▶, the later ones on
        // screen, cycle through the list and wrap from the first to the last.
        assertEquals(Prefabs.ALL.last().name, lastToast())
        activity.click("▶", last = true)
        activity.click("PLACE")
        assertEquals("Key 2", activity.world.props.last().label)
        activity.click("↶", last = true)
        assertEquals(listOf(key), activity.world.props)
    }

    @Test
    fun roomCornersHeightWallsAndFloor() {
        val activity = inMode("Area →", "Props →", "Room →")
        activity.click("Walls")
        assertEquals("mark at least three corners first", lastToast())
        activity.click("Corner")
        assertEquals("corner 1 of 4 - walk to the next one", lastToast())
        activity.frameAt(2f, 0.8f, 0f)
        activity.click("Corner")
        activity.frameAt(2f, 0f, 2f)
        activity.click("Corner")
        activity.frameAt(0f, 0f, 2f)
        activity.click("Corner")
        assertEquals("room set - Walls to build it", lastToast())
        // Corners are taken from the aim cell at each pose: 2 m along x is five cells, and the 0.8
        // m rise leaves y at 0.
        assertEquals(listOf(Cell(0, 0, -7), Cell(5, 0, -7), Cell(5, 0, -2), Cell(0, 0, -2)), activity.world.roomCorners)
        activity.click("Corner")
        assertEquals("four corners already down - Reset to start over", lastToast())

        activity.hold("+", 0, last = true)
        // The later + and − belong to the height stepper; one + shows 9ft.
        assertTrue(activity.shown("9ft").isNotEmpty())
        activity.hold("+", 5_000, last = true)
        assertEquals(30, activity.world.roomHeight)
        activity.hold("−", 5_000, last = true)
        assertEquals(2, activity.world.roomHeight)
        // Held steps stop at 30 and at 2; two cells are 0.8 m, which is shown as 3ft.
        assertTrue(activity.shown("3ft").isNotEmpty())

        // A 6 x 6 outline, two blocks high; the floor adds the 4 x 4 inside.
        activity.click("Walls")
        // The ring of a 6 x 6 outline is 20 cells, two cells high makes 40, and the 16 floor cells
        // bring it to 56.
        assertEquals("40 blocks", lastToast())
        activity.click("+Floor")
        assertEquals(56, activity.world.count)
        activity.click("Build →")
        // Build mode's Undo takes back the floor and the walls as separate steps.
        activity.click("Undo")
        assertEquals(40, activity.world.count)
        activity.click("Undo")
        assertEquals(0, activity.world.count)

        activity.click("Area →"); activity.click("Props →"); activity.click("Room →")
        activity.click("↶", last = true)
        // Room mode's ↶ drops the last corner, (0, 0, -2), which leaves a triangle.
        assertEquals("corner removed", lastToast())
        activity.click("+Floor")
        // The triangle left: (4, -6) lies inside it, (1, -3) outside.
        assertTrue(activity.world.isSolid(Cell(4, 0, -6)))
        assertFalse(activity.world.isSolid(Cell(1, 0, -3)))
        activity.click("⊘", last = true)
        assertEquals("room cleared", lastToast())
        assertTrue(activity.world.roomCorners.isEmpty())

        for ((x, z) in listOf(0f to 0f, 70f to 0f, 70f to 70f, 0f to 70f)) {
            activity.frameAt(x = x, z = z)
            activity.click("Corner")
        }
        val count = activity.world.count
        activity.click("+Floor")
        assertTrue(lastToast()!!.startsWith("that room is too big to fill - "))
        // Corners 70 m apart are 175 cells a side, so the floor is refused and the world is left
        // unchanged.
        assertEquals(count, activity.world.count)
    }
}
