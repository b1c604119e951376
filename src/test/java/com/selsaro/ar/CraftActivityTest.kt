package com.selsaro.ar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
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
        app.openFileOutput("current.eascene.json", 0).use { it.write(1) }
        val activity = Robolectric.buildActivity(CraftActivity::class.java).setup().get()
        assertTrue(activity.texts().contains("The Halloween test has ended."))
        assertFalse(saved.exists())
        assertFalse(File(app.filesDir, "current.eascene.json").exists())
        assertTrue(File(app.filesDir, ".test_wiped").exists())

        activity.click("studio.example/halloween")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(TestBuild.INFO_URL, view.dataString)
        activity.click("Close")
        assertTrue(activity.isFinishing)

        // The wipe runs once: a scene saved after it stays through the next launch.
        saved.writeText("{}")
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
        prefs.edit().putLong("window_start", threeHoursAgo).commit()
        idle(29_000)
        assertTrue(activity.shown("SET").isNotEmpty())
        idle(1_000)
        assertTrue(activity.texts().contains("Two hours are up."))

        activity.click("Call Studio - ${TestBuild.PHONE_DISPLAY}")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15550100199", dial.dataString)
        activity.click("studio.example/halloween")
        assertEquals(TestBuild.INFO_URL, shadowOf(activity).nextStartedActivity.dataString)

        val scene = File(SceneIO.folder(activity), "a.eascene.json").apply { writeText("{}") }
        activity.click("Keep building (free test)")
        assertTrue(prefs.getLong("window_start", 0) > threeHoursAgo)
        assertFalse(scene.exists())
    }

    @Test
    fun arSessionAsksForTheCameraThenTracksTheDevice() {
        val refused = launchCraft(grantCamera = false)
        val request = shadowOf(refused).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("camera permission is required", lastToast())

        val activity = launchCraft()
        activity.click("⚓")
        assertEquals("no tracking yet", lastToast())
        activity.frameAt()
        assertEquals(Cell(0, 0, -7), activity.overlay.placeCell)
        activity.frameAt(x = 1f)
        assertEquals(Cell(2, 0, -7), activity.overlay.placeCell)
        activity.click("⚓")
        assertEquals("locked to this spot", lastToast())

        StandInDevice.trackingState = TrackingState.PAUSED
        StandInDevice.trackingFailureReason = TrackingFailureReason.INSUFFICIENT_LIGHT
        activity.frameAt()
        assertEquals("too dark - more light", activity.overlay.statusLine)
        assertNull(activity.overlay.placeCell)
        assertFalse(activity.overlay.tracking)
    }
}
