/*
 * Gates a time-limited test build of the app with two clocks: a fixed hard-expiry instant, and a
 * rolling two-hour window whose start time is kept in private shared preferences. Starting a new
 * window, and the first hard expiry, both delete the files in the scene folder and the temp save,
 * so nothing carries over. An activity can call handleExpiry to swap in the expired screen, and
 * watchSession to poll the window every 30 seconds and show the session-end screen when it runs
 * out. That screen's keep-going button starts a new window and recreates the activity.
 */
package com.selsaro.ar

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.Calendar

object TestBuild {

    const val ENABLED = true
    const val INFO_URL = "https://studio.example/halloween/"
    const val PHONE_TEL = "+15550100199"
    const val PHONE_DISPLAY = "555-010-0199"

    // Test hard-expires after this date.
    private val EXPIRES_MS: Long = Calendar.getInstance().apply {
        set(2026, Calendar.DECEMBER, 1, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // Two-hour rolling window. Rolling it wipes the test scenes and the
    // temp save, so work does not accumulate.
    const val SESSION_MS = 2L * 60 * 60 * 1000
    /**
     * Preference file for the window start, stored as epoch milliseconds; 0 is read as "no window
     * yet".
     */
    private const val PREF = "test_clock"
    private const val KEY_WINDOW_START = "window_start"

    fun expired(): Boolean = System.currentTimeMillis() >= EXPIRES_MS

    private fun prefs(a: Activity) =
        a.getSharedPreferences(PREF, Activity.MODE_PRIVATE)

    private fun ensureWindow(a: Activity) {
        val p = prefs(a)
        // A missing key reads as 0, so the first check after install starts a window, and that
        // clears the scene folder as well.
        if (p.getLong(KEY_WINDOW_START, 0L) == 0L) rollWindow(a)
    }

    // Milliseconds left in the current two-hour window (can go negative).
    fun sessionLeftMs(a: Activity): Long {
        ensureWindow(a)
        val start = prefs(a).getLong(KEY_WINDOW_START, 0L)
        // Example: a window started 30 minutes ago gives 7,200,000 - 1,800,000 = 5,400,000 ms
        // left; once past two hours the result is negative.
        return SESSION_MS - (System.currentTimeMillis() - start)
    }

    private fun rollWindow(a: Activity) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // sessionLeftMs call right after this already sees the new start.
        prefs(a).edit().putLong(KEY_WINDOW_START, System.currentTimeMillis()).apply()
        // Wipe the saved scenes and the temp save.
        SceneIO.folder(a).listFiles()?.forEach { it.delete() }
        a.deleteFile("current.eascene.json")
    }

    // Hard expiry wipes test scenes once and shows the expired screen.
    fun handleExpiry(a: Activity): Boolean {
        if (!expired()) return false
        // The wipe runs before the screen is replaced, so the scenes are already gone when the
        // expired message says so.
        wipeOnce(a)
        a.setContentView(expiredScreen(a))
        return true
    }

    private fun wipeOnce(a: Activity) {
        // This marker file limits the wipe to a single run. Later launches after expiry only show
        // the screen again.
        val marker = File(a.filesDir, ".test_wiped")
        if (marker.exists()) return
        SceneIO.folder(a).listFiles()?.forEach { it.delete() }
        a.deleteFile("current.eascene.json")
        marker.createNewFile()
    }

    // Soft two-hour wall. Checks every 30 seconds; on expiry swaps in the
    // session-end screen instead of killing the session.
    fun watchSession(a: Activity) {
        ensureWindow(a)
        val root = a.window.decorView
        // The runnable re-posts itself with `this`, giving a 30-second poll whose first check
        // comes 30 seconds after the call.
        root.postDelayed(object : Runnable {
            override fun run() {
                // Stops the loop once the activity is closing, so no view is set on a dead
                // activity.
                if (a.isFinishing || a.isDestroyed) return
                if (sessionLeftMs(a) <= 0L) {
                    // There is no re-post on this branch, so polling ends once the session-end
                    // screen is shown.
                    a.setContentView(sessionEndScreen(a))
                } else {
                    root.postDelayed(this, 30_000L)
                }
            }
        }, 30_000L)
    }

    // Shown when the two-hour window ends. Invites the full version and lets
    // people keep going by rolling a new window (which wipes the scenes).
    private fun sessionEndScreen(a: Activity): View {
        // Converts dp to pixels and truncates. Example: 20 dp at density 2.75 gives 55 px.
        fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()
        val title = TextView(a).apply {
            text = "Two hours are up."
            textSize = 26f
            setTextColor(Color.rgb(0xFF, 0x7A, 0x3D))
            gravity = Gravity.CENTER
        }
        val body = TextView(a).apply {
            text = "The free test resets your build when the clock runs out." +
                " The full version never resets, never expires, and saves your work.\n\nWant it? Call us."
            textSize = 16f
            setTextColor(Color.rgb(0xDC, 0xD6, 0xCD))
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(4), dp(8), dp(12))
        }
        fun bigButton(label: String, color: Int, onTap: () -> Unit) =
            Button(a).apply {
                text = label
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setColor(color)
                    cornerRadius = dp(20).toFloat()
                }
                setOnClickListener { onTap() }
            }
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(0x12, 0x10, 0x14))
            setPadding(dp(32), dp(32), dp(32), dp(32))
            addView(title)
            addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) })
            addView(bigButton("Call Studio - $PHONE_DISPLAY", Color.rgb(0xD4, 0x3D, 0x2A)) {
                // ACTION_DIAL only opens the dialer with the number filled in. If no app can
                // handle it, the exception is swallowed and the tap does nothing.
                try { a.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$PHONE_TEL"))) } catch (_: Exception) {}
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })
            addView(bigButton("studio.example/halloween", Color.rgb(0x5A, 0x3C, 0x8C)) { openInfo(a) },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
            addView(bigButton("Keep building (free test)", Color.rgb(0x32, 0x30, 0x37)) {
                // The window has to be rolled before recreate(), so the new activity reads a fresh
                // start and gets the full SESSION_MS again. This also wipes the scenes.
                rollWindow(a)
                a.recreate()
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }
        return col
    }

    private fun expiredScreen(a: Activity): View {
        fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()
        val title = TextView(a).apply {
            text = "The Halloween test has ended."
            textSize = 24f
            setTextColor(Color.rgb(0xFF, 0x7A, 0x3D))
            gravity = Gravity.CENTER
        }
        val body = TextView(a).apply {
            text = "This free test build stopped working on November 30, 2026, and its test scenes have been cleared.\n\nThe full version carries on from here."
            textSize = 16f
            setTextColor(Color.rgb(0xDC, 0xD6, 0xCD))
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(4), dp(8), dp(12))
        }
        val link = Button(a).apply {
            text = "studio.example/halloween"
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(Color.rgb(0xD4, 0x3D, 0x2A))
                cornerRadius = dp(20).toFloat()
            }
            setOnClickListener { openInfo(a) }
        }
        val close = Button(a).apply {
            text = "Close"
            isAllCaps = false
            setTextColor(Color.rgb(0xC8, 0xC3, 0xB9))
            background = GradientDrawable().apply {
                setColor(Color.rgb(0x32, 0x30, 0x37))
                cornerRadius = dp(20).toFloat()
            }
            // finish() closes only this activity. The expiry check runs again wherever
            // handleExpiry is called next.
            setOnClickListener { a.finish() }
        }
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(0x12, 0x10, 0x14))
            setPadding(dp(32), dp(32), dp(32), dp(32))
            addView(title)
            addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) })
            addView(link, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) })
            addView(close, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }
        return col
    }

    /**
     * Opens INFO_URL in whatever app handles web links. Any failure, such as having no browser, is
     * ignored.
     */
    fun openInfo(a: Activity) {
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(INFO_URL)))
        } catch (_: Exception) {}
    }
}
