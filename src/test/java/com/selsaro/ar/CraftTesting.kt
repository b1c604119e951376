/*
 * Shared helpers for the Robolectric tests of CraftActivity. launchCraft resets StandInDevice,
 * calls the private startCraft and resumeSession to get past the expired screen, then runs the GL
 * setup callbacks by hand. frameAt sets a pose and draws a frame, the label helpers find and press
 * visible views, and idle advances the paused main looper.
 */
package com.selsaro.ar

import android.Manifest
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.ar.core.Pose
import com.google.ar.core.StandInDevice
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Launches CraftActivity as a user does (the expired screen), then begins behind the gate. */
fun launchCraft(grantCamera: Boolean = true): CraftActivity {
    StandInDevice.pose = Pose.IDENTITY
    StandInDevice.trackingState = TrackingState.TRACKING
    StandInDevice.trackingFailureReason = TrackingFailureReason.NONE
    // These are shared static fields, so each launch resets whatever earlier tests changed.
    StandInDevice.cameraHeldElsewhere = false
    val activity = Robolectric.buildActivity(CraftActivity::class.java).setup().get()
    // The grant comes after setup, so the first launch never has it; grantCamera = false leaves it
    // out so a test can see the request.
    if (grantCamera) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    activity.callPrivate("startCraft")
    activity.callPrivate("resumeSession")
    idle()
    // The GL callbacks are called on this thread with null GL arguments, sized to the overlay, so
    // tests can call onDrawFrame directly.
    activity.onSurfaceCreated(null, null)
    activity.onSurfaceChanged(null, activity.overlay.width, activity.overlay.height)
    return activity
}

fun Any.callPrivate(name: String): Any? =
    javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)

fun Any.privateField(name: String): Any? =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/**
 * Advances the paused main looper's clock by ms and runs each task that falls due; 0 runs only
 * what is due now.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits until the render thread has run what was queued on it, then runs what it posted back. */
fun CraftActivity.renderThreadIdle() {
    val done = CountDownLatch(1)
    (privateField("surface") as GLSurfaceView).queueEvent { done.countDown() }
    // await gives up after 5 s without failing the test.
    done.await(5, TimeUnit.SECONDS)
    idle()
}

/** Puts the device at (x, y, z) metres, turned [yawDeg] left about Y and tilted [pitchDeg] up, and draws a frame. */
fun CraftActivity.frameAt(x: Float = 0f, y: Float = 0f, z: Float = 0f, yawDeg: Float = 0f, pitchDeg: Float = 0f) {
    // Angles are halved because the pose takes a quaternion; yaw about Y times pitch about X gives
    // (x, y, z, w) = (cy·sp, sy·cp, -sy·sp, cy·cp).
    val yaw = Math.toRadians(yawDeg / 2.0); val pitch = Math.toRadians(pitchDeg / 2.0)
    val (cy, sy, cp, sp) = listOf(Math.cos(yaw), Math.sin(yaw), Math.cos(pitch), Math.sin(pitch)).map { it.toFloat() }
    StandInDevice.pose = Pose(floatArrayOf(x, y, z), floatArrayOf(cy * sp, sy * cp, -sy * sp, cy * cp))
    onDrawFrame(null)
}

val CraftActivity.world get() = overlay.world

fun CraftActivity.shown(label: String): List<Button> {
    fun walk(v: View): List<Button> = when {
        // Matching uses exact text and isShown, in depth-first order, which the last flag of click
        // and hold relies on.
        v is Button && v.isShown && v.text.toString() == label -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    return walk(window.decorView)
}

fun CraftActivity.texts(): List<String> {
    fun walk(v: View): List<String> = when {
        // Hidden subtrees are skipped; buttons are TextViews, so their labels are listed too.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    return walk(window.decorView)
}

fun CraftActivity.click(label: String, last: Boolean = false) {
    val found = shown(label)
    check(found.isNotEmpty()) { "no button $label on screen" }
    (if (last) found.last() else found.first()).performClick()
}

/** Presses a held button down and lets go after [holdMs]. */
fun CraftActivity.hold(label: String, holdMs: Long, last: Boolean = false) {
    val b = shown(label).let { if (last) it.last() else it.first() }
    b.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1f, 1f))
    // Repeat steps fire while the looper runs for holdMs; 0 gives only the step of the press
    // itself.
    idle(holdMs)
    b.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1f, 1f))
}

fun touch(action: Int, x: Float, y: Float): MotionEvent =
    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)

/** A tap on the overlay at (x, y). */
fun CraftActivity.tap(x: Float = overlay.width / 2f, y: Float = overlay.height / 2f) {
    overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y))
    overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y))
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
