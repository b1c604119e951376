/*
 * Turns the world into a software-drawn 3D overlay. On each frame, onDraw takes the latest
 * published Camera, projects block and prop corners through its view-projection matrix, and paints
 * box faces farthest first as Paths on the Canvas. In plan view it draws a top-down map fitted to
 * the content instead. Other code sets the editing state (ghosts, cells to outline, the room) and
 * the HUD values as plain fields, and flash starts a timed fade. propAt reuses the same projection
 * to hit-test taps, so it returns null until a camera with a view has been published.
 */
package com.selsaro.ar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.opengl.Matrix
import android.os.SystemClock
import android.view.View
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The view over the GL surface: draws the world, the editing ghosts and the HUD on a Canvas from
 * what the activity hands it, and finds the tapped prop. The render thread writes the @Volatile
 * fields and publishes the camera; the UI thread draws.
 */
class BlockOverlayView(context: Context) : View(context) {
    var world = BlockWorld()
    /**
     * The block drawn as a translucent ghost at placeCell while editing, unless a prop ghost is
     * set.
     */
    var previewBlock: Block? = null
    /**
     * The cell, in block units, where a placement would land; it also anchors the prop ghost.
     */
    @Volatile var placeCell: Cell? = null
    @Volatile var breakCell: Cell? = null
    var activeCell: Cell? = null
    /**
     * selMin and selMax are drawn as one box outline, inclusive of both cells, and only when both
     * are set.
     */
    var selMin: Cell? = null
    var selMax: Cell? = null
    /** The prop ghost, in prop subcells about the aimed cell. */
    @Volatile var previewProp: List<Pair<Cell, Block>>? = null
    /**
     * Outlined around its voxels' extent in prop subcells, and ringed in the plan view.
     */
    var selectedProp: PlacedProp? = null
    @Volatile var tracking = false
    @Volatile var statusLine = ""
    /**
     * heartsLeft is clamped to 0..heartsMax for drawing: 2 of 3 shows two filled hearts and one
     * hollow one.
     */
    var heartsMax = 3
    var heartsLeft = 3
    @Volatile var speedMps = 0f
    @Volatile var headingDeg = 0f
    /**
     * Chooses the bottom readout: km/h with a three-digit heading, or m/s with a compass point.
     */
    var vehicleHud = false
    var sky = Sky.OFF
    var planView = false
    var calibrating = false
    /**
     * Outside editing, the ghosts and outlines are hidden, lurking props are dimmed, and the
     * hearts and speed readout appear.
     */
    var editing = true

    /** One published camera, swapped whole so a draw never sees half of one. */
    private class Camera(val viewProj: FloatArray?, val view: FloatArray?, val eye: FloatArray, val aim: FloatArray)
    /**
     * Holds four screen points as x, y pairs, the mean clip w of its corners as depth, and the
     * final ARGB colour.
     */
    private class Face(val pts: FloatArray, val depth: Float, val color: Int)

