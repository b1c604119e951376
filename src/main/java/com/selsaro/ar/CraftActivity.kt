/*
 * Runs an ARCore block-building screen: a GLSurfaceView draws the camera feed, and a
 * BlockOverlayView draws a voxel grid that hangs off one ARCore anchor, while rows of buttons edit
 * the BlockWorld in Build, Area, Prop and Room modes or play it back in Walk mode. On each tracked
 * frame, onDrawFrame on the render thread moves the camera pose into the anchor's frame. It then
 * picks the empty cell to place into and the solid cell to break, and publishes these, the
 * matrices and a status line to the overlay. Touch handlers and button lambdas run on the UI
 * thread, read those picks back from the overlay, change the world and push cell-to-previous-block
 * lists onto an undo stack capped at 60 steps. The aim direction crosses threads through volatile
 * fields, and anything the render thread must show the user is posted back with runOnUiThread.
 * startCraft builds every view once, and applyMode decides which control rows show for the current
 * mode and plan view.
 */
package com.selsaro.ar

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.GeomagneticField
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableException
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Is its own GLSurfaceView renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame run on
 * the GL thread, while onCreate, the touch listeners and the button lambdas run on the UI thread.
 */
class CraftActivity : Activity(), GLSurfaceView.Renderer {

    /**
     * Created in startCraft. onResume and onPause forward to it only around a live session, and
     * reAnchor queues work on its GL thread.
     */
    private lateinit var surface: GLSurfaceView
    /**
     * Carries state both ways: the render thread writes placeCell and breakCell into it, and the
     * UI-side actions read them back to decide where to place, break or mark.
     */
    lateinit var overlay: BlockOverlayView
    private var session: Session? = null
    /**
     * Set once the ARCore install has been asked for, so the next requestInstall call passes false
     * and does not prompt again.
     */
    private var installRequested = false
    private val background = BackgroundRenderer()
    private val world = BlockWorld()

    // Anchor + camera views are touched only on the render thread.
    private var buildAnchor: Anchor? = null   // the cell grid hangs off this
    /**
     * Raised by onSurfaceChanged and resumeSession, so the next frame passes the new rotation and
     * size to setDisplayGeometry before updating.
     */
    private var viewportDirty = true
    /**
     * Stays false if the camera background failed to set up, and onDrawFrame then draws nothing
     * past the clear.
     */
    private var surfaceReady = false
    private var viewportW = 0
    private var viewportH = 0
    private val viewMatrix = FloatArray(16)   // world->camera
    private val projMatrix = FloatArray(16)
    /**
     * Starts as identity, so until an anchor is tracked the grid frame equals ARCore's world
     * frame. It keeps the last tracked anchor pose whenever the anchor stops tracking.
     */
    private val anchorMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    /**
     * Kept alongside anchorMatrix so each frame can bring the camera position and aim into the
     * grid frame.
     */
    private val invAnchorMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val anchoredView = FloatArray(16)  // view · anchor
    private val scratch4 = FloatArray(4)       // reused matrix-vec temps
    private val camLocal = FloatArray(4)       // camera position in the anchor's frame
    private val fwdLocal = FloatArray(4)       // aim direction in the anchor's frame

    // Shared between the render thread and the UI thread.
    @Volatile private var activeCell: Cell? = null
    /**
     * Written by the render thread on every tracked frame and read by forwardStep on the UI
     * thread. The (0, -1) start means moves go toward -Z before the first tracked frame.
     */
    @Volatile private var camFx = 0f   // horizontal aim direction
    @Volatile private var camFz = -1f

    // Live controls.
    private var material = Material.STONE
    private var shape = Shape.CUBE
    private var rotation = 0
    /**
     * Always within 0.75 to 20 metres through setReach. onDrawFrame copies it once per frame.
     */
    private var reachM = DEFAULT_REACH
    private var freeDepth = false   // place at reach along the ray, ignoring surfaces
    private var painting = false    // drag-to-paint is live
    /**
     * Touch-down point, used to tell a tap or a drag start from jitter within dragSlop.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Cells already painted in the current stroke, cleared on ACTION_DOWN, so dragging back over a
     * cell does not place or record it twice.
     */
    private val strokeCells = HashSet<Cell>()
    /**
     * A new list is made on each touch-down because the finished one is handed to undoStack itself
     * rather than copied.
     */
    private var strokeUndo: MutableList<Pair<Cell, Block?>> = mutableListOf()
    /**
     * The − and + buttons move it in 0.1 m steps and hold it within -2 to 2 m; onDrawFrame adds it
     * to the aim point.
     */
    private var previewHeightOffset = 0f   // vertical preview offset (m), reset on SET
    private var previewDepthOffset = 0f

    // Rectangle boxing: two remembered corners.
    private var cornerA: Cell? = null
    private var cornerB: Cell? = null
    /**
     * Stays true from the second finger landing until the gesture ends, so the finger left behind
     * after a pinch does not start painting.
     */
    private var pinching = false
    /**
     * Finger distance in pixels when the pinch began; together with pinchStartScale it turns the
     * current distance into a scale ratio.
     */
    private var pinchStartSpan = 0f
    private var pinchStartScale = 1f

    /**
     * modeButton drives the Build/Area/Prop/Room cycle and walkButton drives WALK. applyMode must
     * run after any change so that rows, ghosts and the armed block follow.
     */
    private var mode = Mode.BUILD
    private lateinit var modeButton: Button
    private lateinit var buildRow: View
    private lateinit var areaRow: View
    private lateinit var nudgeRow: View
    // Grey out unless there is an area to act on.
    private val areaNeedsBox = mutableListOf<View>()
    private lateinit var cornerAButton: Button
    private lateinit var cornerBButton: Button
    private lateinit var fillButton: Button
    private lateinit var shapeButton: Button
    private lateinit var materialButton: Button
    private lateinit var sizeRow: View
    private lateinit var roomRow: View
    // Room mode: up to four floor corners plus a height make a room.
    private val roomNeedsCorners = mutableListOf<View>()

    private lateinit var reachButton: Button
    private lateinit var roomHeightButton: Button
    private lateinit var pickRow: View
    private lateinit var lockButton: Button
    /**
     * The mode to return to when the Walk button is pressed again.
     */
    private var modeBeforeWalk = Mode.BUILD
    private lateinit var propRow: View
    /**
     * Index into Prefabs.ALL, kept in range by a modulo in pickProp.
     */
    private var propIndex = 0
    /**
     * Quarter turns, 0 to 3, applied to the next stamped prop and its ghost. applyMode resets it
     * to the way the camera faces on entering Prop mode.
     */
    private var propTurns = 0
    /**
     * The turn count the cached ghost was built for. -1 never equals a real turn count, so setting
     * it forces onDrawFrame to rebuild the ghost.
     */
    private var previewTurns = -1
    /**
     * Index of the held prop in world.props, or null. Readers look it up with getOrNull because
     * the list can shrink under it.
     */
    private var selectedProp: Int? = null
    private var grabButton: Button? = null
    private lateinit var propButton: Button
    private lateinit var walkButton: Button
    private val propUndoStack = ArrayDeque<Int>()  // prop indices, stamp order

