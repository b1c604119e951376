package com.selsaro.ar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Size
import android.view.Surface
import android.view.TextureView
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.tan

/**
 * A TextureView that shows the back camera live, cover-cropped (aspect-filled) to fill the view.
 *
 * The camera's real focal length + sensor size are read from the camera characteristics, and we
 * expose the *visible* (post-crop) field of view in degrees so a projection can match what's on
 * screen.
 */
class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs) {

    /** Horizontal / vertical FOV (degrees) of the *visible* cropped region, for the projection. */
    var horizontalFovDeg: Float = 62f; private set
    /**
     * Defaults until the lens geometry is read. Vertical uses the sensor's long side because the
     * preview is shown in portrait.
     */
    var verticalFovDeg: Float = 82f; private set

    /** Invoked whenever the visible FOV has been recomputed. */
    var onFovResolved: (() -> Unit)? = null

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewSurface: Surface? = null
    private var bgThread: HandlerThread? = null
    @Volatile private var bgHandler: Handler? = null
    /**
     * Landscape size from the camera. The transform and FOV math swap it to portrait.
     */
    private var previewSize: Size = Size(1920, 1080)

    /** Full (uncropped) sensor FOV derived from the lens, used as the basis for the crop math. */
    private var fullFovAcrossDeg = 62f
    /**
     * "Along" is the sensor width (long side, vertical on screen) and "across" is the sensor
     * height (horizontal on screen).
     */
    private var fullFovAlongDeg = 82f

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                openCamera()
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                // Once the view has its new size, re-apply the crop and recompute the FOV.
                applyTransform(w, h)
            }
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                closeCamera(); return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    /**
     * openCamera returns early without a handler, so start() must run first. If the surface is not
     * ready yet, the surface listener opens the camera later.
     */
    fun start() {
        bgThread = HandlerThread("cam").also { it.start() }
        bgHandler = Handler(bgThread!!.looper)
        if (isAvailable) openCamera()
    }

    fun stop() {
        closeCamera()
        bgThread?.quitSafely()
        bgThread = null
        bgHandler = null
    }

    private fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun openCamera() {
        // Does nothing without camera permission, if a device is already open, or before start().
        // Nothing here asks for permission or retries.
        if (!hasPermission() || cameraDevice != null || bgHandler == null) return
        val id = backCameraId() ?: return
        val chars = cameraManager.getCameraCharacteristics(id)

        // Real lens geometry → full (pre-crop) FOV in degrees.
        val sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
        // A missing size or focal length, or a focal length of zero, keeps the previous FOV and
        // avoids dividing by zero.
        if (sensorSize != null && focal != null && focal > 0f) {
            fullFovAlongDeg = lensFovDegrees(focal, sensorSize.width)
            fullFovAcrossDeg = lensFovDegrees(focal, sensorSize.height)
        }

        previewSize = pickPreviewSize(chars)
        // Both calls return early while the view is still 0x0. onSurfaceTextureSizeChanged
        // re-applies them once the view has a size.
        applyTransform(width, height)
        computeVisibleFov(width, height)

        val handler = bgHandler
        cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                // stop() came before the open finished: the device is released, not kept.
                if (bgHandler !== handler) { device.close(); return }
                cameraDevice = device
                startPreview(device)
            }
            // Clearing cameraDevice lets a later openCamera pass the non-null guard.
            override fun onDisconnected(device: CameraDevice) { device.close(); cameraDevice = null }
            override fun onError(device: CameraDevice, error: Int) { device.close(); cameraDevice = null }
        }, bgHandler)
    }

    /**
     * Falls back to the first camera of any facing. The result is null only when the device has no
     * cameras.
     */
    private fun backCameraId(): String? =
        cameraManager.cameraIdList.firstOrNull { id ->
            val facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            facing == CameraCharacteristics.LENS_FACING_BACK
        } ?: cameraManager.cameraIdList.firstOrNull()

    private fun startPreview(device: CameraDevice) {
        val st = surfaceTexture ?: return
        // Must be set before the Surface is made, so the camera output matches the previewSize
        // that the crop math assumes.
        st.setDefaultBufferSize(previewSize.width, previewSize.height)
        val surface = Surface(st).also { previewSurface = it }
        val req = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(surface)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }
        device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                session.setRepeatingRequest(req.build(), null, bgHandler)
            }
            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }, bgHandler)
    }

    /**
     * Closes the session before the device that owns it, then releases the preview surface.
     */
    private fun closeCamera() {
        captureSession?.close(); captureSession = null
        cameraDevice?.close(); cameraDevice = null
        previewSurface?.release(); previewSurface = null
    }

    // --- Transform + FOV --------------------------------------------------------------------

    /**
     * Scale the (portrait-oriented) preview so it covers the view, cropping the overflow. The
     * buffer's width and height are swapped for portrait, then scaled so the slack dimension
     * overflows equally.
     */
    private fun applyTransform(viewW: Int, viewH: Int) {
        if (viewW == 0 || viewH == 0) return
        // With a 1920x1080 preview, the portrait buffer is 1080x1920.
        val bufW = previewSize.height.toFloat() // portrait width
        val bufH = previewSize.width.toFloat()  // portrait height
        // Cover scale: the larger ratio makes both sides reach the view. For a 1080x2400 view,
        // max(1.0, 1.25) = 1.25, giving 1350x2400.
        val scale = max(viewW / bufW, viewH / bufH)
        val m = Matrix()
        // TextureView already stretches the buffer to the view, so the factors are relative to the
        // view: 1350/1080 = 1.25 and 1.0. Pivoting at the centre splits the overflow equally.
        m.setScale(bufW * scale / viewW, bufH * scale / viewH, viewW / 2f, viewH / 2f)
        setTransform(m)
        computeVisibleFov(viewW, viewH)
    }

    /**
     * The FOV of just the visible region. With cover-scaling, only a central fraction of the lens
     * FOV is on screen along each axis, so that's what the projection should match:
     *   used fraction = viewport_along / (portrait_along * scale).
     */
    private fun computeVisibleFov(viewW: Int, viewH: Int) {
        if (viewW == 0 || viewH == 0) return
        val bufW = previewSize.height.toFloat()
        val bufH = previewSize.width.toFloat()
        val scale = max(viewW / bufW, viewH / bufH)
        // Same example: 1080/1350 = 0.8 of the width shows, and all of the height. The cap keeps
        // rounding from exceeding 1.
        val usedAcross = (viewW / (bufW * scale)).coerceAtMost(1f)
        val usedAlong = (viewH / (bufH * scale)).coerceAtMost(1f)
        horizontalFovDeg = cropFovDegrees(fullFovAcrossDeg, usedAcross)
        verticalFovDeg = cropFovDegrees(fullFovAlongDeg, usedAlong)
        onFovResolved?.invoke()
    }

    private fun pickPreviewSize(chars: CameraCharacteristics): Size {
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return Size(1920, 1080)
        val sizes = map.getOutputSizes(SurfaceTexture::class.java) ?: return Size(1920, 1080)
        // Largest ~16:9 landscape size, capped at 1920 wide; else the largest size overall.
        return sizes
            .filter { it.width <= 1920 && abs(it.width.toFloat() / it.height - 16f / 9f) < 0.05f }
            .maxByOrNull { it.width.toLong() * it.height }
            ?: sizes.maxByOrNull { it.width.toLong() * it.height }
            ?: Size(1920, 1080)
    }
}

// --- Geometry helpers ---------------------------------------------------------------------

/** Full pinhole FOV (degrees) for a lens of `focal` mm across a physical extent of `extent` mm. */
private fun lensFovDegrees(focal: Float, extent: Float): Float =
    Math.toDegrees(atan((extent / (focal * 2f)).toDouble()) * 2.0).toFloat()

/** Effective FOV (deg) of a central crop that uses `fraction` of a full FOV's angular span. */
private fun cropFovDegrees(fullFovDeg: Float, fraction: Float): Float {
    val halfFullRad = Math.toRadians(fullFovDeg / 2.0)
    // Scales the tangent of the half-angle, not the angle itself, because a pinhole image is
    // linear in tan. A full 70° at fraction 0.8: tan 35° = 0.700, × 0.8 = 0.560, atan gives
    // 29.25°, so the visible FOV is 58.5°.
    return Math.toDegrees(atan(tan(halfFullRad) * fraction) * 2.0).toFloat()
}
