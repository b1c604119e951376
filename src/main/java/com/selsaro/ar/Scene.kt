package com.selsaro.ar

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading an editor scene file into a renderable hunt.
 */
object Scene {
    const val FORMAT = "ea.ar.scene"

    /** Thrown when the file can't be used as a scene at all. */
    class BadScene(message: String) : Exception(message)

    class Loaded(val name: String, val objects: List<ArObject>)

    /**
     * Parse a scene file. Strict about the envelope, lenient about the contents: a single object
     * with a nonsense coordinate is skipped rather than failing the whole file. If NOTHING
     * survives, we say so plainly.
     */
    fun parse(json: String): Loaded {
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw BadScene("that file isn't valid JSON")
        }

        if (root.optString("format") != FORMAT) {
            throw BadScene("not an ea.ar.scene file")
        }

        val items = root.optJSONArray("objects")
            ?: throw BadScene("no \"objects\" list in that file")

        val objects = mutableListOf<ArObject>()
        var skipped = 0

        for (i in 0 until items.length()) {
            // Entries that aren't objects are dropped without counting as skipped, so a file of
            // only those reports "no objects".
            val it = items.optJSONObject(i) ?: continue
            val kind = try {
                // A missing or unrecognised kind becomes GHOST rather than skipping the object.
                // Locale.ROOT keeps the uppercasing independent of the device language.
                Kind.valueOf(it.optString("kind", "GHOST").uppercase(Locale.ROOT))
            } catch (e: IllegalArgumentException) {
                Kind.GHOST
            }

            val lat = it.optDouble("lat", Double.NaN)
            val lon = it.optDouble("lon", Double.NaN)
            // Missing coordinates read as NaN; skip those and any that are out of range.
            if (lat.isNaN() || lon.isNaN() || lat < -90 || lat > 90 || lon < -180 || lon > 180) {
                skipped++
                continue
            }

            // Label when none is given, e.g. JACK_O_LANTERN becomes "Jack_o_lantern".
            val fallback = kind.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }
            val obj = ArObject(
                x = 0f, y = 0f, z = 10f,   // placeholder; lat/lon are set below
                kind = kind,
                label = it.optString("label", fallback),
                sizeM = it.optDouble("sizeM", defaultSize(kind).toDouble()).toFloat(),
            )
            obj.lat = lat
            obj.lon = lon
            obj.heightM = it.optDouble("heightM", 1.6).toFloat()
            objects.add(obj)
        }

        if (objects.isEmpty()) {
            // Only bad coordinates raise `skipped`, so this message means every real object was
            // rejected on lat/lon.
            val why = if (skipped > 0) "every object in that file had a bad lat/lon"
                      else "that scene has no objects in it"
            throw BadScene(why)
        }

        return Loaded(
            name = root.optString("name", "Untitled Hunt"),
            objects = objects,
        )
    }

    /**
     * This `when` must list every Kind, so a new Kind needs a size here to compile.
     */
    private fun defaultSize(kind: Kind): Float = when (kind) {
        Kind.GHOST -> 2f;       Kind.PUMPKIN -> 1.2f;   Kind.PORTAL -> 2.4f
        Kind.ORB -> 0.8f;       Kind.CUBE -> 1.4f;      Kind.SIGN -> 6f
        Kind.WALL -> 3f;        Kind.DOOR -> 2.5f;      Kind.WINDOW_WALL -> 3f
        Kind.CEILING -> 4f;     Kind.BLOCK -> 2f;       Kind.SPINNING_CUBE -> 1.6f
        Kind.PULSE_ORB -> 1f;   Kind.BRICK -> 1.8f;     Kind.TREE -> 2.5f
        Kind.JACK_O_LANTERN -> 1.5f; Kind.TOMBSTONE -> 2.2f; Kind.ROOM -> 5f
    }
}
