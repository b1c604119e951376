// Stand-in for the device's AR service (ARCore), which no registry serves. The stand-in is the
// phone: StandInDevice holds its pose, tracking and whether another app holds its camera, which
// only a test's or the start's own call changes; a session reads them each resume() and update().
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.opengl.Matrix
import com.google.ar.core.exceptions.CameraNotAvailableException
import java.nio.FloatBuffer

/** The stand-in phone: starts at the origin, looking down -Z, tracking. */
object StandInDevice {
    @Volatile var pose: Pose = Pose.IDENTITY
    @Volatile var trackingState: TrackingState = TrackingState.TRACKING
    @Volatile var trackingFailureReason: TrackingFailureReason = TrackingFailureReason.NONE
    /** Another app holds the camera: no session resumes until it lets go. */
    @Volatile var cameraHeldElsewhere = false
    /** Sessions made and not yet closed, each holding the device's AR resources. */
    @Volatile var openSessions = 0
}

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason {
    NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE,
}

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

/** The AR service is part of the stand-in phone, so it is always installed. */
class ArCoreApk private constructor() {
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean) = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()
        @JvmStatic fun getInstance() = instance
    }
}

class Config(session: Session) {
    enum class PlaneFindingMode { DISABLED, HORIZONTAL_AND_VERTICAL }
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    enum class LightEstimationMode { DISABLED }

    var planeFindingMode = PlaneFindingMode.DISABLED
    var updateMode = UpdateMode.BLOCKING
    var lightEstimationMode = LightEstimationMode.DISABLED
}

class Session(context: Context) {
    private var resumed = false
    private var closed = false
    private var rotation = 0
    private var width = 0
    private var height = 0
    private var geometryChanged = true

    init { StandInDevice.openSessions++ }

    /** The stand-in finds no planes and lights nothing, so the settings change nothing. */
    fun configure(config: Config) {}
    fun resume() {
        if (StandInDevice.cameraHeldElsewhere) throw CameraNotAvailableException()
        resumed = true
    }
    fun pause() { resumed = false }
    fun close() {
        if (!closed) StandInDevice.openSessions--
        closed = true; resumed = false
    }

    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        this.rotation = rotation; this.width = width; this.height = height
        geometryChanged = true
    }

    /** The stand-in has no camera image to write into the texture. */
    fun setCameraTextureName(id: Int) {}

    /** The device as it is now; a paused session does not track. */
    fun update(): Frame {
        // Here updating a paused session yields a PAUSED frame, while ARCore's update() throws
        // SessionPausedException.
        val state = if (resumed) StandInDevice.trackingState else TrackingState.PAUSED
        val aspect = if (width > 0 && height > 0) width.toFloat() / height else 1f
        val frame = Frame(Camera(StandInDevice.pose, state, StandInDevice.trackingFailureReason, aspect), geometryChanged, rotation)
        geometryChanged = false
        return frame
    }

    fun createAnchor(pose: Pose) = Anchor(pose)
}

class Frame internal constructor(val camera: Camera, private val geometryChanged: Boolean, private val rotation: Int) {
    fun hasDisplayGeometryChanged() = geometryChanged

    /** Screen corners (x, y pairs in -1..1) to camera-image texture coordinates, turned with the display. */
    fun transformCoordinates2d(from: Coordinates2d, input: FloatBuffer, to: Coordinates2d, output: FloatBuffer) {
        for (i in 0 until input.limit() / 2) {
            var u = (input.get(i * 2) + 1f) / 2f
            var v = (1f - input.get(i * 2 + 1)) / 2f
            repeat(rotation and 3) { val t = u; u = v; v = 1f - t }
            output.put(i * 2, u); output.put(i * 2 + 1, v)
        }
    }
}

class Camera internal constructor(
    val pose: Pose,
    val trackingState: TrackingState,
    val trackingFailureReason: TrackingFailureReason,
    private val aspect: Float,
) {
    /** World to camera: the inverse of the device pose. */
    fun getViewMatrix(out: FloatArray, offset: Int) = pose.inverse().toMatrix(out, offset)

    /**
     * The field of view is fixed at 60 degrees, while ARCore derives the projection from the
     * camera's intrinsics.
     */
    fun getProjectionMatrix(out: FloatArray, offset: Int, near: Float, far: Float) =
        Matrix.perspectiveM(out, offset, VERTICAL_FOV_DEG, aspect, near, far)

    private companion object {
        const val VERTICAL_FOV_DEG = 60f
    }
}

/** Keeps the pose it was made at; it tracks with the device until detach() stops it. */
class Anchor internal constructor(val pose: Pose) {
    @Volatile private var detached = false

    val trackingState: TrackingState
        get() = when {
            detached -> TrackingState.STOPPED
            StandInDevice.trackingState == TrackingState.TRACKING -> TrackingState.TRACKING
            else -> TrackingState.PAUSED
        }

    fun detach() { detached = true }
}
