/*
 * Tests CameraView under Robolectric's shadow camera service, which is given a front and a back
 * camera sharing one 5.6 x 4.2 mm sensor size. After layout, start() and the surface-available
 * callback, the view must have opened the back camera, reported fields of view cropped to a 1080 x
 * 2400 view, fired onFovResolved twice and set a centring transform. A second view checks that
 * stop() still closes a device whose opened callback arrives after it.
 */
package com.selsaro.ar

import android.Manifest
import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.SizeF
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraViewTest {

    @Test
    fun opensTheBackCameraAndCoverCropsItsFieldOfView() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        fun camera(facing: Int, focal: Float) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(it).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
            shadowOf(it).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        }
        shadowOf(cameras).addCamera("front", camera(CameraCharacteristics.LENS_FACING_FRONT, 2f))
        shadowOf(cameras).addCamera("back", camera(CameraCharacteristics.LENS_FACING_BACK, 4f))

        val view = CameraView(app)
        var resolved = 0
        view.onFovResolved = { resolved++ }
        view.layout(0, 0, 1080, 2400)
        view.start()
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1080, 2400)

        // A 1920x1080 preview in portrait is 1080x1920; covering 1080x2400 scales it 1.25x,
        // so 0.8 of its width shows and all of its height.
        val across = Math.toDegrees(2 * Math.atan(4.2 / 8))
        // The back camera's 4 mm lens gives 2·atan(2.1/4) ≈ 55.4° across the portrait width and
        // 2·atan(2.8/4) ≈ 70.0° along its height.
        val along = Math.toDegrees(2 * Math.atan(5.6 / 8))
        // Cropping to 0.8 scales the tangent of the half-angle: 0.525 × 0.8 = 0.42, about 45.6° in
        // all.
        val visibleAcross = Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(across / 2)) * 0.8))
        assertEquals(visibleAcross, view.horizontalFovDeg.toDouble(), 0.01)
        assertEquals(along, view.verticalFovDeg.toDouble(), 0.01)
        assertEquals(2, resolved)
        val m = FloatArray(9).also { view.getTransform(Matrix()).getValues(it) }
        // TextureView first stretches the frame over the whole view, so only x needs the 1.25 that
        // restores its shape.
        assertEquals(1.25f, m[Matrix.MSCALE_X], 1e-4f)
        assertEquals(1f, m[Matrix.MSCALE_Y], 1e-4f)
        // 1080 × 1.25 = 1350 px; moving left by half of the 270 px excess centres it.
        assertEquals(-135f, m[Matrix.MTRANS_X], 1e-3f)

        view.stop()

        // stop() before the opened callback runs: the device that opens then is closed, not kept.
        val late = CameraView(app)
        late.start()
        val handler = late.privateField("bgHandler") as Handler
        val gate = CountDownLatch(1)
        // The latch blocks the background handler, so the camera's opened callback cannot run
        // until stop() has returned.
        handler.post { gate.await() }
        late.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1080, 2400)
        late.stop()
        gate.countDown()
        // Gives the background thread up to 5 s to run the delayed callback before the check.
        handler.looper.thread.join(5000)
        val device = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        // A closed CameraDevice throws IllegalStateException here, so this shows that the late
        // device was closed.
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
    }
}
