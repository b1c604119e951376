/*
 * Robolectric tests that draw BlockOverlayView into a bitmap with native graphics and read back
 * pixels. Each test publishes a fixed camera through look(), edits the shared world or overlay
 * fields, renders, and checks colours at chosen pixels. ShadowSystemClock advances the clock that
 * the motions, springs and flash read, so animation is stepped deterministically. render can also
 * save a PNG for viewing.
 */
package com.selsaro.ar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.opengl.Matrix
import android.os.SystemClock
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlockOverlayViewTest {
    private val world = BlockWorld()
    /**
     * The overlay draws the test's own world, laid out 200 by 200 so that pixel 100,100 is the
     * screen centre.
     */
    private val overlay = BlockOverlayView(RuntimeEnvironment.getApplication()).apply {
        this.world = this@BlockOverlayViewTest.world
        layout(0, 0, 200, 200)
    }

    /** The camera 1 m behind the cell column x 0, y 0, looking down -Z at its centre. */
    private fun look(eyeX: Float = 0.2f) {
        val view = FloatArray(16).also { Matrix.setLookAtM(it, 0, eyeX, 0.2f, 1f, eyeX, 0.2f, -1f, 0f, 1f, 0f) }
        // A 60-degree vertical field at aspect 1: a point 0.2 m off axis at 1.8 m lands about 19
        // px from centre.
        val proj = FloatArray(16).also { Matrix.perspectiveM(it, 0, 60f, 1f, 0.05f, 100f) }
        overlay.publishCamera(view, proj, eyeX, 0.2f, 1f, 0f, 0f, -1f)
    }

    private fun render(name: String? = null): Bitmap {
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bitmap))
        // Given a name, the image is also written to target/overlay-<name>.png.
        name?.let { File("target/overlay-$it.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } }
        return bitmap
    }

    /**
     * The colour of a face turned toward +Z, the camera's side here, which addBox shades by 0.85.
     */
    private fun front(rgb: Int, alpha: Int = 255) = Color.argb(alpha, (Color.red(rgb) * 0.85f).toInt(), (Color.green(rgb) * 0.85f).toInt(), (Color.blue(rgb) * 0.85f).toInt())

    @Test
    fun blocksShowTheirShapeTurnScaleAndMotionNearestInFront() {
        look()
        world.place(Cell(0, 0, -3), Block(Material.GLOW, Shape.CUBE))
        world.place(Cell(0, 0, -6), Block(Material.STONE, Shape.CUBE))
        // This cell spans z 2.0 to 2.4 m, behind the eye at z 1, so its corners fail projection
        // and the block is skipped.
        world.place(Cell(0, 0, 5), Block(Material.WOOD, Shape.CUBE))   // behind the camera
        var b = render("blocks")
        assertEquals(front(Material.GLOW.rgb), b.getPixel(100, 100))
        // The glow cube's face spans 81..119 px; the stone one behind it is smaller.
        assertEquals(0, b.getPixel(100, 75))

        world.remove(Cell(0, 0, -3))
        world.place(Cell(0, 0, -6), Block(Material.STONE, Shape.SLAB))
        // A slab fills only the bottom quarter of its cell, 0 to 0.1 m, below the screen centre at
        // 0.2 m.
        assertEquals(0, render().getPixel(100, 100))
        world.place(Cell(0, 0, -6), Block(Material.STONE, Shape.POST))
        b = render()
        assertEquals(front(Material.STONE.rgb), b.getPixel(100, 100))
        // A post is 0.12 m wide, so at 3 m its front face covers only about 3 px on each side of
        // centre.
        assertEquals(0, b.getPixel(110, 100))

        world.place(Cell(0, 0, -3), Block(Material.GLOW, Shape.CUBE, rotation = 45))
        // Turned 45 degrees, the cube's front edge sits 0.28 m off axis at about 1.72 m, near px
        // 128, so px 124 is covered.
        assertNotEquals(0, render().getPixel(124, 100))
        world.place(Cell(0, 0, -3), Block(Material.GLOW, Shape.CUBE, scale = 0.5f))
        // At half scale the front face is 0.2 m wide at 1.9 m, covering about px 91 to 109.
        assertEquals(0, render().getPixel(114, 100))

        world.place(Cell(0, 0, -3), Block(Material.GLOW, Shape.SLAB, motion = Motion.BOB))
        // Row 120 lies at the slab's lower edge, near row 119 at rest, so a bobbing slab covers it
        // only in some frames.
        val frames = (0 until 8).map { ShadowSystemClock.advanceBy(Duration.ofMillis(250)); render().getPixel(100, 120) }
        assertTrue(frames.toSet().size > 1)
        world.place(Cell(0, 0, -3), Block(Material.GLOW, Shape.SLAB))
        val still = (0 until 4).map { ShadowSystemClock.advanceBy(Duration.ofMillis(250)); render().getPixel(100, 120) }
        assertEquals(1, still.toSet().size)
    }

    @Test
    fun propsLurkFireAndVanishAndPropAtFindsTheNearest() {
        look()
        val voxel = listOf(Cell(0, 0, 0) to Block(Material.FLESH, Shape.CUBE))
        val far = PlacedProp("Far", Cell(1, 1, -15), listOf(Cell(0, 0, 0) to Block(Material.STONE, Shape.CUBE)))
        val lurker = PlacedProp("Lurker", Cell(1, 1, -9), voxel, Trigger.SCARE)
        world.props += listOf(far, lurker)
        // Both props sit on the view axis; the lurker's voxel is nearer and hides the far one.
        assertEquals(front(Material.FLESH.rgb), render("props").getPixel(100, 100))
        assertSame(lurker, overlay.propAt(100f, 100f))
        assertNull(overlay.propAt(10f, 10f))

        overlay.editing = false
        // Outside editing a lurking prop is drawn at alpha 80, so the pixel changes.
        assertNotEquals(front(Material.FLESH.rgb), render().getPixel(100, 100))
        lurker.firedAtMs = SystemClock.uptimeMillis()
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
        // The test expects the fired prop to be drawn opaque once the 600 ms spring is over.
        assertEquals(front(Material.FLESH.rgb), render().getPixel(100, 100))

        // An opened door swings a quarter turn about its origin.
        val door = PlacedProp("Door", Cell(1, 1, -12), (0..3).map { Cell(it, 0, 0) to Block(Material.WOOD, Shape.CUBE) }, Trigger.OPEN)
        world.props += door
        val shut = render()
        door.openedAtMs = SystemClock.uptimeMillis()
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
        // After 1 s the door has swung its full 90 degrees, so the image differs.
        assertTrue(!render().sameAs(shut))
        world.props -= door

        lurker.gone = true
        // propAt skips gone props, so the farther prop is found.
        assertSame(far, overlay.propAt(100f, 100f))
        far.gone = true
        assertNull(overlay.propAt(100f, 100f))
        assertEquals(0, render().getPixel(100, 100))
    }

    private fun assertNear(expected: Int, actual: Int) {
        // Compares each of the four 8-bit channels within 3 levels, allowing for rounding in
        // blending.
        for (shift in intArrayOf(0, 8, 16, 24)) assertEquals((expected shr shift and 0xFF).toDouble(), (actual shr shift and 0xFF).toDouble(), 3.0)
    }
    private fun Bitmap.count(match: (Int) -> Boolean) =
        (0 until width).sumOf { x -> (0 until height).count { y -> match(getPixel(x, y)) } }

    /**
     * Counts nearly opaque pixels with exactly the given RGB.
     */
    private fun Bitmap.shows(rgb: Int) = count { Color.alpha(it) > 200 && it and 0xFFFFFF == rgb and 0xFFFFFF } > 0

    @Test
    fun editingShowsGhostsOutlinesTheBoxAndTheRoom() {
        look()
        overlay.previewBlock = Block(Material.GLOW, Shape.CUBE)
        overlay.placeCell = Cell(0, 0, -3)
        // The ghost is drawn at alpha 110 onto an empty bitmap.
        assertEquals(110.0, Color.alpha(render("ghost").getPixel(100, 100)).toDouble(), 3.0)
        overlay.previewProp = listOf(Cell(1, 1, 0) to Block(Material.FLESH, Shape.CUBE))
        var b = render()
        // With a prop ghost set the block ghost is not drawn, so px 85,115 (inside the block's
        // face, outside the middle subcell) stays empty.
        assertEquals(0, b.getPixel(85, 115))
        assertEquals(110.0, Color.alpha(b.getPixel(100, 100)).toDouble(), 3.0)
        overlay.placeCell = null

        overlay.breakCell = Cell(0, 0, -3)
        overlay.activeCell = Cell(1, 0, -3)
        overlay.selMin = Cell(-2, -1, -5)
        overlay.selMax = Cell(2, 1, -4)
        // Three corners make the room ready, but the room is drawn only while calibrating.
        world.roomCorners += listOf(Cell(-3, -2, -6), Cell(3, -2, -6), Cell(3, -2, -9))
        b = render("outlines")
        assertTrue(b.shows(Color.rgb(255, 70, 60)))
        assertTrue(b.shows(Color.rgb(255, 215, 60)))
        assertTrue(b.shows(Color.rgb(80, 210, 255)))
        assertTrue(!b.shows(Color.rgb(120, 255, 160)))
        overlay.calibrating = true
        assertTrue(render("room").shows(Color.rgb(120, 255, 160)))
        overlay.editing = false
        // The break, active and area outlines are drawn only while editing.
        assertTrue(!render().shows(Color.rgb(255, 70, 60)))
    }

    @Test
    fun hudSkyFlashAndPlanView() {
        overlay.layout(0, 0, 200, 400)
        look()
        overlay.editing = false
        overlay.statusLine = "too dark - more light"
        overlay.heartsLeft = 2
        val walker = render("hud")
        assertTrue(walker.shows(Color.rgb(235, 60, 80)))
        // Pixel 100,16 falls inside the status band.
        assertTrue(Color.alpha(walker.getPixel(100, 16)) > 100)
        overlay.vehicleHud = true
        val still = render()
        assertTrue(!still.sameAs(walker))
        overlay.speedMps = 12f
        assertTrue(!render().sameAs(still))

        overlay.editing = true
        overlay.statusLine = ""
        overlay.sky = Sky.DAY
        var b = render("sky")
        // A level view puts the horizon mid-screen, so the top row shows the upper sky colour and
        // the bottom row the ground, both at alpha 170.
        assertNear(Color.argb(170, 0x3E, 0x8F, 0xD0), b.getPixel(2, 0))
        assertNear(Color.argb(170, 0x4A, 0x7A, 0x3A), b.getPixel(2, 398))
        // No fully white pixel appears, so the test expects DAY to draw no stars and NIGHT to draw
        // some.
        assertEquals(0, b.count { it == Color.WHITE })
        overlay.sky = Sky.NIGHT
        assertTrue(render().count { it == Color.WHITE } > 0)

        overlay.sky = Sky.OFF
        overlay.flash(0xFF2020, "OUCH!")
        assertNear(Color.argb(170, 0xFF, 0x20, 0x20), render("flash").getPixel(2, 398))
        ShadowSystemClock.advanceBy(Duration.ofMillis(900))
        // 900 ms is past the 800 ms fade, so the flash draws nothing.
        assertEquals(0, render().getPixel(2, 398))

        world.place(Cell(0, 0, -3), Block(Material.GLOW, Shape.CUBE))
        overlay.planView = true
        b = render("plan")
        assertTrue(b.shows(Material.GLOW.rgb))
        // The block shows in its own colour and the camera as a white dot.
        assertTrue(b.shows(Color.WHITE))
    }
}
