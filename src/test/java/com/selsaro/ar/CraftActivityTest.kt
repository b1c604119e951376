/*
 * Drives CraftActivity end to end under Robolectric. The tests cover the expired screen with its
 * one-time scene wipe, the timed free-test window, camera permission and tracking states, and
 * build mode's set, break, undo and clear. They also cover held-button repeats, pinch sizing and
 * drag painting. Most tests start from launchCraft, which resets the shared StandInDevice state,
 * then alternate frameAt, which sets a pose and draws one frame, with clicks on buttons found by
 * their labels. Results are read back from the overlay, the world, toasts and started intents.
 */
package com.selsaro.ar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.ar.core.StandInDevice
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState

@RunWith(RobolectricTestRunner::class)
class CraftActivityTest {

    @Test
    fun launchShowsTheExpiredScreenAndWipesScenesOnce() {
        val app = RuntimeEnvironment.getApplication()
        val saved = File(SceneIO.folder(app), "old.eascene.json").apply { writeText("{}") }
        // A saved scene and a current-scene file exist before launch, so the wipe has something to
        // remove.
        app.openFileOutput("current.eascene.json", 0).use { it.write(1) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(CraftActivity::class.java.name, launch.component!!.className)
        assertEquals(34, app.applicationInfo.targetSdkVersion)
        val activity = Robolectric.buildActivity(CraftActivity::class.java, launch).setup().get()
        assertTrue(activity.texts().contains("The Halloween test has ended."))
        assertFalse(saved.exists())
        assertFalse(File(app.filesDir, "current.eascene.json").exists())
        // The marker is left in filesDir after the wipe; the relaunch below expects no second
        // wipe.
        assertTrue(File(app.filesDir, ".test_wiped").exists())

        activity.click("studio.example/halloween")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(TestBuild.INFO_URL, view.dataString)
        activity.click("Close")
        assertTrue(activity.isFinishing)

        // The wipe runs once: a scene saved after it stays through the next launch.
        saved.writeText("{}")
        // This launch is built without the launch intent, and the scene rewritten after the wipe
        // must survive it.
        Robolectric.buildActivity(CraftActivity::class.java).setup()
        assertTrue(saved.exists())
    }

    @Test
    fun freeTestWindowEndsInTheSessionEndScreen() {
        val activity = launchCraft()
        assertEquals("free test - 2-hour sessions, ends Nov 30", lastToast())
        assertTrue(activity.shown("SET").isNotEmpty())
        val prefs = activity.getSharedPreferences("test_clock", 0)
        val threeHoursAgo = System.currentTimeMillis() - 3 * 3600_000L
        // Backdating window_start by three hours puts the session past its two hours, but nothing
        // reacts until the next timed check.
        prefs.edit().putLong("window_start", threeHoursAgo).commit()
        // Nothing has changed after 29 s of looper time and the end screen is up by 30 s, so the
        // check falls due between them.
        idle(29_000)
        assertTrue(activity.shown("SET").isNotEmpty())
        idle(1_000)
        assertTrue(activity.texts().contains("Two hours are up."))

        // The call button dials rather than calls: ACTION_DIAL with a tel: URI.
        activity.click("Call Studio - ${TestBuild.PHONE_DISPLAY}")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15550100199", dial.dataString)
        activity.click("studio.example/halloween")
        assertEquals(TestBuild.INFO_URL, shadowOf(activity).nextStartedActivity.dataString)

        val scene = File(SceneIO.folder(activity), "a.eascene.json").apply { writeText("{}") }
        activity.click("Keep building (free test)")
        // Keep building restarts the window at the current time and deletes saved scenes.
        assertTrue(prefs.getLong("window_start", 0) > threeHoursAgo)
        assertFalse(scene.exists())
        // Running what the click posted is expected to leave this activity destroyed.
        idle()
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun arSessionAsksForTheCameraThenTracksTheDevice() {
        val refused = launchCraft(grantCamera = false)
        val request = shadowOf(refused).lastRequestedPermission
        // Without CAMERA granted, the session start asks for camera and fine location in one
        // request.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("camera permission is required", lastToast())

        val activity = launchCraft()
        activity.click("⚓")
        // The anchor toggle answers from the render thread, so its toast appears only after that
        // thread's queue and the reply it posts have run.
        activity.renderThreadIdle()
        // No frame has been drawn yet, so there is no tracking to lock to.
        assertEquals("no tracking yet", lastToast())
        activity.frameAt()
        assertEquals(Cell(0, 0, -7), activity.overlay.placeCell)
        activity.frameAt(x = 1f)
        // Moving 1 m along x is 2.5 cells of 0.4 m, which floors to 2.
        assertEquals(Cell(2, 0, -7), activity.overlay.placeCell)
        activity.click("⚓")
        activity.renderThreadIdle()
        assertEquals("locked to this spot", lastToast())

        StandInDevice.trackingState = TrackingState.PAUSED
        StandInDevice.trackingFailureReason = TrackingFailureReason.INSUFFICIENT_LIGHT
        activity.frameAt()
        assertEquals("too dark - more light", activity.overlay.statusLine)
        assertNull(activity.overlay.placeCell)
        // While tracking is paused, the status line gives the failure reason and the overlay
        // offers no placement cell.
        assertFalse(activity.overlay.tracking)

        // Another app holds the camera on resume: that session is closed; the next resume makes one.
        val open = StandInDevice.openSessions
        StandInDevice.cameraHeldElsewhere = true
        activity.callPrivate("resumeSession")
        assertEquals("camera in use by another app", lastToast())
        // openSessions counts live sessions: a resume that finds the camera held closes its own
        // session, and the next resume opens one again.
        assertEquals(open - 1, StandInDevice.openSessions)
        StandInDevice.cameraHeldElsewhere = false
        activity.callPrivate("resumeSession")
        assertEquals(open, StandInDevice.openSessions)
    }

    @Test
    fun buildModeSetsBreaksUndoesAndClears() {
        val activity = launchCraft()
        activity.frameAt()
        activity.click("Stone")
        activity.click("Cube")
        activity.click("SET")
        val cell = Cell(0, 0, -7)
        assertEquals(Block(Material.WOOD, Shape.SLAB), activity.world.blocks[cell])
        assertTrue(activity.shown("Lock").single().isEnabled)
        activity.click("Lock")
        assertEquals("locked", lastToast())

        activity.frameAt()
        // With a block in view, the overlay aims Break at it and places in front of its near face,
        // at (0, 0, -6).
        assertEquals(cell, activity.overlay.breakCell)
        assertEquals(Cell(0, 0, -6), activity.overlay.placeCell)
        activity.click("Break")
        assertTrue(activity.world.blocks.isEmpty())
        activity.click("Undo")
        assertTrue(activity.world.isSolid(cell))

        activity.frameAt(x = 0.8f)
        activity.click("SET")
        activity.click("Clear")
        assertTrue(activity.world.isEmpty())
        activity.click("Undo")
        // Clear was a single undo step, so one Undo returns both blocks.
        assertEquals(setOf(cell, Cell(2, 0, -7)), activity.world.blocks.keys)

        StandInDevice.trackingState = TrackingState.PAUSED
        activity.frameAt()
        activity.click("SET")
        // Paused tracking leaves no placement cell, so SET only shows a toast.
        assertEquals("no spot in view - aim a little further out", lastToast())
    }

    @Test
    fun undoKeepsSixtySteps() {
        val activity = launchCraft()
        // 61 SETs followed by 62 Undos leave only the first block: history keeps 60 steps, and
        // Undos beyond that do nothing.
        for (i in 0..60) {
            activity.frameAt(x = i * 0.4f)
            activity.click("SET")
        }
        repeat(62) { activity.click("Undo") }
        assertEquals(setOf(Cell(0, 0, -7)), activity.world.blocks.keys)
    }

    @Test
    fun heldButtonsRepeatAndTheTurnSpeedsUp() {
        val activity = launchCraft()
        fun rotation() = activity.overlay.previewBlock!!.rotation
        activity.hold("↺", 0)
        // A press with no hold steps once, and the rotation wraps from 0 to 359.
        assertEquals(359, rotation())
        // Held: after the pause each step turns 1 degree, from the 41st step 2, from the 91st 3.
        activity.shown("↻").first().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1f, 1f))
        assertEquals(0, rotation())
        val steps = mutableListOf<Int>()
        var last = rotation()
        while (steps.size < 95) {
            // runOneTask runs one queued main-looper task at a time, so every repeat step is seen
            // and its size recorded.
            shadowOf(Looper.getMainLooper()).runOneTask()
            if (rotation() != last) { steps += rotation() - last; last = rotation() }
        }
        assertEquals(List(40) { 1 } + List(50) { 2 } + List(5) { 3 }, steps)
        activity.shown("↻").first().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1f, 1f))
        idle(1_000)
        assertEquals(last, rotation())

        // + held repeats up to the 2 m cap (five cells); one − press steps once.
        activity.hold("+", 2_000)
        activity.frameAt()
        assertEquals(Cell(0, 5, -7), activity.overlay.placeCell)
        activity.hold("−", 0)
        activity.frameAt()
        assertEquals(Cell(0, 4, -7), activity.overlay.placeCell)
        // Held − passes zero and stops at the same five-cell cap below.
        activity.hold("−", 3_000)
        activity.frameAt()
        assertEquals(Cell(0, -5, -7), activity.overlay.placeCell)
    }

    @Test
    fun pinchResizesTheArmedBlockAndDragPaintsOneBlockPerCell() {
        val activity = launchCraft()
        val overlay = activity.overlay
        activity.frameAt()
        // A second finger going down starts a pinch; before any SET there is no block to size.
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f))
        assertEquals("SET a block first, then pinch to size it", lastToast())
        activity.click("SET")
        val cell = Cell(0, 0, -7)
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f))
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 250f))
        // Scale is the current span over the starting span: 250 / 100 = 2.5.
        assertEquals(2.5f, activity.world.blocks[cell]!!.scale)
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 1000f))
        // 1000 / 100 = 10, which is held at the upper limit of 6.
        assertEquals(6f, activity.world.blocks[cell]!!.scale)
        overlay.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 10f))
        // 10 / 100 = 0.1, which is held at the lower limit of 0.25.
        assertEquals(0.25f, activity.world.blocks[cell]!!.scale)
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0f, 0f))
        activity.click("Undo")
        // The whole pinch, over several moves, undoes as one step back to scale 1.
        assertEquals(1f, activity.world.blocks[cell]!!.scale)

        activity.click("Lock")
        activity.frameAt()
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, 10f))
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12f, 12f))
        // A 2 px move after the touch-down adds no block; the one block counted is the one set
        // earlier.
        assertEquals(1, activity.world.count)
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100f, 100f))
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110f, 100f))
        activity.frameAt(x = 0.8f)
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150f, 100f))
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150f, 100f))
        // Each move paints the current placement cell once: first (0, 0, -6) in front of the set
        // block, then (2, 0, -7) once the device has moved 0.8 m. The whole drag undoes as one
        // step.
        assertEquals(setOf(cell, Cell(0, 0, -6), Cell(2, 0, -7)), activity.world.blocks.keys)
        activity.click("Undo")
        assertEquals(setOf(cell), activity.world.blocks.keys)
    }

    private fun pinch(action: Int, span: Float): MotionEvent {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 100f + it * span; y = 100f } }
        // Builds two finger pointers on one row, at x 100 and x 100 + span; with POINTER_DOWN, the
        // action names pointer 1 as the new finger.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }
}