    /**
     * Keys taken from TAKE props and not yet spent on OPEN props.
     */
    private var keysHeld = 0
    /**
     * Hearts refill to heartsMax on reset; both values are mirrored into the overlay for drawing.
     */
    private var heartsMax = 3
    private var heartsLeft = 3
    private lateinit var bagButton: Button
    /**
     * Labels of taken props in the order they were taken; an unlock drops the first one.
     */
    private val bagItems = mutableListOf<String>()
    // HUD style for walk mode: 🧑 walker or 🚗 vehicle.
    private enum class HudStyle { WALKER, VEHICLE }
    private var hudStyle = HudStyle.WALKER
    private lateinit var hudStyleButton: Button
    // Speedometer: tracked position smoothed into metres per second.
    private var prevTelemX = Float.NaN
    /**
     * A NaN prevTelemX means no earlier sample exists yet, so the first frame records a position
     * without computing a speed.
     */
    private var prevTelemZ = Float.NaN
    private var prevTelemMs = 0L
    private var speedMps = 0f
    /**
     * Lazy, so the system service is looked up only when location is first needed.
     */
    private val locationManager: LocationManager by lazy {
        getSystemService(LOCATION_SERVICE) as LocationManager
    }
    /**
     * Most recent location from either provider, written by the listener.
     */
    private var lastFix: Location? = null
    // Magnetic declination at the last GPS fix.
    private var originHeadingDeg = Float.NaN
    /**
     * Every location, including the cached one fed in by startLocation, refreshes lastFix and the
     * declination.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            lastFix = loc
            // GeomagneticField takes latitude, longitude and altitude as floats and the time in
            // milliseconds; its declination is in degrees.
            originHeadingDeg = GeomagneticField(
                loc.latitude.toFloat(), loc.longitude.toFloat(),
                loc.altitude.toFloat(), System.currentTimeMillis(),
            ).declination
        }
        @Deprecated("required below API 30")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private lateinit var skyButton: Button
    /**
     * Keeps the screen on while building. If TestBuild reports expiry, the activity stops before
     * building any view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Free-test expiry gate.
        if (TestBuild.handleExpiry(this)) return
        startCraft()
    }

    /**
     * Builds the views once. The calls after setContentView come last because setReach, refreshBag
     * and applyHudStyle write to buttons that exist only after the build helpers have run.
     */
    private fun startCraft() {
        surface = GLSurfaceView(this).apply {
            // Asks GLSurfaceView to keep the EGL context, and with it the camera texture, across
            // pauses.
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            // 8-bit RGBA with a 16-bit depth buffer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(this@CraftActivity)
            // Continuous rendering makes onDrawFrame poll the session every frame, which keeps the
            // picks and the HUD current as the phone moves.
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        overlay = BlockOverlayView(this)
        overlay.world = world
        // Gives the ghost block the starting material, shape and rotation before the first frame.
        overlay.previewBlock = currentBlock()

        // Child order is draw order: the camera surface at the bottom, the overlay above it, then
        // the control rows and chips on top so they get touches first.
        val root = FrameLayout(this)
        root.addView(surface, fill())
        root.addView(overlay, fill())
        root.addView(buildControls())
        root.addView(buildWalkChip())
        root.addView(buildSkyChip())
        root.addView(buildRightStack())
        root.addView(buildPlanChip())
        root.addView(buildFileChips())
        root.addView(buildBagChip())
        root.addView(buildHudStyleChip())
        setContentView(root)
        setReach(reachM)
        overlay.heartsMax = heartsMax
        overlay.heartsLeft = heartsLeft
        refreshBag()
        // Also calls applyMode, which sets the first row visibility for the starting Build mode.
        applyHudStyle()
        // Every tap and drag on the scene goes through this listener; returning false lets the
        // event fall through.
        overlay.setOnTouchListener { _, event -> handlePaintTouch(event) }

        TestBuild.watchSession(this)
        toast("free test - 2-hour sessions, ends Nov 30")
    }

    /**
     * The block a new placement uses, built from the live material, shape and rotation controls.
     */
    private fun currentBlock() = Block(material, shape, rotation)

    /**
     * Places into the empty cell the render thread last picked, records a removal as the undo, and
     * arms the cell so turn and pinch act on it.
     */
    private fun setBlock() {
        val cell = overlay.placeCell
        // placeCell can be a frame old, so a cell that has since become solid is refused rather
        // than overwritten.
        if (cell == null || world.isSolid(cell)) {
            toast("no spot in view - aim a little further out")
            return
        }
        // A null previous block means undo removes the cell again.
        undoStack.addLast(listOf(cell to null))
        trimUndo()
        world.place(cell, currentBlock())
        arm(cell)
        // The height lift applies to one placement only; the next SET starts at the picked height.
        previewHeightOffset = 0f
    }

    /**
     * Sets the block that turn and pinch adjust, on both the volatile field and the overlay, and
     * greys out Lock when nothing is armed.
     */
    private fun arm(cell: Cell?) {
        activeCell = cell
        overlay.activeCell = cell
        lockButton.isEnabled = cell != null
        lockButton.alpha = if (cell != null) 1f else 0.45f
    }

    // LOCK: keeps the adjusted block where it is; stops the adjust mechanics.
    private fun lockBlock() {
        if (activeCell == null) return
        arm(null)   // the placed block stays in the world; SET again places the next
        toast("locked")
    }

    // BREAK: remove the aimed-at block.
    private fun breakBlock() {
        // breakCell is the first solid cell along the aim ray, as picked by the last tracked
        // frame.
        val target = overlay.breakCell
        val block = target?.let { world.blocks[it] }
        if (target == null || block == null) {
            toast("aim at a block to break it")
            return
        }
        // Records the removed block so that undo puts it back.
        undoStack.addLast(listOf(target to block))
        trimUndo()
        world.remove(target)
        // Disarms so that later turns and pinches do not act on an empty cell.
        if (target == activeCell) arm(null)
    }

    /**
     * Routes overlay touches. In Walk mode short taps become prop taps; in Build mode a drag
     * paints and a pinch sizes the block; every other case lets the event pass.
     */
    private fun handlePaintTouch(event: MotionEvent): Boolean {
        // Walk mode (outside plan view): a tap opens whatever prop it hits.
        if (mode == Mode.WALK && !overlay.planView) {
            return when (event.actionMasked) {
                // Consuming DOWN is needed to receive the matching UP.
                MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; true }
                MotionEvent.ACTION_UP -> {
                    // Only a lift within dragSlop of the press counts as a tap. For example, 10 px
                    // of drift against a 66 px slop still opens the prop.
                    if (hypot(event.x - downX, event.y - downY) < dragSlop()) touchProp(event.x, event.y)
                    true
                }
                else -> false
            }
        }
        // Area, Prop and Room modes, and Walk mode in plan view, return false so the overlay does
        // not consume the touch.
        if (mode != Mode.BUILD) return false

        // Two fingers resize the armed block.
        if (event.pointerCount >= 2) return handlePinch(event)

        // Single-finger gestures: the press resets stroke state, moves past the slop paint, and
        // the lift closes the stroke.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                painting = false; pinching = false
                strokeCells.clear(); strokeUndo = mutableListOf()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (pinching) return true          // second finger just landed
                if (!painting) {
                    val slop = dragSlop()
                    if (hypot(event.x - downX, event.y - downY) < slop) return true
                    // Once the finger has moved past the slop, the stroke stays a paint stroke
                    // until the lift, even if the finger comes back near the start.
                    painting = true
                }
                // Paints at the aimed cell, not under the finger. The drag only keeps painting
                // live while the camera sweeps across cells.
                paintAtCursor()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // One whole stroke is one undo step.
                if (painting && strokeUndo.isNotEmpty()) {
                    // An empty stroke, such as one dragged across solid cells only, pushes
                    // nothing.
                    undoStack.addLast(strokeUndo)
                    trimUndo()
                }
                painting = false
                pinching = false
                return true
            }
        }
        return false
    }

    /**
     * Scales the armed block by the ratio of the current finger distance to the distance at pinch
     * start.
     */
    private fun handlePinch(event: MotionEvent): Boolean {
        // Two-finger distance: spreading grows it, pinching shrinks it.
        val span = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))
        // Only POINTER_DOWN and MOVE change anything. Every action is consumed, so a pinch never
        // reaches the paint handling.
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {   // second finger lands = pinch begins
                painting = false
                pinching = true
                pinchStartSpan = span
                val cell = activeCell
                val block = cell?.let { world.blocks[it] }
                if (cell == null || block == null) {
                    toast("SET a block first, then pinch to size it")
                    pinchStartScale = 1f
                } else {
                    // Scale is measured from the block's size at pinch start, so repeated pinches
                    // compound instead of resetting.
                    pinchStartScale = block.scale
                    // one undo step for the whole pinch gesture
                    undoStack.addLast(listOf(cell to block))
                    trimUndo()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves after a failed start, or after the block is broken mid-gesture, are
                // swallowed.
                val cell = activeCell ?: return true
                val block = world.blocks[cell] ?: return true
                // A start distance under one pixel would make the ratio explode, so such pinches
                // are ignored.
                if (pinchStartSpan < 1f) return true
                // Example: a pinch that starts at 200 px on a 1.0x block and spreads to 300 px
                // gives 1.5x. Spreading past 1200 px stops at 6x, and closing under 50 px stops at
                // 0.25x.
                val next = (pinchStartScale * (span / pinchStartSpan)).coerceIn(0.25f, 6f)
                // Each move writes a fresh copy, so the single undo entry from POINTER_DOWN
                // restores the scale from before the pinch.
                world.place(cell, block.copy(scale = next))
            }
        }
        return true
    }

    /**
     * Adds one cell to the stroke and records each placement as a removal in the stroke's undo
     * list.
     */
    private fun paintAtCursor() {
        val cell = overlay.placeCell ?: return
        if (world.isSolid(cell)) return          // next to walls, not inside them
        if (cell !in strokeCells) {              // each cell once per stroke
            strokeCells.add(cell)
            strokeUndo.add(cell to null)
            world.place(cell, currentBlock())
        }
    }

    // ---- undo ----
    private val undoStack = ArrayDeque<List<Pair<Cell, Block?>>>()   // cell -> previous block (null = empty)

    /**
     * Pops the newest block step and writes each cell's previous contents back, or falls through
     * to the prop stamp stack.
     */
    private fun undo() {
        // In Prop mode the stamp undo is the useful one — the wall undo is
        // still reachable once the prop stack is empty.
        if (mode == Mode.PROP && undoProp()) return
        // When no block steps remain, undo reaches the prop stack in any mode.
        val step = undoStack.removeLastOrNull()
        if (step == null) {
            undoProp()
            return
        }
        // Restoring in reverse means that, if a step held a cell twice, the earliest recorded
        // previous block is the one left.
        for ((cell, prev) in step.asReversed()) {
            if (prev == null) world.remove(cell)
            else world.place(cell, prev)
        }
        // If the armed block was undone, disarm.
        activeCell?.let { if (!world.isSolid(it)) arm(null) }
    }

    /**
     * Caps history at 60 steps by dropping the oldest, so memory stays bounded during long
     * sessions.
     */
    private fun trimUndo() { while (undoStack.size > 60) undoStack.removeFirst() }
    /**
     * 24 dp in pixels, for example 66 px at density 2.75.
     */
    private fun dragSlop(): Float = 24f * resources.displayMetrics.density  // px

    // ---- scene save/load ----

    private fun saveScene() = toast("saving is in the full version - this test is try-only")

    /**
     * Loads the first listed scene into the same BlockWorld, then clears every piece of UI state
     * that referred to the old contents.
     */
    private fun loadScene() {
        val file = SceneIO.sceneFiles(this).firstOrNull()
        if (file == null) { toast("no saved scenes"); return }
        try {
            // SceneIO.load fills the world and returns the scene name used in the toast. Any
            // exception ends in a toast with its message.
            val name = SceneIO.load(file, world)
            // Both undo stacks hold cells and prop indices from the old scene, so they are emptied
            // rather than replayed against the new one.
            propUndoStack.clear()
            undoStack.clear()
            arm(null)
            selectProp(null)        // overlay.selectedProp is its own ref to a dead prop
            // Keys and bag contents are play state and start empty in the loaded scene.
            keysHeld = 0
            bagItems.clear()
            refreshBag()
            pushSelection()
            refreshCornerButtons()
            refreshEnabled()
            // The loaded scene may carry its own roomHeight, so the label is refreshed from the
            // world.
            roomHeightButton.text = feet(world.roomHeight)
            overlay.postInvalidateOnAnimation()
            toast("$name - ${world.blocks.size} blocks, ${world.props.size} props")
            buzz()
        } catch (e: Exception) {
            toast("could not load: ${e.message}")
        }
    }

    // ---- walk mode: prop taps ----

    private fun touchProp(x: Float, y: Float) {
        // overlay.propAt maps the screen tap to a prop.
        val prop = overlay.propAt(x, y)
        if (prop == null) { toast("nothing there"); return }
        // Each trigger keeps its one-shot state on the prop itself in gone, openedAtMs or
        // firedAtMs, and resetTriggers clears all three.
        when (prop.trigger) {
            Trigger.TAKE -> {
                // The prop disappears and counts as one key, whatever its label.
                prop.gone = true
                keysHeld++
                bagItems.add(prop.label)
                refreshBag()
                // The first key is named; later ones report the count, for example "3 keys".
                toast(if (keysHeld == 1) "${prop.label} taken" else "$keysHeld keys")
                overlay.flash(FLASH_TAKE, "+ ${prop.label}")
                buzz()
            }
            Trigger.OPEN -> {
                when {
                    // An opened prop stays open, and no further key is spent on it.
                    prop.openedAtMs != 0L -> toast("already open")
                    keysHeld > 0 -> {
                        keysHeld--               // one key per lock
                        if (bagItems.isNotEmpty()) bagItems.removeAt(0)   // drop the OLDEST key
                        refreshBag()
                        // A non-zero uptime stamp marks the prop open; uptime does not jump with
                        // wall-clock changes.
                        prop.openedAtMs = SystemClock.uptimeMillis()
                        toast("unlocked")
                        overlay.flash(FLASH_OPEN, "Unlocked")
                        buzz()
                    }
                    else -> toast("locked - find a key")
                }
            }
            // Disappears on tap like TAKE, but adds nothing to the bag.
            Trigger.VANISH -> {
                prop.gone = true
                toast("${prop.label} opened")
                overlay.flash(FLASH_OPEN, prop.label)
                buzz()
            }
            Trigger.SCARE -> {
                // A second tap on a prop that has already fired only repeats its label, with no
                // flash.
                if (prop.firedAtMs != 0L) toast(prop.label)
                else {
                    prop.firedAtMs = SystemClock.uptimeMillis()
                    toast("${prop.label} fired")
                    overlay.flash(FLASH_SCARE, prop.label)
                    buzz()
                }
            }
            Trigger.TRAP -> {
                if (prop.firedAtMs != 0L) toast(prop.label)
                else {
                    prop.firedAtMs = SystemClock.uptimeMillis()
                    // A trap costs a heart only the first time it springs.
                    loseHeart()
                    toast("${prop.label} - sprung!")
                    overlay.flash(FLASH_TRAP, "OUCH!")
                    buzz()
                }
            }
            Trigger.NONE -> toast(prop.label)
        }
        // Redraws so that taken, opened and fired props show their new state at once.
        overlay.postInvalidateOnAnimation()
    }

    /**
     * Clears every prop's one-shot state, the keys, the bag and the hearts so the scene can be
     * played again. The count reported is of props that had changed.
     */
    private fun resetTriggers() {
        var fired = 0
        for (prop in world.props) {
            // Counted before clearing, so a prop that is both gone and fired counts once.
            if (prop.gone || prop.openedAtMs != 0L || prop.firedAtMs != 0L) fired++
            prop.gone = false
            prop.openedAtMs = 0L
            prop.firedAtMs = 0L
        }
        keysHeld = 0
        bagItems.clear()
        refreshBag()
        heartsLeft = heartsMax
        overlay.heartsLeft = heartsLeft
        toast(if (fired > 0) "reset $fired" else "nothing to reset")
        overlay.postInvalidateOnAnimation()
    }

    /**
     * Hearts never go below zero; running out only shows a toast.
     */
    private fun loseHeart() {
        heartsLeft = (heartsLeft - 1).coerceAtLeast(0)
        overlay.heartsLeft = heartsLeft
        if (heartsLeft == 0) toast("out of hearts - Reset to heal up")
    }

    /**
     * The bag chip shows the item count, for example "🎒 2" after two keys are taken.
     */
    private fun refreshBag() {
        bagButton.text = if (bagItems.isEmpty()) "🎒" else "🎒 ${bagItems.size}"
    }

    // ---- area boxing ----

    private fun markCorner(first: Boolean) {
        // Prefers the empty cell in front of the aim and falls back to the solid cell it hits, so
        // a corner can be marked in open air or against a wall.
        val cell = overlay.placeCell ?: overlay.breakCell
        if (cell == null) { toast("aim somewhere first"); return }
        // Either corner may be marked first; bounds works with one corner or both.
        if (first) cornerA = cell else cornerB = cell
        pushSelection()
        refreshCornerButtons()
        refreshEnabled()
        // Sizes are inclusive: corners (1,0,2) and (3,2,2) give 3 x 3 x 1.
        bounds()?.let { (lo, hi) ->
            val w = hi.x - lo.x + 1
            val h = hi.y - lo.y + 1
            val d = hi.z - lo.z + 1
            toast("$w x $h x $d blocks")
        }
    }

    /**
     * Forgets both corners; the blocks inside are untouched.
     */
    private fun clearArea() {
        cornerA = null; cornerB = null
        pushSelection()
        refreshCornerButtons()
        refreshEnabled()
    }

    // Preset area off the aimed floor cell, centred on it; sizes in blocks.
    private fun presetRoom(widthBlocks: Int, heightBlocks: Int, depthBlocks: Int) {
        val hit = overlay.placeCell ?: overlay.breakCell
        if (hit == null) { toast("aim at the floor first"); return }
        // Integer halves put the aimed cell in the middle for odd sizes. For example, width 5 at x
        // = 10 gives x from 8 to 12.
        val lo = Cell(hit.x - widthBlocks / 2, hit.y, hit.z - depthBlocks / 2)
        cornerA = lo
        // The aimed cell's y is the floor, so the box grows upward from it by heightBlocks.
        cornerB = Cell(lo.x + widthBlocks - 1, hit.y + heightBlocks - 1, lo.z + depthBlocks - 1)
        pushSelection()
        refreshCornerButtons()
        refreshEnabled()
        toast("${feet(widthBlocks)} x ${feet(depthBlocks)}, ${feet(heightBlocks)} high - Room to build it")
    }

    // Grow or shrink the area one block on each side; the floor stays put.
    private fun resizeArea(delta: Int) {
        // Works on the current box, so a single marked corner grows into a box around it.
        val (lo0, hi0) = bounds() ?: run { toast("pick a size or mark an area first"); return }
        val lo = Cell(lo0.x - delta, lo0.y, lo0.z - delta)
        // The top moves with delta and the bottom does not, so height changes by one and each
        // horizontal size by two.
        val hi = Cell(hi0.x + delta, hi0.y + delta, hi0.z + delta)
        // Checked on the new box: each horizontal side must stay at least 3 cells and the height
        // at least 2. For example, a 5-wide box shrinks to 3 but not to 1.
        if (hi.x - lo.x < 2 || hi.z - lo.z < 2 || hi.y - lo.y < 1) { toast("that is as small as it goes"); return }
        // Both corners are replaced by the normalised low and high corners.
        cornerA = lo; cornerB = hi
        pushSelection()
        refreshCornerButtons()
        toast("${feet(hi.x - lo.x + 1)} x ${feet(hi.z - lo.z + 1)}, ${feet(hi.y - lo.y + 1)} high")
    }

    // ---- room mode: corners → walls ----

    private fun markRoomCorner() {
        val hit = overlay.placeCell ?: overlay.breakCell
        if (hit == null) { toast("aim at the floor in the corner"); return }
        // The outline holds at most four corners; later taps are refused.
        if (world.roomCorners.size >= 4) { toast("four corners already down - Reset to start over"); return }
        // Every corner takes the first corner's floor height, so a sloped aim cannot tilt the
        // outline.
        val floorY = world.roomCorners.firstOrNull()?.y ?: hit.y
        world.roomCorners.add(Cell(hit.x, floorY, hit.z))
        val n = world.roomCorners.size
        toast(if (n < 4) "corner $n of 4 - walk to the next one" else "room set - Walls to build it")
        refreshEnabled()
        overlay.postInvalidateOnAnimation()
    }

    /**
     * Removes only the newest corner, so corners can be re-marked one at a time.
     */
    private fun undoRoomCorner() {
        if (world.roomCorners.isEmpty()) { toast("nothing marked"); return }
        world.roomCorners.removeAt(world.roomCorners.size - 1)
        refreshEnabled()
        toast("corner removed")
        overlay.postInvalidateOnAnimation()
    }

    private fun resetRoom() {
        world.roomCorners.clear()
        refreshEnabled()
        overlay.postInvalidateOnAnimation()
        toast("room cleared")
    }

    /**
     * Height is in blocks and always between 2 and 30.
     */
    private fun setRoomHeight(delta: Int) {
        world.roomHeight = (world.roomHeight + delta).coerceIn(2, 30)
        roomHeightButton.text = feet(world.roomHeight)
        overlay.postInvalidateOnAnimation()
    }

    // Outline 1 block thick, full height, as one undo step. withFloor fills
    // the footprint at floor height.
    private fun buildRoomWalls(withFloor: Boolean) {
        // The live list is used, so the outline is whatever corners are marked when Walls or
        // +Floor is pressed.
        val corners = world.roomCorners
        if (!world.roomReady) { toast("mark at least three corners first"); return }
        // All corners share one floor height, set by markRoomCorner, so the first corner stands
        // for all of them.
        val floorY = corners[0].y
        val block = currentBlock()
        // A set keeps cells shared by two edges, such as the corners, from being counted or placed
        // twice.
        val cells = mutableSetOf<Cell>()
        // Each corner joins the next, and the last wraps to the first to close the outline. Four
        // corners give edges 0-1, 1-2, 2-3 and 3-0.
        for (i in corners.indices) {
            val a = corners[i]
            val b = corners[(i + 1) % corners.size]
            // world.lineCells gives the floor cells along one edge; each is stacked roomHeight
            // cells high from the floor.
            for (cell in world.lineCells(a, b, floorY))
                for (h in 0 until world.roomHeight) cells.add(Cell(cell.x, floorY + h, cell.z))
        }
        // The floor is optional and joins the same set, so the whole room is one undo step.
        if (withFloor) cells += floorCells(corners, floorY)
        // The size check comes before anything is recorded or placed, so an oversized room changes
        // nothing.
        if (cells.size > MAX_AREA_CELLS) { toast("that room is too big to fill - ${cells.size} blocks"); return }
        // The previous contents of every cell go into one step, so undo restores any blocks the
        // walls were built over.
        undoStack.addLast(snapshot(cells))
        trimUndo()
        for (cell in cells) world.place(cell, block)
        arm(null)
        toast("${cells.size} blocks")
    }

    // Footprint cells inside the outline polygon, tested at cell centres.
    private fun floorCells(corners: List<Cell>, floorY: Int): List<Cell> {
        // Scans only the bounding rectangle of the corners.
        val minX = corners.minOf { it.x }; val maxX = corners.maxOf { it.x }
        val minZ = corners.minOf { it.z }; val maxZ = corners.maxOf { it.z }
        val out = mutableListOf<Cell>()
        for (x in minX..maxX) for (z in minZ..maxZ) {
            // Testing the cell centre decides a cell cut by a slanted edge by which side its
            // middle falls on.
            if (insideOutline(corners, x + 0.5f, z + 0.5f))
                out.add(Cell(x, floorY, z))
            // Stops early once past the limit, so the caller's size check fails without scanning a
            // huge rectangle.
            if (out.size > MAX_AREA_CELLS) return out
        }
        return out
    }

    // Even-odd ray-cast test in cell space.
    private fun insideOutline(corners: List<Cell>, px: Float, pz: Float): Boolean {
        // Counts how many outline edges a ray from the point toward +x crosses; an odd count means
        // inside.
        var inside = false
        // j trails i by one, starting at the last corner so that the closing edge is tested too.
        var j = corners.size - 1
        for (i in corners.indices) {
            // Corners are shifted to cell centres to match the cell-centre test points.
            val xi = corners[i].x + 0.5f; val zi = corners[i].z + 0.5f
            val xj = corners[j].x + 0.5f; val zj = corners[j].z + 0.5f
            // An edge counts only if it straddles the point's z. Edges running along x never do,
            // so the division never divides by zero.
            if ((zi > pz) != (zj > pz) && px < (xj - xi) * (pz - zi) / (zj - zi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Converts a block count to whole feet through the cell size in metres.
     */
    private fun feet(blocks: Int): String = "${(blocks * BlockWorld.CELL_M * 3.28084f).roundToInt()}ft"

    // Rows that have nothing to act on stand greyed until they do.
    private fun refreshEnabled() {
        // Null views are skipped because grabButton stays null until the prop row is built.
        fun set(view: View?, on: Boolean) {
            if (view == null) return
            view.isEnabled = on
            view.alpha = if (on) 1f else 0.4f
        }
        set(nudgeRow, when (mode) {
            Mode.AREA -> bounds() != null
            // In Prop mode the arrows need a held prop.
            Mode.PROP -> selectedProp?.let { world.props.getOrNull(it) } != null
            else -> false
        })
        val haveBounds = bounds() != null
        for (view in areaNeedsBox) set(view, haveBounds)
        // Walls and +Floor follow world.roomReady, the world's own test of whether enough corners
        // exist.
        for (view in roomNeedsCorners) set(view, world.roomReady)
        set(grabButton, world.props.isNotEmpty() || selectedProp != null)
    }

    /**
     * Colours each corner button by whether that corner is marked.
     */
    private fun refreshCornerButtons() {
        val set = Color.argb(235, 45, 130, 180)
        val unset = Color.argb(180, 25, 25, 35)
        cornerAButton.background = pill(if (cornerA != null) set else unset)
        cornerBButton.background = pill(if (cornerB != null) set else unset)
    }

    // Sync the ghost-rectangle bounds to the overlay (Area mode only).
    private fun pushSelection() {
        // Outside Area mode the overlay gets nulls, which hides the box ghost while the corners
        // stay remembered.
        val b = if (mode == Mode.AREA) bounds() else null
        overlay.selMin = b?.first
        overlay.selMax = b?.second
        overlay.postInvalidateOnAnimation()
    }

    // The remembered corners as an inclusive axis-aligned box.
    private fun bounds(): Pair<Cell, Cell>? {
        // Either corner alone makes a one-cell box; with neither there is no area.
        val a = cornerA ?: cornerB ?: return null
        val b = cornerB ?: a
        // Per-axis min and max normalise the corners, whatever order or direction they were marked
        // in.
        return Cell(minOf(a.x, b.x), minOf(a.y, b.y), minOf(a.z, b.z)) to
               Cell(maxOf(a.x, b.x), maxOf(a.y, b.y), maxOf(a.z, b.z))
    }

    /**
     * Lists every cell of the inclusive box, with x as the outer loop. For example, 13 x 8 x 13
     * gives 1352 cells.
     */
    private fun areaCells(): List<Cell> {
        val (lo, hi) = bounds() ?: return emptyList()
        val out = mutableListOf<Cell>()
        for (x in lo.x..hi.x) for (y in lo.y..hi.y) for (z in lo.z..hi.z)
            out.add(Cell(x, y, z))
        return out
    }

    /**
     * Pairs each cell with its current block or null, the form every undo step uses.
     */
    private fun snapshot(cells: Collection<Cell>): List<Pair<Cell, Block?>> =
        cells.distinct().map { it to world.blocks[it] }   // dedupe so each cell is restored once

    /**
     * Gates every area action: with no box, or a box over MAX_AREA_CELLS (for example 30 x 30 x 30
     * = 27000), it toasts and returns null.
     */
    private fun requireArea(): List<Cell>? {
        val cells = areaCells()
        if (cells.isEmpty()) { toast("Mark an area first"); return null }
        if (cells.size > MAX_AREA_CELLS) { toast("area is too big - ${cells.size} blocks"); return null }
        return cells
    }

    // Room (solid = false) builds the floor and walls; Fill (solid = true) fills the box.
    private fun buildArea(solid: Boolean) {
        val cells = requireArea() ?: return
        // Bounds is read again for the box faces; requireArea has already shown a box exists.
        val (lo, hi) = bounds() ?: return
        val block = currentBlock()
        undoStack.addLast(snapshot(cells))
        trimUndo()
        for (cell in cells) {
            // Interior means off the floor layer and off all four side faces. The top layer is not
            // excluded, so Room leaves the top open.
            val interior = cell.y != lo.y && cell.x != lo.x && cell.x != hi.x
                    && cell.z != lo.z && cell.z != hi.z
            // Interior cells keep their contents, though the snapshot still records them. Example:
            // a 5 x 6 x 5 Room places 25 floor cells plus 16 perimeter cells on each of the 5
            // upper layers, 105 in all.
            if (solid || !interior) world.place(cell, block)
        }
        arm(null)
    }

    /**
     * Removes every block in the box as one undo step.
     */
    private fun emptyArea() {
        val cells = requireArea() ?: return
        undoStack.addLast(snapshot(cells))
        trimUndo()
        for (cell in cells) world.remove(cell)
        arm(null)
    }

    // ---- area nudging: translate whatever is inside the box ----

    // Aim direction snapped to the nearest horizontal axis, so moves go the
    // way you face.
    private fun forwardStep(): Pair<Int, Int> {
        // Compares the horizontal aim components; a tie goes to the x axis.
        val ax = abs(camFx); val az = abs(camFz)
        // Example: aim (0.3, -0.8) has the larger z part, which is negative, so the step is (0,
        // -1).
        return if (ax >= az) { if (camFx >= 0f) 1 to 0 else -1 to 0 }
               else { if (camFz >= 0f) 0 to 1 else 0 to -1 }
    }

    // Move the bounds and every block inside it. One undo step per nudge.
    private fun nudge(dx: Int, dy: Int, dz: Int) {
        val cells = requireArea() ?: return
        val moved = cells.map { Cell(it.x + dx, it.y + dy, it.z + dz) }
        // The snapshot covers source and destination cells, so undo clears the moved blocks and
        // restores whatever they landed on.
        undoStack.addLast(snapshot(cells + moved))
        trimUndo()
        // Blocks are collected before anything is removed, so overlapping source and destination
        // cells cannot overwrite blocks not yet moved. For example, a 3-wide box moved one step
        // shares two columns.
        val blocks = cells.mapNotNull { c -> world.blocks[c]?.let { c to it } }
        for (c in cells) world.remove(c)
        for ((c, b) in blocks) world.place(Cell(c.x + dx, c.y + dy, c.z + dz), b)
        // Corners move with the contents, keeping the box around them; a null corner stays null.
        cornerA = cornerA?.let { Cell(it.x + dx, it.y + dy, it.z + dz) }
        cornerB = cornerB?.let { Cell(it.x + dx, it.y + dy, it.z + dz) }
        pushSelection()
        // Disarms because the armed cell may have moved or been emptied.
        arm(null)
    }

    // ---- 90° turns ----
    // Horizontal rotation about Y maps a cell to (-z, x) (+90°) and back to
    // (z, -x) (-90°). facing 0/1/2/3 = -Z/+X/+Z/-X, so +90 is +1 and -90 is +3.

    private fun facingTurns(): Int {
        val (dx, dz) = forwardStep()
        return when {
            dx == 1 -> 1    // facing +X
            dz == 1 -> 2    // facing +Z
            dx == -1 -> 3   // facing -X
            else -> 0       // facing -Z
        }
    }

    // Rotate a cell-offset about origin. turns 1=+90deg, 2=180, 3=-90/+270.
    private fun spun(c: Cell, turns: Int): Cell = when (turns and 3) {
        // turns and 3 folds negative counts too, so -1 acts as 3. Example: the offset (2, 0, 1)
        // turned +90 becomes (-1, 0, 2).
        1 -> Cell(-c.z, c.y, c.x)
        2 -> Cell(-c.x, c.y, -c.z)
        3 -> Cell(c.z, c.y, -c.x)
        else -> c
    }

    // Recenter on the horizontal footprint, floor at y=0, so a prop sits where
    // the ghost showed it.
    private fun centred(cells: List<Pair<Cell, Block>>): List<Pair<Cell, Block>> {
        if (cells.isEmpty()) return cells
        // Integer division picks the middle: for x from 0 to 4 the centre is 2, and the cells span
        // -2 to 2.
        val mx = (cells.minOf { it.first.x } + cells.maxOf { it.first.x }) / 2
        val mz = (cells.minOf { it.first.z } + cells.maxOf { it.first.z }) / 2
        // The lowest voxel becomes y = 0, so the piece rests on the stamped cell.
        val by = cells.minOf { it.first.y }
        return cells.map { (c, b) -> Cell(c.x - mx, c.y - by, c.z - mz) to b }
    }

    // The catalog piece at a given turn: blocks rotated, rotation offset by
    // the turn, floor-origin and horizontally centered for placement.
    private fun propCells(turns: Int): List<Pair<Cell, Block>> =
        centred(Prefabs.ALL[propIndex].voxels.map { (c, b) ->
            spun(c, turns) to b.copy(rotation = (b.rotation + 90 * turns) % 360)
        })

    private fun pickProp(delta: Int) {
        // mod keeps the index non-negative, so ◀ on the first piece wraps to the last.
        propIndex = (propIndex + delta).mod(Prefabs.ALL.size)
        propButton.text = Prefabs.ALL[propIndex].name
        selectProp(null)       // picking a new piece leaves the old one standing
        previewTurns = -1      // piece changed — forget the cached ghost cells
        toast(Prefabs.ALL[propIndex].name)
    }

    // The stamp: origin = the aimed cell, scaled to prop subcells (3 per block).
    private fun stampProp() {
        val cell = overlay.placeCell
        if (cell == null) { toast("aim at a spot first"); return }
        val name = Prefabs.ALL[propIndex].name
        // Counts are per name and only grow here, so a number is not reused after an undo.
        val n = (labelCounts[name] ?: 0) + 1
        labelCounts[name] = n
        // The origin is the aimed cell times 3, in subcells. The voxels are the turned and centred
        // piece, and the turn count is stored with the prop.
        world.props.add(PlacedProp(
            name,
            Cell(cell.x * 3, cell.y * 3, cell.z * 3),
            propCells(propTurns),
            Prefabs.ALL[propIndex].trigger,
            // numbered label, unique per prop name
            "$name $n",
            propTurns,
        ))
        // The new prop is last in the list, so its index is size - 1; the stamp stack keeps at
        // most 60 entries.
        propUndoStack.addLast(world.props.size - 1)
        while (propUndoStack.size > 60) propUndoStack.removeFirst()
        selectProp(world.props.size - 1)   // you placed it, so you're holding it
        arm(null)                          // disarm any block
        refreshEnabled()                   // first prop in → hand switches on
        toast("$name placed")
    }

    // Per-name counters for prop labels.
    private val labelCounts = HashMap<String, Int>()

    // ◎ grab/release: picks the prop whose origin is nearest the aimed cell.
    private fun grabProp() {
        // The same button lets go when a prop is already held.
        if (selectedProp != null) { selectProp(null); toast("let go"); return }
        val cell = overlay.placeCell ?: overlay.breakCell
        if (cell == null || world.props.isEmpty()) { toast("aim at a prop"); return }
        // The aimed cell is scaled by 3 into subcells to compare with prop origins.
        val (ox, oy, oz) = Triple(cell.x * 3, cell.y * 3, cell.z * 3)
        // Squared distance is enough to rank; on a tie the lowest index wins.
        val nearest = world.props.indices.minByOrNull { i ->
            val o = world.props[i].origin
            val dx = (o.x - ox).toFloat(); val dy = (o.y - oy).toFloat(); val dz = (o.z - oz).toFloat()
            dx * dx + dy * dy + dz * dz
        }
        if (nearest != null) {
            selectProp(nearest)
            toast("holding ${world.props[nearest].name}")
        }
    }

    private fun selectProp(index: Int?) {
        selectedProp = index
        // The overlay gets the prop object itself; an out-of-range index becomes null there.
        overlay.selectedProp = index?.let { world.props.getOrNull(it) }
        refreshEnabled()       // the first piece on the ground turns the hand on
        overlay.postInvalidateOnAnimation()
    }

    // Moves the held prop by one subcell; false if nothing is held.
    private fun shiftProp(dx: Int, dy: Int, dz: Int): Boolean {
        // An index that no longer points at a prop is treated as nothing held.
        val prop = selectedProp?.let { world.props.getOrNull(it) } ?: return false
        val o = prop.origin
        // One step is one subcell, a third of a block.
        prop.origin = Cell(o.x + dx, o.y + dy, o.z + dz)
        overlay.postInvalidateOnAnimation()
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a camera denial is reported here; nothing else happens on a grant.
        if (requestCode == REQ_CAMERA && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            toast("camera permission is required")
        }
    }

    private fun turnProp(delta: Int) {
        // Wraps both ways: 0 with delta -1 gives (-1 % 4 + 4) % 4 = 3.
        propTurns = ((propTurns + delta) % 4 + 4) % 4
        previewTurns = -1      // the ghost needs recomputing
        // A held prop turns too, recentred about its origin.
        selectedProp?.let { i ->
            val prop = world.props.getOrNull(i) ?: return@let
            // The held prop turns by delta from its current voxels, not from the catalog piece,
            // and is then recentred. The +360 keeps the rotation non-negative for delta -1.
            prop.voxels = centred(prop.voxels.map { (c, b) ->
                spun(c, delta) to b.copy(rotation = (b.rotation + 90 * delta + 360) % 360)
            })
        }
        overlay.postInvalidateOnAnimation()
    }

    // ---- GL lifecycle (render thread) ----

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        try {
            // The background renderer makes its texture here; each frame hands that texture's name
            // to the session.
            background.createOnGlThread()
            surfaceReady = true
        } catch (e: Exception) {
            // Toasts must run on the UI thread, so GL set-up errors are posted there.
            runOnUiThread { toast("GL init failed: ${e.message}") }
        }
    }

    /**
     * Stores the new size only. The session's display geometry is updated on the next frame, on
     * this thread.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewportW = width; viewportH = height
        viewportDirty = true
    }

    /**
     * Per frame: update the session and draw the camera. When tracking, it also works out the
     * camera pose, picks, ghost and status in the grid frame for the overlay.
     */
    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Clears first, so the screen is black while no session exists.
        val s = session ?: return
        if (!surfaceReady) return
        if (viewportDirty) {
            @Suppress("DEPRECATION")
            s.setDisplayGeometry(windowManager.defaultDisplay.rotation, viewportW, viewportH)
            viewportDirty = false
        }
        // Set before update so the camera image lands in the background texture.
        s.setCameraTextureName(background.textureId)

        // If the camera is lost, a toast is posted and the rest of the frame is skipped.
        val frame = try {
            s.update()
        } catch (_: CameraNotAvailableException) {
            runOnUiThread { toast("camera unavailable") }; return
        }
        // The camera image is drawn even when tracking is lost, so the view stays live.
        background.draw(frame)

        val cam = frame.camera
        // Without tracking, both picks are cleared so SET and Break refuse, and the status names
        // the failure reason.
        if (cam.trackingState != TrackingState.TRACKING) {
            overlay.tracking = false
            overlay.placeCell = null
            overlay.breakCell = null
            overlay.statusLine = when (cam.trackingFailureReason) {
                TrackingFailureReason.INSUFFICIENT_LIGHT -> "too dark - more light"
                TrackingFailureReason.EXCESSIVE_MOTION -> "moving too fast"
                TrackingFailureReason.INSUFFICIENT_FEATURES -> "point at something with texture"
                else -> "finding the room - move the phone slowly"
            }
            // The overlay still gets a projection while tracking is lost.
            cam.getProjectionMatrix(projMatrix, 0, 0.05f, 100f)
            overlay.publishProjection(projMatrix)
            overlay.postInvalidateOnAnimation()
            return
        }

        cam.getViewMatrix(viewMatrix, 0)
        // Near and far planes are 0.05 m and 100 m, the same as when not tracking, so the
        // overlay's projection does not jump.
        cam.getProjectionMatrix(projMatrix, 0, 0.05f, 100f)
        val camPose = cam.pose

        // The grid hangs off an anchor: ARCore keeps this transform pinned to
        // the real room as its estimate drifts, so the world stays put.
        val anchor = ensureAnchor(camPose)
        // A paused anchor, or a failed anchor, keeps the last good matrix, so the grid freezes in
        // place instead of snapping back.
        if (anchor != null && anchor.trackingState == TrackingState.TRACKING) {
            anchor.pose.toMatrix(anchorMatrix, 0)
            Matrix.invertM(invAnchorMatrix, 0, anchorMatrix, 0)
        }

        // Camera eye + aim direction in the anchor's frame (pure math).
        val f = camPose.zAxis
        // The position is a point (w = 1), so the inverse anchor's translation applies.
        scratch4[0] = camPose.tx(); scratch4[1] = camPose.ty(); scratch4[2] = camPose.tz(); scratch4[3] = 1f
        Matrix.multiplyMV(camLocal, 0, invAnchorMatrix, 0, scratch4, 0)
        // The camera looks down its -Z axis, so the aim is the negated z axis; w = 0 rotates it
        // without translating.
        scratch4[0] = -f[0]; scratch4[1] = -f[1]; scratch4[2] = -f[2]; scratch4[3] = 0f
        Matrix.multiplyMV(fwdLocal, 0, invAnchorMatrix, 0, scratch4, 0)
        val camX = camLocal[0]; val camY = camLocal[1]; val camZ = camLocal[2]
        val fx = fwdLocal[0]; val fy = fwdLocal[1]; val fz = fwdLocal[2]
        // Published for forwardStep on the UI thread, which needs only the horizontal parts.
        camFx = fx; camFz = fz

        updateTelemetry(camX, camZ, fx, fz)

        // Read once, so a UI-thread change mid-frame cannot mix two reach values.
        val reach = reachM
        // Free depth: place at the reach distance along the ray; otherwise
        // pick against the world, lifted by the preview height offset.
        val precisionTarget = if (freeDepth)
            // Free depth adds the height offset in metres before converting to a cell.
            world.cellOf(camX + fx * reach, camY + fy * reach + previewHeightOffset, camZ + fz * reach)
        else {
            // pickPlacement gets the reach and a search distance of at least 8 m, or reach + 2 m
            // when that is longer.
            val p = world.pickPlacement(camX, camY, camZ, fx, fy, fz, reach, maxOf(8f, reach + 2f))
            // Otherwise the offset is turned into cells and added to the picked y. toInt truncates
            // toward zero, so for p.y = 3 half a cell up stays at 3, while half a cell down gives
            // 2.
            if (p != null) Cell(p.x, (p.y + previewHeightOffset / BlockWorld.CELL_M).toInt(), p.z) else null
        }
        overlay.placeCell = precisionTarget
        // Break searches the same longer distance, so blocks a little past the placement reach can
        // still be broken.
        overlay.breakCell = world.pickSolid(camX, camY, camZ, fx, fy, fz, maxOf(8f, reach + 2f))

        // Prop ghost: recompute only when the turn changes.
        if (mode == Mode.PROP && selectedProp == null) {
            // The ghost is rebuilt only when the turn count changes, not on every frame.
            if (propTurns != previewTurns) {
                overlay.previewProp = propCells(propTurns)
                previewTurns = propTurns
            }
        } else if (overlay.previewProp != null) {
            overlay.previewProp = null
            previewTurns = -1
        }
        overlay.tracking = true

        val armed = activeCell
        val armedBlock = armed?.let { world.blocks[it] }
        val area = bounds()
        // The status is chosen in priority order: Walk, Prop, Area with or without a box, Room, an
        // armed block, then the plain block count.
        overlay.statusLine = when {
            // Plural only above one key, for example "carrying 2 keys"; empty with no keys.
            mode == Mode.WALK -> if (keysHeld > 0) "carrying $keysHeld key${if (keysHeld > 1) "s" else ""}" else ""
            mode == Mode.PROP -> {
                val held = selectedProp?.let { world.props.getOrNull(it) }
                when {
                    held != null -> "HOLDING ${held.name}   arrows move, ↺ ↻ turn, ◎ let go"
                    else -> "PROP  ${Prefabs.ALL[propIndex].name}   PLACE to drop, ◎ to grab one"
                }
            }
            mode == Mode.AREA && area != null -> {
                val (lo, hi) = area
                val w = hi.x - lo.x + 1
                val h = hi.y - lo.y + 1
                val d = hi.z - lo.z + 1
                "AREA  ${feet(w)} x ${feet(d)}, ${feet(h)} high   " +
                "($w x $h x $d blocks)   ${material.label}"
            }
            mode == Mode.AREA -> "AREA   Small / Med / Big for a room, or mark two corners"
            // Room status counts the marked corners; from three on it points to Walls.
            mode == Mode.ROOM -> {
                val n = world.roomCorners.size
                when {
                    n == 0 -> "ROOM   walk to a corner and tap Corner"
                    n < 3 -> "ROOM   $n of 4 corners - keep walking the walls"
                    else -> "ROOM   $n corners, ${feet(world.roomHeight)} to the ceiling - Walls to build"
                }
            }
            // Shows the armed block's own rotation and its scale to one decimal, for example 1.5x.
            armedBlock != null -> "ADJUSTING  ${material.label} ${shape.label}  " +
                "${armedBlock.rotation}°  ${"%.1f".format(armedBlock.scale)}x   " +
                "pinch to size, Lock when done"
            else -> "${world.count} blocks   ${material.label} ${shape.label}   " +
                "$rotation°"
        }
        // Runs on the render thread with the latest camera position, and does nothing outside Walk
        // mode.
        checkProximityTriggers(camX, camZ)

        // Hand the anchored view and projection to the overlay.
        Matrix.multiplyMM(anchoredView, 0, viewMatrix, 0, anchorMatrix, 0)
        // The overlay draws in the grid frame through view times anchor, and gets the camera
        // position and aim in that frame.
        overlay.publishCamera(anchoredView, projMatrix, camX, camY, camZ, fx, fy, fz)
    }

    // Speed from tracked position; heading from the horizontal aim.
    private fun updateTelemetry(camX: Float, camZ: Float, fx: Float, fz: Float) {
        // Speed comes from horizontal movement per frame only; height changes are ignored.
        val now = SystemClock.uptimeMillis()
        if (!prevTelemX.isNaN()) {
            val dt = (now - prevTelemMs) / 1000f
            // Frames under a millisecond apart are skipped, so a tiny dt cannot spike the speed.
            if (dt > 0.001f) {
                // Example: moving 0.05 m in 0.025 s gives 2 m/s.
                val inst = hypot(camX - prevTelemX, camZ - prevTelemZ) / dt
                // From 0 m/s at a steady 2 m/s, the shown speed goes 0.5, 0.875, 1.16 and so on
                // toward 2.
                speedMps += (inst - speedMps) * 0.25f   // exponential smoothing
            }
        }
        // Stored even on the first frame, which seeds the next delta.
        prevTelemX = camX; prevTelemZ = camZ; prevTelemMs = now
        overlay.speedMps = speedMps
        // atan2(x, z) is measured from +Z toward +X and wrapped into 0 to 360: aim (1, 0) gives
        // 90, (0, -1) gives 180 and (-1, 0) gives 270.
        overlay.headingDeg = ((Math.toDegrees(atan2(fx.toDouble(), fz.toDouble())).toFloat() + 360f) % 360f)
    }

    private fun checkProximityTriggers(camX: Float, camZ: Float) {
        if (mode != Mode.WALK) return
        for (prop in world.props) {
            // Only props that fire on approach and are still present are checked.
            if (!prop.firesOnProximity || prop.gone) continue
            // Each trigger type gets its radius from Prefabs.
            val r = Prefabs.proximityRadiusM(prop.trigger)
            // prop origins are in subcells: a third of a 0.4 m block
            val dx = prop.origin.x * (BlockWorld.CELL_M / 3f) - camX
            val dz = prop.origin.z * (BlockWorld.CELL_M / 3f) - camZ
            // Squared distances avoid a square root. The test is horizontal only, so height does
            // not matter.
            if (dx * dx + dz * dz > r * r) continue
            // Stamped on the render thread before the posted UI work runs.
            prop.firedAtMs = SystemClock.uptimeMillis()
            // Captured before posting, so the posted block does not read the trigger again later.
            val hits = prop.trigger == Trigger.TRAP
            // Hearts, toasts, flash and vibration are UI-thread work, so they are posted.
            runOnUiThread {
                if (hits) loseHeart()
                toast(if (hits) "${prop.label} - sprung!" else prop.label)
                overlay.flash(
                    if (hits) FLASH_TRAP else FLASH_SCARE,
                    if (hits) "OUCH!" else prop.label,
                )
                buzz()
            }
        }
    }

    /**
     * Returns the current anchor, or replaces it once ARCore has stopped it. The replacement sits
     * at the camera position with no rotation, so the grid axes follow ARCore's world axes.
     */
    private fun ensureAnchor(camPose: Pose): Anchor? {
        buildAnchor?.let {
            // TRACKING and PAUSED anchors are kept; only STOPPED ones are detached and dropped.
            if (it.trackingState != TrackingState.STOPPED) return it
            it.detach()
            buildAnchor = null
        }
        // Without a session no anchor can be made.
        val s = session ?: return null
        return try {
            val t = camPose.translation
            // Creation can throw; the null result then leaves the previous matrix in use for this
            // frame.
            val anchor = s.createAnchor(Pose.makeTranslation(t[0], t[1], t[2]))
            buildAnchor = anchor
            anchor
        } catch (_: Exception) { null }
    }

    // Re-create the anchor at its current pose: the drift escape hatch. It runs on the render
    // thread, which alone touches the anchor.
    private fun reAnchor() = surface.queueEvent {
        // Runs on the GL thread, where onDrawFrame also uses the anchor, so the swap cannot happen
        // mid-frame.
        val s = session
        val old = buildAnchor
        if (s == null || old == null) { runOnUiThread { toast("no tracking yet") }; return@queueEvent }
        try {
            // The new anchor is made before the old one is detached, so a failed create leaves the
            // old anchor in place.
            val anchor = s.createAnchor(old.pose)   // same place, freshly tracked pose
            old.detach(); buildAnchor = anchor
            runOnUiThread { toast("locked to this spot") }
        } catch (_: Exception) { runOnUiThread { toast("could not re-lock") } }
    }

    // ---- lifecycle ----

    override fun onResume() {
        super.onResume()
        // Expiry is checked again on every resume, not only at creation.
        if (TestBuild.handleExpiry(this)) return
        resumeSession()
    }

    private fun resumeSession() {
        // Location starts first and checks its own permission, so it runs even when the camera
        // request below returns early.
        startLocation()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Camera and fine location are asked for together; the result handler checks only the
            // camera answer.
            requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), REQ_CAMERA)
            return
        }
        // The session is built once and kept across pauses. It is rebuilt only after being dropped
        // because the camera was busy.
        if (session == null) {
            try {
                // The first call may prompt to install ARCore. INSTALL_REQUESTED returns now, and
                // the next resume asks again without a prompt.
                when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> { installRequested = true; return }
                    ArCoreApk.InstallStatus.INSTALLED -> { }
                }
                // Planes are found in both orientations, and light estimation is off.
                session = Session(this).also { s ->
                    s.configure(Config(s).apply {
                        planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                        updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                        lightEstimationMode = Config.LightEstimationMode.DISABLED
                    })
                }
            } catch (e: UnavailableException) {
                // With no session, onDrawFrame only clears the screen.
                toast("ARCore unavailable: ${e.javaClass.simpleName}"); return
            } catch (e: Exception) {
                toast("could not start AR: ${e.message}"); return
            }
        }
        try {
            session?.resume()
        } catch (_: CameraNotAvailableException) {
            // The session is closed and dropped so the next onResume builds a fresh one.
            toast("camera in use by another app"); session?.close(); session = null; return
        }
        // The surface resumes after the session, and viewportDirty makes the next frame resend the
        // display geometry.
        surface.onResume()
        viewportDirty = true
    }

    override fun onPause() {
        super.onPause()
        // Queued repeat and spin runnables are removed so they do not keep firing while paused.
        stopSpin()
        stopRepeat()
        // Location updates stop on pause and restart in resumeSession; a failure here is ignored.
        runCatching { locationManager.removeUpdates(locationListener) }
        // The surface pauses before the session so the GL thread stops calling update first.
        if (session != null) {
            surface.onPause()
            session?.pause()
        }
    }

    override fun onDestroy() {
        // The anchor is detached before the session that owns it is closed.
        buildAnchor?.detach(); buildAnchor = null
        session?.close(); session = null
        super.onDestroy()
    }

    // The stamp undo: the last piece placed comes back off the ground.
    private fun undoProp(): Boolean {
        // Props are removed by recorded index. An index no longer in range removes nothing but
        // still counts as an undo.
        val i = propUndoStack.removeLastOrNull() ?: return false
        if (i in world.props.indices) world.props.removeAt(i)
        // Drops any hold, since the held index may now be gone or shifted.
        selectProp(null)
        return true
    }

    // Arrow moves relative to the way you face: the held prop in Prop mode,
    // otherwise the area.
    private fun moveForward(d: Int) {
        // Forward is the snapped facing axis; d = -1 steps back.
        val (fx, fz) = forwardStep()
        if (mode == Mode.PROP) ifNotHeld(shiftProp(fx * d, 0, fz * d))
        else nudge(fx * d, 0, fz * d)
    }
    private fun moveSide(d: Int) {
        val (fx, fz) = forwardStep()
        // Sideways is the forward axis turned a quarter: when facing (0, -1), ▶ moves (1, 0).
        if (mode == Mode.PROP) ifNotHeld(shiftProp(-fz * d, 0, fx * d))
        else nudge(-fz * d, 0, fx * d)
    }
    private fun moveUp(d: Int) {
        // Up and down do not depend on facing.
        if (mode == Mode.PROP) ifNotHeld(shiftProp(0, d, 0))
        else nudge(0, d, 0)
    }
    private fun ifNotHeld(held: Boolean) {
        if (!held) toast("tap ◎ to grab a prop first")
    }

    // Turn the area's contents 90° about its low corner, keeping the box in place.
    private fun turnArea() {
        val cells = requireArea() ?: return
        val (lo, _) = bounds() ?: return
        // A quarter turn about lo: a cell one step along +x from lo lands one step along +z, and
        // one along +z lands one along -x.
        fun turned(c: Cell): Cell = Cell(lo.x - (c.z - lo.z), c.y, lo.z + (c.x - lo.x))
        // The turn swings the footprint to the -x side of lo, and these shifts bring its low
        // corner back to lo. Example: with lo at (0,0,0), a box 3 along x and 2 along z turns to x
        // -1..0 and z 0..2, then shifts 1 in x to x 0..1.
        val shiftX = lo.x - cells.minOf { turned(it).x }
        val shiftZ = lo.z - cells.minOf { turned(it).z }
        fun placed(c: Cell): Cell {
            val t = turned(c)
            return Cell(t.x + shiftX, t.y, t.z + shiftZ)
        }
        val images = cells.map { placed(it) }
        // As with nudge, source and destination cells are both recorded, so one undo reverses the
        // turn.
        undoStack.addLast(snapshot(cells + images))
        trimUndo()
        val blocks = cells.mapNotNull { c -> world.blocks[c]?.let { c to it } }
        for (c in cells) world.remove(c)
        // Blocks were gathered before removal; each also gets +90°, so its own shape turns with
        // the layout.
        for ((c, b) in blocks) world.place(placed(c), b.copy(rotation = (b.rotation + 90) % 360))
        // Corners go through the same mapping, so the box now wraps the turned footprint.
        cornerA = cornerA?.let { placed(it) }
        cornerB = cornerB?.let { placed(it) }
        pushSelection()
        arm(null)
    }

    /**
     * Assigned in buildPlanChip and relabelled by its own click.
     */
    private lateinit var planButton: Button

    // ---- controls ----

    private fun buildControls(): View {
        // Stacks the six control rows; applyMode later shows only those that fit the mode.
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(px(8), px(8), px(8), px(18))

        // Pick row: material, shape, turn, preview height, mode.
        val pick = LinearLayout(this)
        pick.orientation = LinearLayout.HORIZONTAL
        // Cycles the material and tints the chip with it; syncPreview updates the ghost.
        materialButton = chip(material.label) {
            material = material.next()
            materialButton.text = material.label
            // ALPHA_MASK is ORed in so the pill gets fixed alpha bits over the material's colour.
            materialButton.background = pill(material.rgb or ALPHA_MASK)
            syncPreview()
        }
        materialButton.background = pill(material.rgb or ALPHA_MASK)
        pick.addView(materialButton, weight(1f))
        shapeButton = chip(shape.label) {
            shape = shape.next()
            shapeButton.text = shape.label
            syncPreview()
        }
        pick.addView(shapeButton, weight(1f))
        // The turn buttons pass ±1 to spinner, so in Build mode the immediate turn is one degree.
        pick.addView(spinner("↺", -1), weight(0.7f))
        pick.addView(spinner("↻", 1), weight(0.7f))
        // Holding − repeats in 0.1 m steps down to -2 m, lowering the ghost.
        pick.addView(holdable("−") {
            previewHeightOffset = (previewHeightOffset - 0.1f).coerceAtLeast(-2f)
            overlay.postInvalidateOnAnimation()
        }, weight(0.6f))
        // Its text is replaced by the reach when setReach runs at start-up; a tap only shows a
        // hint.
        reachButton = chip("preview") { toast("aim, adjust height with −/+, then SET") }
        reachButton.textSize = 10f
        reachButton.background = pill(Color.argb(180, 45, 100, 70))
        pick.addView(reachButton, weight(1.1f))
        pick.addView(holdable("+") {
            previewHeightOffset = (previewHeightOffset + 0.1f).coerceAtMost(2f)
            overlay.postInvalidateOnAnimation()
        }, weight(0.6f))
        // Steps Build → Area → Prop → Room → Build. The else branch sends any other mode to Build.
        modeButton = chip("Area →") {
            mode = when (mode) {
                Mode.AREA -> Mode.PROP
                Mode.PROP -> Mode.ROOM
                Mode.BUILD -> Mode.AREA
                else -> Mode.BUILD
            }
            applyMode()
        }
        pick.addView(modeButton, weight(1.1f))
        // Saved so that applyMode can hide the pick row in view-only modes.
        pickRow = pick
        column.addView(pick)

        // Build row: SET, Lock, Break, Undo, Clear.
        val build = LinearLayout(this)
        build.orientation = LinearLayout.HORIZONTAL
        val setButton = chip("SET") { setBlock() }
        setButton.background = pill(Color.argb(230, 40, 130, 70))
        setButton.textSize = 16f
        build.addView(setButton, weight(2.2f))
        // Lock starts disabled; arm turns it on when a block is armed.
        lockButton = chip("Lock") { lockBlock() }
        lockButton.background = pill(Color.argb(225, 45, 95, 155))
        lockButton.isEnabled = false
        lockButton.alpha = 0.45f
        build.addView(lockButton, weight(1.3f))
        val breakButton = chip("Break") { breakBlock() }
        breakButton.background = pill(Color.argb(210, 140, 45, 45))
        build.addView(breakButton, weight(1.2f))
        build.addView(chip("Undo") { undo() }, weight(1f))
        // Clear saves every block as one undo step, then empties the world.
        build.addView(chip("Clear") {
            if (!world.isEmpty()) {
                undoStack.addLast(world.blocks.map { (cell, block) -> cell to block })
                trimUndo()
                world.clear()
                // The prop stamp history and any hold are dropped along with the blocks; the block
                // step stays undoable.
                propUndoStack.clear()
                arm(null)
                selectProp(null)
            }
        }, weight(1f))
        buildRow = build
        column.addView(build)

        // Area row: corners, Room, Fill, turn, empty, undo, clear.
        val area = LinearLayout(this)
        area.orientation = LinearLayout.HORIZONTAL
        // Corner A and corner B mark the box from the aim; their pills show which corners are set.
        cornerAButton = chip("◤ A") { markCorner(true) }
        cornerAButton.textSize = 13f
        area.addView(cornerAButton, weight(1.1f))
        cornerBButton = chip("B ◢") { markCorner(false) }
        cornerBButton.textSize = 13f
        area.addView(cornerBButton, weight(1.1f))
        // Room builds a shell and Fill a solid box, both from the current block.
        val roomButton = chip("Room") { buildArea(false) }
        roomButton.background = pill(Color.argb(230, 40, 130, 70))
        roomButton.textSize = 13f
        area.addView(roomButton, weight(1.3f))
        fillButton = chip("Fill") { buildArea(true) }
        fillButton.background = pill(Color.argb(230, 150, 105, 30))
        fillButton.textSize = 13f
        area.addView(fillButton, weight(1.3f))
        val turnButton = glyph("⟳") { turnArea() }
        area.addView(turnButton, weight(0.9f))
        val emptyButton = glyph("\u2421") { emptyArea() }
        emptyButton.background = pill(Color.argb(210, 140, 45, 45))
        area.addView(emptyButton, weight(0.9f))
        // These four grey out until a box exists.
        areaNeedsBox.addAll(listOf(roomButton, fillButton, turnButton, emptyButton))
        // The same undo as in Build mode.
        val areaUndo = glyph("↶") { undo() }
        areaUndo.background = pill(Color.argb(215, 60, 70, 110))
        area.addView(areaUndo, weight(0.9f))
        // Forgets the corners only.
        val areaClear = glyph("⊘") { clearArea() }
        areaClear.background = pill(Color.argb(215, 60, 70, 110))
        area.addView(areaClear, weight(0.9f))
        areaRow = area
        column.addView(area)

        // Size row: preset rooms and grow/shrink.
        val size = LinearLayout(this)
        size.orientation = LinearLayout.HORIZONTAL
        // Preset sizes as width, height and depth in blocks, centred on the aim.
        val small = chip("Small") { presetRoom(5, 6, 5) }
        small.textSize = 12f
        size.addView(small, weight(1.2f))
        val medium = chip("Med") { presetRoom(8, 7, 8) }
        medium.textSize = 12f
        size.addView(medium, weight(1.2f))
        val big = chip("Big") { presetRoom(13, 8, 13) }
        big.textSize = 12f
        size.addView(big, weight(1.2f))
        // Shrink and grow by one block per side; resizeArea refuses to shrink a side below 3 or
        // the height below 2.
        val shrink = glyph("⊖") { resizeArea(-1) }
        shrink.background = pill(Color.argb(215, 60, 70, 110))
        size.addView(shrink, weight(1f))
        val grow = glyph("⊕") { resizeArea(1) }
        grow.background = pill(Color.argb(215, 60, 70, 110))
        size.addView(grow, weight(1f))
        sizeRow = size
        column.addView(size)

        // Nudge row: sideways, forward/back, up/down.
        val nudges = LinearLayout(this)
        nudges.orientation = LinearLayout.HORIZONTAL
        // The arrows act relative to facing: on the box in Area mode, or on the held prop in Prop
        // mode.
        nudges.addView(glyph("◀") { moveSide(-1) }, weight(1f))
        nudges.addView(glyph("▶") { moveSide(1) }, weight(1f))
        nudges.addView(glyph("▲") { moveForward(1) }, weight(1f))
        nudges.addView(glyph("▼") { moveForward(-1) }, weight(1f))
        nudges.addView(glyph("⇧") { moveUp(1) }, weight(1f))
        nudges.addView(glyph("⇩") { moveUp(-1) }, weight(1f))
        nudgeRow = nudges
        column.addView(nudges)

        // Prop row: pick, PLACE, grab, undo.
        val props = LinearLayout(this)
        props.orientation = LinearLayout.HORIZONTAL
        // ◀ and ▶ step through the catalog, and tapping the name also steps forward.
        props.addView(glyph("◀") { pickProp(-1) }, weight(0.8f))
        propButton = chip(Prefabs.ALL[propIndex].name) { pickProp(1) }
        propButton.textSize = 13f
        props.addView(propButton, weight(2f))
        props.addView(glyph("▶") { pickProp(1) }, weight(0.8f))
        val place = chip("PLACE") { stampProp() }
        place.background = pill(Color.argb(230, 40, 130, 70))
        place.textSize = 15f
        props.addView(place, weight(1.9f))
        // ◎ grabs the prop nearest the aim or lets go of the held one.
        val grab = glyph("◎") { grabProp() }
        grab.background = pill(Color.argb(225, 45, 120, 165))
        props.addView(grab, weight(0.9f))
        grabButton = grab
        // In Prop mode this undo takes back stamps first.
        val propUndo = glyph("↶") { undo() }
        propUndo.background = pill(Color.argb(215, 60, 70, 110))
        props.addView(propUndo, weight(0.9f))
        propRow = props
        column.addView(props)

        // Room row: corner, height, walls, floor, undo, reset.
        val room = LinearLayout(this)
        room.orientation = LinearLayout.HORIZONTAL
        val corner = chip("Corner") { markRoomCorner() }
        corner.background = pill(Color.argb(230, 45, 120, 165))
        corner.textSize = 14f
        room.addView(corner, weight(2f))
        // − and + repeat while held; tapping the height label also raises it.
        room.addView(holdable("−") { setRoomHeight(-1) }, weight(0.7f))
        roomHeightButton = chip(feet(world.roomHeight)) { setRoomHeight(1) }
        roomHeightButton.textSize = 11f
        room.addView(roomHeightButton, weight(1f))
        room.addView(holdable("+") { setRoomHeight(1) }, weight(0.7f))
        // Walls builds the outline only, and +Floor also fills the footprint.
        val walls = chip("Walls") { buildRoomWalls(false) }
        walls.background = pill(Color.argb(230, 40, 130, 70))
        walls.textSize = 13f
        room.addView(walls, weight(1.4f))
        val floor = chip("+Floor") { buildRoomWalls(true) }
        floor.textSize = 12f
        room.addView(floor, weight(1.4f))
        roomNeedsCorners.addAll(listOf(walls, floor))
        // Here ↶ removes the last room corner rather than undoing a world edit.
        val roomUndo = glyph("↶") { undoRoomCorner() }
        roomUndo.background = pill(Color.argb(215, 60, 70, 110))
        room.addView(roomUndo, weight(0.8f))
        // Clears the outline corners; walls already built stay.
        val roomReset = glyph("⊘") { resetRoom() }
        roomReset.background = pill(Color.argb(215, 60, 70, 110))
        room.addView(roomReset, weight(0.8f))
        roomRow = room
        column.addView(room)

        // The column is pinned to the bottom of the screen.
        column.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM }
        return column
    }

    private fun buildWalkChip(): View {
        walkButton = chip("Walk") {
            // Walk toggles: entering remembers the current mode, and leaving restores it.
            mode = if (mode == Mode.WALK) modeBeforeWalk else {
                modeBeforeWalk = mode
                Mode.WALK
            }
            applyMode()
        }
        walkButton.background = pill(Color.argb(200, 70, 55, 120))
        walkButton.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(0, px(14), px(14), 0)
        }
        return walkButton
    }

    private fun buildBagChip(): View {
        bagButton = chip("🎒") {
            // Lists the taken items in the order they were taken.
            toast(if (bagItems.isEmpty()) "bag is empty" else bagItems.joinToString(", "))
        }
        bagButton.background = pill(Color.argb(210, 90, 70, 40))
        bagButton.textSize = 18f
        bagButton.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            setMargins(0, 0, 0, px(150))
        }
        return bagButton
    }

    private fun buildHudStyleChip(): View {
        hudStyleButton = chip("🧑") {
            // Toggles between walker and vehicle HUD; the bag shows only with the walker style.
            hudStyle = if (hudStyle == HudStyle.WALKER) HudStyle.VEHICLE else HudStyle.WALKER
            applyHudStyle()
        }
        hudStyleButton.background = pill(Color.argb(210, 55, 70, 100))
        hudStyleButton.textSize = 18f
        hudStyleButton.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            setMargins(0, 0, px(90), px(150))
        }
        return hudStyleButton
    }

    private fun applyHudStyle() {
        val vehicle = hudStyle == HudStyle.VEHICLE
        overlay.vehicleHud = vehicle
        hudStyleButton.text = if (vehicle) "🚗" else "🧑"
        // applyMode runs again because the bag's visibility depends on the HUD style.
        applyMode()
        overlay.postInvalidateOnAnimation()
    }

    private fun buildSkyChip(): View {
        skyButton = chip(Sky.OFF.label) {
            val entries = Sky.entries
            // Steps to the next sky setting in declaration order and wraps around.
            overlay.sky = entries[(overlay.sky.ordinal + 1) % entries.size]
            skyButton.text = overlay.sky.label
            skyButton.background = pill(
                if (overlay.sky == Sky.OFF) Color.argb(200, 40, 60, 90) else Color.argb(225, 55, 105, 155)
            )
            overlay.postInvalidateOnAnimation()
        }
        skyButton.background = pill(Color.argb(200, 40, 60, 90))
        skyButton.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(0, px(66), px(14), 0)
        }
        return skyButton
    }

    private fun buildPlanChip(): View {
        planButton = chip("\u2b12 Plan") {
            // Plan view hides the editing rows through applyMode and turns off Walk-mode taps.
            overlay.planView = !overlay.planView
            planButton.text = if (overlay.planView) "\u2b14 AR" else "\u2b12 Plan"
            planButton.background = pill(
                if (overlay.planView) Color.argb(230, 150, 110, 30) else Color.argb(200, 45, 70, 95)
            )
            applyMode()
            overlay.postInvalidateOnAnimation()
        }
        planButton.background = pill(Color.argb(200, 45, 70, 95))
        planButton.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
            setMargins(px(14), px(14), 0, 0)
        }
        return planButton
    }

    /**
     * Save, Load and Feedback, stacked below the plan chip at top left.
     */
    private fun buildFileChips(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(chip("Save") { saveScene() }.apply {
            background = pill(Color.argb(215, 40, 90, 80))
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = px(6) }
        })
        addView(chip("Load") { loadScene() }.apply {
            background = pill(Color.argb(215, 45, 70, 95))
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = px(6) }
        })
        addView(chip("Feedback") { TestBuild.openInfo(this@CraftActivity) }.apply {
            background = pill(Color.argb(215, 140, 70, 25))
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        })
        layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
            setMargins(px(14), px(66), 0, 0)
        }
    }

    /**
     * Re-anchor and trigger reset, stacked on the right below the walk and sky chips.
     */
    private fun buildRightStack(): View {
        val stack = LinearLayout(this)
        stack.orientation = LinearLayout.VERTICAL
        val anchorButton = chip("⚓") { reAnchor() }
        anchorButton.background = pill(Color.argb(215, 45, 100, 120))
        anchorButton.textSize = 13f
        stack.addView(anchorButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(2) })
        val resetButton = chip("↺") { resetTriggers() }
        resetButton.background = pill(Color.argb(200, 90, 60, 60))
        resetButton.textSize = 13f
        stack.addView(resetButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(2) })
        stack.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(0, px(118), px(14), 0)
        }
        return stack
    }

    // Show the rows that fit the current mode; plan view hides the editing rows.
    private fun applyMode() {
        val planView = overlay.planView
        // Walk mode and plan view are both view-only: no pick row, editing off and nothing armed.
        val viewOnly = mode == Mode.WALK || planView
        val areaOn = mode == Mode.AREA && !planView
        val propOn = mode == Mode.PROP && !planView
        val roomOn = mode == Mode.ROOM && !planView
        pickRow.visibility = if (viewOnly) View.GONE else View.VISIBLE
        val walkHud = mode == Mode.WALK && !planView
        // The bag and HUD-style chips show only while walking in AR view, and the bag also needs
        // the walker style.
        bagButton.visibility = if (walkHud && hudStyle == HudStyle.WALKER) View.VISIBLE else View.GONE
        hudStyleButton.visibility = if (walkHud) View.VISIBLE else View.GONE
        buildRow.visibility = if (mode == Mode.BUILD && !planView) View.VISIBLE else View.GONE
        areaRow.visibility = if (areaOn) View.VISIBLE else View.GONE
        sizeRow.visibility = if (areaOn) View.VISIBLE else View.GONE
        // Area and Prop share the arrow row; refreshEnabled then greys it out when nothing can
        // move.
        nudgeRow.visibility = if (areaOn || propOn) View.VISIBLE else View.GONE
        propRow.visibility = if (propOn) View.VISIBLE else View.GONE
        roomRow.visibility = if (roomOn) View.VISIBLE else View.GONE
        // The overlay's calibrating flag follows Room mode.
        overlay.calibrating = roomOn
        refreshEnabled()
        // Props ignore material and shape, so those chips hide in Prop mode.
        materialButton.visibility = if (propOn) View.GONE else View.VISIBLE
        shapeButton.visibility = if (propOn) View.GONE else View.VISIBLE
        modeButton.text = when (mode) {
            Mode.AREA -> "Props →"
            Mode.PROP -> "Room →"
            Mode.BUILD -> "Area →"
            else -> "Build →"
        }
        // Outside Prop mode the ghost and any hold are dropped. Entering Prop mode starts turned
        // to the way the camera faces.
        if (!propOn) {
            overlay.previewProp = null
            selectProp(null)
        } else {
            propTurns = facingTurns()
        }
        // Forces the ghost to rebuild on the next frame.
        previewTurns = -1
        walkButton.text = if (viewOnly) "Admin" else "Walk"
        walkButton.background = pill(
            if (viewOnly) Color.argb(225, 150, 110, 30) else Color.argb(200, 70, 55, 120)
        )
        // The corner pills and the box ghost are refreshed, since the box shows only in Area mode.
        refreshCornerButtons()
        pushSelection()
        overlay.editing = !viewOnly
        if (viewOnly) {
            arm(null)
            stopSpin()
        }
        overlay.postInvalidateOnAnimation()
    }

    // A button that steps once on press, then repeats while held.
    private fun holdable(symbol: String, onStep: () -> Unit): Button {
        // The click action is empty; the touch listener does the stepping, so the first step
        // happens on press.
        val button = glyph(symbol) {}
        button.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    onStep()
                    // Any earlier repeater is cancelled, so only one runs.
                    stopRepeat()
                    val r = HoldRepeater(onStep, this)
                    repeatRunnable = r
                    // Repeats start after SPIN_START_MS through HoldRepeater, posted on the
                    // overlay.
                    overlay.postDelayed(r, SPIN_START_MS)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    stopRepeat()
                    // performClick runs only on a real lift, not on cancel.
                    if (event.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                    true
                }
                else -> false
            }
        }
        return button
    }

    /**
     * The pending repeater, kept so that stopRepeat and onPause can cancel it.
     */
    private var repeatRunnable: Runnable? = null

    private fun stopRepeat() {
        repeatRunnable?.let { overlay.removeCallbacks(it) }
        repeatRunnable = null
    }

    private fun setReach(metres: Float) {
        // Example: the default 2.5 m shows as 8ft (8.2 rounded).
        reachM = metres.coerceIn(0.75f, 20f)
        val reachFeet = (reachM * 3.28084f).roundToInt()
        // The ⊙ mark and its own pill colour show free depth.
        reachButton.text = (if (freeDepth) "⊙ " else "") + reachFeet + "ft"
        reachButton.background = pill(
            if (freeDepth) Color.argb(225, 45, 120, 165) else Color.argb(180, 25, 25, 35)
        )
    }

    // Turn button: in Prop mode turns the prop a quarter; otherwise turns the
    // block and keeps spinning while held.
    private fun spinner(symbol: String, direction: Int): Button {
        val button = glyph(symbol) {}
        button.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    // In Prop mode a press turns the ghost or the held prop a quarter, with no
                    // repeat.
                    if (mode == Mode.PROP) {
                        turnProp(direction)
                    } else {
                        // Otherwise the first step is immediate, and startSpin schedules the rest
                        // while the button is held.
                        turnBy(direction)
                        startSpin(direction)
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    // A lift or cancel ends the spin in either mode.
                    stopSpin()
                    if (event.actionMasked == MotionEvent.ACTION_UP) v.performClick()
                    true
                }
                else -> false
            }
        }
        return button
    }

    /**
     * Turns the live rotation and, if a block is armed, that block too, keeping the rotation
     * within 0 to 359.
     */
    fun turnBy(degrees: Int) {
        // Example: 0 turned by -1 gives (-1 % 360 + 360) % 360 = 359.
        rotation = ((rotation + degrees) % 360 + 360) % 360
        val cell = activeCell
        if (cell != null) {
            val block = world.blocks[cell]
            // The armed block takes the live rotation, replacing its own.
            if (block != null) world.place(cell, block.copy(rotation = rotation))
        }
        syncPreview()
    }

    /**
     * The pending SpinStep, kept so that stopSpin, applyMode and onPause can cancel it.
     */
    private var spinRunnable: Runnable? = null

    // Hold to spin: after a short pause, each tick turns again, faster the
    // longer the button is held.
    private fun startSpin(direction: Int) {
        // Restarting cancels any spin still queued from an earlier press.
        stopSpin()
        val r = SpinStep(this, direction)
        spinRunnable = r
        // Spin runnables are posted on the overlay, so removeCallbacks on the same view cancels
        // them.
        overlay.postDelayed(r, SPIN_START_MS)
    }

    private fun stopSpin() {
        spinRunnable?.let { overlay.removeCallbacks(it) }
        spinRunnable = null
    }

    /**
     * Pushes the current material, shape and rotation to the ghost.
     */
    private fun syncPreview() {
        overlay.previewBlock = currentBlock()
        overlay.postInvalidateOnAnimation()
    }

    /**
     * Base button for every control: white, non-caps 11 sp text on the default dark pill.
     */
    private fun chip(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        textSize = 11f
        setTextColor(Color.WHITE)
        background = pill(Color.argb(180, 25, 25, 35))
        setPadding(px(2), px(12), px(2), px(12))
        // The action runs through an ordinary click listener; holdable and spinner add their own
        // touch handling on top of it.
        setOnClickListener { onClick() }
    }

    /**
     * A chip with larger text, for symbol buttons.
     */
    private fun glyph(symbol: String, onClick: () -> Unit): Button {
        val button = chip(symbol, onClick)
        button.textSize = 17f
        return button
    }

    /**
     * Zero width with equal margins, so the buttons in a row split its width by weight.
     */
    private fun weight(w: Float): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, WRAP_CONTENT, w).apply { setMargins(px(3), px(3), px(3), px(3)) }

    /**
     * A rounded pill background in the given colour, with a faint light outline.
     */
    private fun pill(color: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = px(20).toFloat()
        setStroke(px(1), Color.argb(90, 255, 255, 255))
    }

    private fun fill(): FrameLayout.LayoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

    /**
     * Truncates toward zero; for example, 14 dp at density 2.75 gives 38 px.
     */
    private fun px(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Short toasts; callers on the render thread wrap this in runOnUiThread.
     */
    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun startLocation() {
        // Without fine-location permission nothing starts; the camera request also asks for it.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        try {
            // GPS and network are both used when enabled, so whichever reports last sets lastFix.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (!locationManager.isProviderEnabled(provider)) continue
                // A cached location is fed in at once, so the declination is known before the
                // first new update.
                locationManager.getLastKnownLocation(provider)?.let { locationListener.onLocationChanged(it) }
                // Updates come at most every 2 seconds and only after moving at least 1 metre.
                locationManager.requestLocationUpdates(provider, 2000L, 1f, locationListener)
            }
        } catch (_: Exception) {}
    }

    private fun buzz() {
        try {
            // From API S the vibrator comes from VibratorManager; earlier versions use the older
            // vibrator service.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // A 28 ms pulse at default strength; failures are ignored.
            vibrator.vibrate(VibrationEffect.createOneShot(28L, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    /**
     * WALK is not in the modeButton cycle and is entered only through walkButton.
     */
    private enum class Mode { BUILD, AREA, PROP, ROOM, WALK }

    private companion object {
        const val ALPHA_MASK = 0xCC000000.toInt()
        const val DEFAULT_REACH = 2.5f
        const val FLASH_OPEN = 0x4AD2FF
        const val FLASH_SCARE = 0xFFFFFF
        const val FLASH_TAKE = 0xFFD24A
        const val FLASH_TRAP = 0xFF2020
        const val MAX_AREA_CELLS = 20000   // keeps the frame rate
        /**
         * Matched in onRequestPermissionsResult to pick out this activity's permission request.
         */
        const val REQ_CAMERA = 2001
        /**
         * Delay before a held turn or step button starts repeating.
         */
        const val SPIN_START_MS = 300L
    }
}