    /**
     * onDraw reads this once into a local, so every part of a frame uses the same camera.
     */
    @Volatile private var camera: Camera? = null
    private var flashRgb = 0
    private var flashText = ""
    /**
     * Zero means no flash has started, and drawFlash then does nothing.
     */
    private var flashAtMs = 0L

    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f * density }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = Color.WHITE }
    private val statusPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 13f * density }
    /**
     * Reused by drawFace and the plan's room outline, so no Path is allocated per face.
     */
    private val path = Path()

    /** While tracking is lost only the projection moves; the last view stays. */
    fun publishProjection(proj: FloatArray) {
        val last = camera
        // With no earlier view the matrix stays null, so the world is not drawn and the horizon
        // falls to mid-screen; eye and aim default to the origin looking down -Z.
        camera = Camera(last?.view?.let { times(proj, it) }, last?.view,
            last?.eye ?: FloatArray(3), last?.aim ?: floatArrayOf(0f, 0f, -1f))
        postInvalidateOnAnimation()
    }

    /** The view of the anchor's frame, the projection, and the camera's place and aim in that frame. */
    fun publishCamera(anchoredView: FloatArray, proj: FloatArray, camX: Float, camY: Float, camZ: Float, fx: Float, fy: Float, fz: Float) {
        // The view is copied, so later writes to the caller's array do not alter this camera;
        // viewProj is proj times view.
        camera = Camera(times(proj, anchoredView), anchoredView.copyOf(),
            floatArrayOf(camX, camY, camZ), floatArrayOf(fx, fy, fz))
        postInvalidateOnAnimation()
    }

    /** Washes the screen in [rgb] with [text], fading out. */
    fun flash(rgb: Int, text: String) {
        flashRgb = rgb; flashText = text; flashAtMs = SystemClock.uptimeMillis()
        postInvalidateOnAnimation()
    }

    /** The visible prop drawn nearest under the screen point, within a finger's tolerance. */
    fun propAt(x: Float, y: Float): PlacedProp? {
        val vp = camera?.viewProj ?: return null
        // 32 dp in pixels, which is 64 px around each voxel centre on a density-2 screen.
        val tolerance = TAP_DP * density
        var best: PlacedProp? = null
        var bestDepth = Float.MAX_VALUE
        for (prop in world.props) {
            if (prop.gone) continue
            for ((c, _) in prop.voxels) {
                // Each voxel's centre converts from subcells to metres: origin x 1 with offset 0
                // gives (1 + 0.5) × 0.133 = 0.2 m.
                val p = project(vp, (prop.origin.x + c.x + 0.5f) * SUB_M, (prop.origin.y + c.y + 0.5f) * SUB_M,
                    (prop.origin.z + c.z + 0.5f) * SUB_M) ?: continue
                // Of all voxels within reach, the one with the smallest clip w wins, so a nearer
                // prop shadows one behind it.
                if (hypot(p[0] - x, p[1] - y) <= tolerance && p[2] < bestDepth) { best = prop; bestDepth = p[2] }
            }
        }
        return best
    }

    override fun onDraw(canvas: Canvas) {
        val cam = camera
        // Plan view replaces the sky and world; the HUD and flash are drawn over either one.
        if (planView) drawPlan(canvas, cam) else {
            if (sky != Sky.OFF) drawSky(canvas, cam)
            cam?.viewProj?.let { drawWorld(canvas, it) }
        }
        drawHud(canvas)
        drawFlash(canvas)
    }

    // ---- the AR view ----

    private fun drawWorld(canvas: Canvas, vp: FloatArray) {
        // Seconds of uptime drive the block motions. All faces are collected and sorted together,
        // so the painter's order holds across blocks and props.
        val t = SystemClock.uptimeMillis() / 1000f
        val faces = ArrayList<Face>()
        for ((cell, block) in world.blocks) addBox(faces, vp, cell, BlockWorld.CELL_M, block, 255, t)
        val selected = selectedProp
        for (prop in world.props) {
            if (prop.gone) continue
            // A lurking prop waits dim (outside editing); once fired it springs up for a moment.
            val alpha = if (!editing && prop.lurking) 80 else 255
            // Progress through the spring in units of 600 ms; a prop that never fired gets 1,
            // which means no lift.
            val sinceFired = if (prop.firedAtMs != 0L) (SystemClock.uptimeMillis() - prop.firedAtMs) / SPRING_MS else 1f
            // Half a sine wave: 0.3 m up at 300 ms, back to 0 at 600 ms.
            val lift = if (sinceFired < 1f) sin(sinceFired * PI.toFloat()) * SPRING_M else 0f
            // An opened prop swings a quarter turn about its origin.
            val sinceOpened = if (prop.openedAtMs != 0L) ((SystemClock.uptimeMillis() - prop.openedAtMs) / SPRING_MS).coerceAtMost(1f) else 0f
            for ((c, b) in prop.voxels) {
                // Prop voxels sit in subcells (origin plus offset), are drawn at SUB_M, and pivot
                // about the prop origin.
                addBox(faces, vp, Cell(prop.origin.x + c.x, prop.origin.y + c.y, prop.origin.z + c.z), SUB_M, b, alpha, t,
                    lift, prop.origin, sinceOpened * 90f)
            }
        }
        // Largest depth first, so nearer faces paint over farther ones.
        faces.sortByDescending { it.depth }
        for (f in faces) drawFace(canvas, f)

        if (editing) {
            val ghosts = ArrayList<Face>()
            val place = placeCell
            // The block ghost is dropped whenever a prop ghost is set.
            previewBlock?.let { b -> if (place != null && previewProp == null) addBox(ghosts, vp, place, BlockWorld.CELL_M, b, GHOST_ALPHA, t) }
            val ghostProp = previewProp
            if (place != null && ghostProp != null) {
                // Multiplying the block cell by 3 gives its first subcell. Block z -3 covers
                // subcells -9 to -7, so offset (1, 1, 0) lands in the middle in x and y, in the
                // far z layer.
                for ((c, b) in ghostProp) addBox(ghosts, vp, Cell(place.x * 3 + c.x, place.y * 3 + c.y, place.z * 3 + c.z), SUB_M, b, GHOST_ALPHA, t)
            }
            ghosts.sortByDescending { it.depth }
            for (f in ghosts) drawFace(canvas, f)
            // Outlines are drawn after the ghosts, so they stay visible over them.
            breakCell?.let { outline(canvas, vp, it, it, BlockWorld.CELL_M, BREAK_COLOR) }
            activeCell?.let { outline(canvas, vp, it, it, BlockWorld.CELL_M, ACTIVE_COLOR) }
            val lo = selMin; val hi = selMax
            if (lo != null && hi != null) outline(canvas, vp, lo, hi, BlockWorld.CELL_M, AREA_COLOR)
        }
        selected?.let { p ->
            if (p.voxels.isEmpty()) return@let
            val o = p.origin
            // The box spans the voxels' minimum and maximum offsets on each axis, in subcells.
            outline(canvas, vp, Cell(o.x + p.voxels.minOf { it.first.x }, o.y + p.voxels.minOf { it.first.y }, o.z + p.voxels.minOf { it.first.z }),
                Cell(o.x + p.voxels.maxOf { it.first.x }, o.y + p.voxels.maxOf { it.first.y }, o.z + p.voxels.maxOf { it.first.z }),
                SUB_M, ACTIVE_COLOR)
        }
        if (calibrating) drawRoom(canvas, vp)
    }

    /**
     * One block (or prop voxel) at [cell] in cells of [size] metres: its shape, turned about its
     * vertical axis, scaled about its centre and moved by its motion; [lift] metres up, and
     * turned [pivotDeg] about [pivot] (in cells) as a whole.
     */
    private fun addBox(
        faces: MutableList<Face>, vp: FloatArray, cell: Cell, size: Float, b: Block, alpha: Int, t: Float,
        lift: Float = 0f, pivot: Cell? = null, pivotDeg: Float = 0f,
    ) {
        // A phase taken from the cell keeps neighbouring blocks out of step: cell (1, 0, 2) gives
        // (7 + 26) × 0.37 = 12.21 radians.
        val phase = (cell.x * 7 + cell.z * 13 + cell.y * 3) * 0.37f
        val wave = sin(t * 3f + phase)
        // dy and the sizes are in cell units, turn is in degrees, and light multiplies the face
        // shade.
        var dy = 0f; var turn = 0f; var scale = b.scale; var tall = 1f; var light = 1f
        when (b.motion) {
            Motion.NONE -> {}
            Motion.BOB -> dy = wave * 0.12f
            Motion.SWAY -> turn = wave * 15f
            Motion.SPIN -> turn = (t * 90f) % 360f
            Motion.PULSE -> scale *= 1f + 0.12f * wave
            Motion.FLICKER -> light = 0.75f + 0.25f * sin(t * 23f + phase) * sin(t * 7f)
            // RISE climbs 0.6 cells over a 2.5 s cycle while dimming toward 40 percent light, then
            // starts again at the bottom.
            Motion.RISE -> { val k = (t * 0.4f + phase) % 1f; dy = k * 0.6f; light = 1f - 0.6f * k }
            Motion.FLAME -> { tall = 1f + 0.25f * sin(t * 9f + phase); light = 0.85f + 0.15f * wave }
        }
        // The footprint runs from x0 to x1 on both x and z, with height y1 from the cell floor: a
        // slab is a quarter cell high, and a post is 0.3 cells wide and centred.
        val (x0, x1, y1) = when (b.shape) {
            Shape.CUBE -> Triple(0f, 1f, 1f)
            Shape.SLAB -> Triple(0f, 1f, 0.25f)
            Shape.POST -> Triple(0.35f, 0.65f, 1f)
        }
        val rad = Math.toRadians((b.rotation + turn).toDouble())
        val cs = cos(rad).toFloat(); val sn = sin(rad).toFloat()
        val pr = Math.toRadians(pivotDeg.toDouble())
        val pcs = cos(pr).toFloat(); val psn = sin(pr).toFloat()
        val clip = FloatArray(8 * 3)
        // Bit 0 of i picks the far x, bit 1 the top and bit 2 the far z, matching the indices in
        // FACES.
        for (i in 0 until 8) {
            // Corner relative to the cell's centre, shaped, scaled and turned about Y.
            val lx = ((if (i and 1 != 0) x1 else x0) - 0.5f) * scale
            val ly = ((if (i and 2 != 0) y1 else 0f) - 0.5f) * scale * tall
            val lz = ((if (i and 4 != 0) x1 else x0) - 0.5f) * scale
            var wx = cell.x + 0.5f + lx * cs + lz * sn
            val wy = cell.y + 0.5f + ly + dy
            var wz = cell.z + 0.5f - lx * sn + lz * cs
            if (pivot != null && pivotDeg != 0f) {
                val rx = wx - pivot.x; val rz = wz - pivot.z
                wx = pivot.x + rx * pcs + rz * psn; wz = pivot.z - rx * psn + rz * pcs
            }
            // A single corner failing projection leaves the whole box undrawn; lift is added after
            // converting to metres.
            val p = project(vp, wx * size, wy * size + lift, wz * size) ?: return   // behind the camera
            p.copyInto(clip, i * 3)
        }
        val base = b.material.rgb
        for ((f, shade) in FACES.zip(SHADES)) {
            val pts = FloatArray(8)
            var depth = 0f
            // Copies the screen x and y of the face's four corners in order, and sums their w for
            // the average depth.
            for (k in 0 until 4) { pts[k * 2] = clip[f[k] * 3]; pts[k * 2 + 1] = clip[f[k] * 3 + 1]; depth += clip[f[k] * 3 + 2] }
            // Faces turned away from the camera are not drawn.
            var area = 0f
            // Shoelace sum of the screen polygon. Screen y grows downward, so a face
            // counter-clockwise from outside gives a negative sum when it faces the camera; an
            // edge-on face gives zero and is dropped too.
            for (k in 0 until 4) { val n = (k + 1) % 4; area += pts[k * 2] * pts[n * 2 + 1] - pts[n * 2] * pts[k * 2 + 1] }
            if (area >= 0f) continue
            // The colour is each material channel times the face shade and the motion's light, at
            // the given alpha.
            faces.add(Face(pts, depth / 4f, shaded(base, shade * light, alpha)))
        }
    }

    /**
     * Fills the four projected corners as one closed path.
     */
    private fun drawFace(canvas: Canvas, f: Face) {
        path.reset()
        path.moveTo(f.pts[0], f.pts[1])
        for (k in 1 until 4) path.lineTo(f.pts[k * 2], f.pts[k * 2 + 1])
        path.close()
        fill.color = f.color
        canvas.drawPath(path, fill)
    }

    /** The box from cell [lo] to cell [hi] inclusive, in cells of [size] metres, as edges. */
    private fun outline(canvas: Canvas, vp: FloatArray, lo: Cell, hi: Cell, size: Float, color: Int) {
        // Edges run in metres from lo's low corner to hi's far corner: lo 0 and hi 2 in 0.4 m
        // cells span 0 to 1.2 m.
        val xs = floatArrayOf(lo.x * size, (hi.x + 1) * size)
        val ys = floatArrayOf(lo.y * size, (hi.y + 1) * size)
        val zs = floatArrayOf(lo.z * size, (hi.z + 1) * size)
        stroke.color = color
        // For each corner, and each axis bit that corner lacks, one edge goes to the corner with
        // that bit set, giving 12 edges in all.
        for (i in 0 until 8) for (bit in intArrayOf(1, 2, 4)) {
            if (i and bit != 0) continue
            val j = i or bit
            line(canvas, vp, xs[i and 1], ys[(i shr 1) and 1], zs[(i shr 2) and 1], xs[j and 1], ys[(j shr 1) and 1], zs[(j shr 2) and 1])
        }
    }

    /** The room outline at the floor and at roomHeight, with an upright at each corner. */
    private fun drawRoom(canvas: Canvas, vp: FloatArray) {
        val corners = world.roomCorners.toList()
        if (corners.isEmpty()) return
        stroke.color = ROOM_COLOR
        val c = BlockWorld.CELL_M
        // The floor height comes from the first corner, and lines pass through the corner cells'
        // centres.
        val floor = corners[0].y * c
        val top = floor + world.roomHeight * c
        for (i in corners.indices) {
            val a = corners[i]
            line(canvas, vp, (a.x + 0.5f) * c, floor, (a.z + 0.5f) * c, (a.x + 0.5f) * c, top, (a.z + 0.5f) * c)
            // With fewer than three corners the loop is not closed: two corners give one edge, and
            // one corner gives only its upright.
            if (corners.size < 3 && i == corners.size - 1) break
            val b = corners[(i + 1) % corners.size]
            for (y in floatArrayOf(floor, top)) line(canvas, vp, (a.x + 0.5f) * c, y, (a.z + 0.5f) * c, (b.x + 0.5f) * c, y, (b.z + 0.5f) * c)
        }
    }

    /** A world-space line, cut at the near plane. */
    private fun line(canvas: Canvas, vp: FloatArray, ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float) {
        val a = clipOf(vp, ax, ay, az); val b = clipOf(vp, bx, by, bz)
        // Clipping happens in clip space, before the divide by w; a line with both ends nearer
        // than the near plane is dropped.
        if (a[3] < NEAR && b[3] < NEAR) return
        if (a[3] < NEAR || b[3] < NEAR) {
            val (from, to) = if (a[3] < NEAR) a to b else b to a
            // Fraction along from→to at which w reaches NEAR: with w -1 and 2.05, k = 1.05 / 3.05
            // ≈ 0.34. The nearer end is moved in place before drawing.
            val k = (NEAR - from[3]) / (to[3] - from[3])
            for (i in 0 until 4) from[i] += (to[i] - from[i]) * k
        }
        canvas.drawLine(screenX(a), screenY(a), screenX(b), screenY(b), stroke)
    }

    // ---- sky ----

    /** The sky's gradient above the horizon, its ground below, and its stars. */
    private fun drawSky(canvas: Canvas, cam: Camera?) {
        val w = width.toFloat(); val h = height.toFloat()
        // Clamped, so a horizon off screen gives all sky or all ground.
        val horizon = horizonY(cam).coerceIn(0f, h)
        if (horizon > 0f) {
            fill.color = Color.BLACK   // opaque, so the gradient keeps its own alpha
            fill.shader = LinearGradient(0f, 0f, 0f, horizon, tint(sky.high), tint(sky.low), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, horizon, fill)
            fill.shader = null
            fill.color = Color.WHITE
            // Seeded by the sky's ordinal, so the stars keep their places from frame to frame.
            val r = Random(sky.ordinal.toLong())
            // Stars fall only above the horizon, with their y scaled to it.
            repeat(sky.stars) { canvas.drawCircle(r.nextFloat() * w, r.nextFloat() * horizon, 1.5f * density, fill) }
        }
        fill.color = tint(sky.ground)
        canvas.drawRect(0f, horizon, w, h, fill)
    }

    /** Where the level line through the camera meets the screen; mid-screen before any view. */
    private fun horizonY(cam: Camera?): Float {
        val vp = cam?.viewProj ?: return height / 2f
        // Only the horizontal part of the aim matters.
        val fx = cam.aim[0]; val fz = cam.aim[2]
        val flat = hypot(fx, fz)
        // Looking almost straight up puts the horizon at the bottom (all sky); looking straight
        // down puts it at the top.
        if (flat < 1e-3f) return if (cam.aim[1] > 0f) height.toFloat() else 0f
        val far = 1000f
        // A point 1000 m ahead at eye height stands in for the horizon, and its screen y is
        // returned.
        val p = project(vp, cam.eye[0] + fx / flat * far, cam.eye[1], cam.eye[2] + fz / flat * far) ?: return height / 2f
        return p[1]
    }

    // ---- plan view ----

    /** Top down, -Z up: the blocks (top-most colour), props, room outline, and the camera with its heading. */
    private fun drawPlan(canvas: Canvas, cam: Camera?) {
        canvas.drawColor(PLAN_BACKGROUND)
        val c = BlockWorld.CELL_M
        val xs = ArrayList<Float>(); val zs = ArrayList<Float>()
        // The bounds take both edges of each block, the prop origins, the room corners' centres
        // and the eye.
        for (cell in world.blocks.keys) { xs += cell.x * c; xs += (cell.x + 1) * c; zs += cell.z * c; zs += (cell.z + 1) * c }
        for (p in world.props) { xs += p.origin.x * SUB_M; zs += p.origin.z * SUB_M }
        for (r in world.roomCorners) { xs += (r.x + 0.5f) * c; zs += (r.z + 0.5f) * c }
        cam?.let { xs += it.eye[0]; zs += it.eye[2] }
        // An empty world with no camera still gets a centre at 0.
        if (xs.isEmpty()) { xs += 0f; zs += 0f }
        val midX = (xs.min() + xs.max()) / 2f; val midZ = (zs.min() + zs.max()) / 2f
        // Spans under 4 m are widened so small scenes are not over-zoomed; on 200 × 400 px a 4 m
        // span gives 200 × 0.85 / 4 = 42.5 px per metre.
        val span = max(PLAN_MIN_SPAN_M, max(xs.max() - xs.min(), zs.max() - zs.min()))
        val scale = min(width, height) * 0.85f / span
        fun sx(x: Float) = width / 2f + (x - midX) * scale
        // Screen y grows with z, so -Z points up.
        fun sy(z: Float) = height / 2f + (z - midZ) * scale

        // Sorted by height so higher blocks paint last and their colour shows.
        for ((cell, block) in world.blocks.entries.sortedBy { it.key.y }) {
            // Forces full alpha, whatever alpha bits the material colour holds.
            fill.color = block.material.rgb or OPAQUE
            canvas.drawRect(sx(cell.x * c), sy(cell.z * c), sx((cell.x + 1) * c), sy((cell.z + 1) * c), fill)
        }
        val corners = world.roomCorners.toList()
        if (corners.size >= 2) {
            stroke.color = ROOM_COLOR
            path.reset()
            corners.forEachIndexed { i, r ->
                if (i == 0) path.moveTo(sx((r.x + 0.5f) * c), sy((r.z + 0.5f) * c)) else path.lineTo(sx((r.x + 0.5f) * c), sy((r.z + 0.5f) * c))
            }
            // The path closes only once there are three corners; two give a single segment.
            if (corners.size >= 3) path.close()
            canvas.drawPath(path, stroke)
        }
        for (p in world.props) {
            if (p.gone) continue
            fill.color = PROP_COLOR
            canvas.drawCircle(sx(p.origin.x * SUB_M), sy(p.origin.z * SUB_M), 5f * density, fill)
            if (p === selectedProp) { stroke.color = ACTIVE_COLOR; canvas.drawCircle(sx(p.origin.x * SUB_M), sy(p.origin.z * SUB_M), 9f * density, stroke) }
        }
        cam?.let {
            val x = sx(it.eye[0]); val y = sy(it.eye[2])
            // The heading line runs 22 dp along the horizontal aim; the clamp avoids dividing by
            // zero when looking straight up or down.
            val flat = hypot(it.aim[0], it.aim[2]).coerceAtLeast(1e-3f)
            stroke.color = CAMERA_COLOR
            canvas.drawLine(x, y, x + it.aim[0] / flat * 22f * density, y + it.aim[2] / flat * 22f * density, stroke)
            fill.color = CAMERA_COLOR
            canvas.drawCircle(x, y, 6f * density, fill)
        }
    }

    // ---- HUD ----

    /** The status line between the chip columns at the top, then (outside editing) the hearts. */
    private fun drawHud(canvas: Canvas) {
        val cx = width / 2f
        var y = 14f * density
        val status = statusLine
        if (status.isNotEmpty()) {
            // Leaves 112 dp on each side but never narrows below 140 dp. At density 1 on 200 px,
            // 200 − 224 is negative, so 140 px is used, starting at left 30.
            val column = max(width - 2 * 112f * density, 140f * density).toInt()
            val lines = StaticLayout.Builder.obtain(status, 0, status.length, statusPaint, column)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
            val left = (width - column) / 2f
            fill.color = HUD_BAND
            canvas.drawRoundRect(left - 6f * density, y - 4f * density, left + column + 6f * density,
                y + lines.height + 4f * density, 8f * density, 8f * density, fill)
            canvas.save()
            canvas.translate(left, y)
            lines.draw(canvas)
            canvas.restore()
            // The hearts and readouts move down below the status band.
            y += lines.height + 8f * density
        }
        if (editing) return
        text.textSize = 24f * density
        text.color = HEART_COLOR
        // heartsLeft 2 of 3 gives "♥♥♡"; values outside 0..heartsMax are clamped.
        val hearts = "♥".repeat(heartsLeft.coerceIn(0, heartsMax)) + "♡".repeat((heartsMax - heartsLeft).coerceIn(0, heartsMax))
        canvas.drawText(hearts, cx, y + 24f * density, text)
        text.color = Color.WHITE
        val bottom = height - 210f * density
        if (vehicleHud) {
            text.textSize = 40f * density
            // m/s times 3.6, truncated: 12 m/s shows 43 km/h.
            canvas.drawText("${(speedMps * 3.6f).toInt()} km/h", cx, bottom, text)
            text.textSize = 18f * density
            // Zero-padded to three digits, so 7 degrees shows 007°.
            canvas.drawText("%03d°".format(headingDeg.toInt()), cx, bottom + 26f * density, text)
        } else {
            text.textSize = 18f * density
            // Adding 22.5 centres each 45-degree sector on its point: 350 degrees gives 372.5 / 45
            // = 8, which is 0 mod 8, so N; 100 degrees gives 2, so E.
            canvas.drawText("%.1f m/s   %s".format(speedMps, COMPASS[((headingDeg + 22.5f) / 45f).toInt() % 8]), cx, bottom, text)
        }
    }

    private fun drawFlash(canvas: Canvas) {
        if (flashAtMs == 0L) return
        // k runs from 0 to 1 over 800 ms.
        val k = (SystemClock.uptimeMillis() - flashAtMs) / FLASH_MS
        if (k >= 1f) return
        // The wash alpha falls from 170 to 0 and the text alpha from 255; at 400 ms the wash is at
        // 85.
        val alpha = ((1f - k) * 170).toInt()
        fill.color = (alpha shl 24) or (flashRgb and 0xFFFFFF)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)
        text.textSize = 34f * density
        text.color = Color.argb(((1f - k) * 255).toInt(), 255, 255, 255)
        canvas.drawText(flashText, width / 2f, height / 2f, text)
        text.color = Color.WHITE
        // Requests further frames while the fade runs, so it keeps animating without other
        // invalidation.
        postInvalidateOnAnimation()
    }

    // ---- projection ----

    private fun times(a: FloatArray, b: FloatArray) = FloatArray(16).also { Matrix.multiplyMM(it, 0, a, 0, b, 0) }

    /**
     * Multiplies (x, y, z, 1) by the column-major 4×4 matrix that android.opengl.Matrix uses,
     * giving clip x, y, z and w.
     */
    private fun clipOf(m: FloatArray, x: Float, y: Float, z: Float) = floatArrayOf(
        m[0] * x + m[4] * y + m[8] * z + m[12],
        m[1] * x + m[5] * y + m[9] * z + m[13],
        m[2] * x + m[6] * y + m[10] * z + m[14],
        m[3] * x + m[7] * y + m[11] * z + m[15],
    )

    /**
     * Perspective divide, then normalized device coordinates to pixels; screenY flips y because
     * screen rows grow downward, so ndc y 1 maps to row 0.
     */
    private fun screenX(c: FloatArray) = (c[0] / c[3] + 1f) / 2f * width
    private fun screenY(c: FloatArray) = (1f - c[1] / c[3]) / 2f * height

    /** Screen x, y and depth of a point in the anchor's frame; null behind the camera. */
    private fun project(vp: FloatArray, x: Float, y: Float, z: Float): FloatArray? {
        val c = clipOf(vp, x, y, z)
        // A w below 0.05 counts as behind the camera; otherwise w is kept as the depth for sorting
        // and hit tests.
        if (c[3] < NEAR) return null
        return floatArrayOf(screenX(c), screenY(c), c[3])
    }

    private fun shaded(rgb: Int, k: Float, alpha: Int): Int {
        // Each 8-bit channel is scaled and clamped: 0x80 at k 0.5 gives 0x40.
        fun ch(shift: Int) = (((rgb shr shift) and 0xFF) * k).toInt().coerceIn(0, 255)
        return Color.argb(alpha, ch(16), ch(8), ch(0))
    }

    /**
     * Sky colours are drawn at alpha 170, so the camera image shows through.
     */
    private fun tint(rgb: Int) = (SKY_ALPHA shl 24) or rgb

    private companion object {
        /**
         * Props use thirds of a cell, about 0.133 m.
         */
        const val SUB_M = BlockWorld.CELL_M / 3f
        const val NEAR = 0.05f
        const val TAP_DP = 32f
        const val GHOST_ALPHA = 110
        const val SKY_ALPHA = 170
        const val SPRING_MS = 600f
        const val SPRING_M = 0.3f
        const val FLASH_MS = 800f
        const val PLAN_MIN_SPAN_M = 4f
        const val OPAQUE = 0xFF000000.toInt()
        val BREAK_COLOR = Color.rgb(255, 70, 60)
        val ACTIVE_COLOR = Color.rgb(255, 215, 60)
        val AREA_COLOR = Color.rgb(80, 210, 255)
        val ROOM_COLOR = Color.rgb(120, 255, 160)
        val PROP_COLOR = Color.rgb(255, 140, 40)
        val CAMERA_COLOR = Color.rgb(255, 255, 255)
        val HEART_COLOR = Color.rgb(235, 60, 80)
        val HUD_BAND = Color.argb(140, 0, 0, 0)
        val PLAN_BACKGROUND = Color.rgb(16, 20, 24)
        val COMPASS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        /** Corner indices (bit 0 x, bit 1 y, bit 2 z) of each face, counter-clockwise seen from outside. */
        val FACES = arrayOf(
            intArrayOf(0, 4, 6, 2), intArrayOf(1, 3, 7, 5), intArrayOf(0, 1, 5, 4),
            intArrayOf(2, 6, 7, 3), intArrayOf(0, 2, 3, 1), intArrayOf(4, 5, 7, 6),
        )
        /**
         * Shades in FACES order: the x sides 0.75, the bottom 0.5, the top 1 and the z sides 0.85.
         */
        val SHADES = listOf(0.75f, 0.75f, 0.5f, 1f, 0.85f, 0.85f)
    }
}
