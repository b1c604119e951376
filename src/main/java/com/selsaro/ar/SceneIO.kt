package com.selsaro.ar

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading and writing editable block scenes on the device.
 *
 * Everything below lives in app-specific external storage (or internal storage when that is
 * missing). Plain JSON, one file per creation, newest first.
 */
object SceneIO {
    private const val EXT = ".eascene.json"
    const val FORMAT = "ea.ar.scene"
    const val VERSION = 2

    class BadScene(message: String) : Exception(message)

    /** Where scenes go. Always returns something usable; it creates the folder. */
    fun folder(context: Context): File {
        /**
         * getExternalFilesDir returns null when external storage isn't available. The result of
         * mkdirs is not checked.
         */
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        base.mkdirs()
        return base
    }

    private fun File.isSceneFile() = name.endsWith(EXT)

    /** Scene files, newest first. */
    fun sceneFiles(context: Context): List<File> =
        folder(context).listFiles { f -> f.isSceneFile() }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

    // --- save --------------------------------------------------------------

    /**
     * @param lat where the level sits in the world; with [lon] it is saved as the origin,
     *   and left out when either is NaN.
     * @param headingDeg saved with the origin unless NaN.
     */
    fun save(
        context: Context,
        world: BlockWorld,
        name: String,
        stamp: String,
        lat: Double = Double.NaN,
        lon: Double = Double.NaN,
        headingDeg: Float = Float.NaN,
    ): File {
        val root = JSONObject()
        root.put("format", FORMAT)
        root.put("version", VERSION)
        root.put("name", name)
        root.put("savedAt", stamp)

        // The origin is written only when both coordinates are present. The heading is never saved
        // without them.
        if (!lat.isNaN() && !lon.isNaN()) {
            root.put("origin", JSONObject().apply {
                put("lat", lat)
                put("lon", lon)
                if (!headingDeg.isNaN()) put("headingDeg", headingDeg)
            })
        }

        root.put("grid", JSONObject().apply {
            // load never reads "grid"; it only describes the units for other readers.
            put("cellM", BlockWorld.CELL_M.toDouble())
            put("propDiv", 3)
        })

        // Compact arrays: x, y, z, material, shape, rotation, scale, motion.
        root.put("blocks", JSONArray().apply {
            for ((cell, b) in world.blocks) {
                put(JSONArray().apply {
                    put(cell.x); put(cell.y); put(cell.z)
                    put(b.material.name)
                    put(b.shape.name)
                    put(b.rotation)
                    // Scale keeps three decimals, e.g. 1.23456 is stored as 1.235.
                    put(Math.round(b.scale * 1000f) / 1000.0)
                    put(b.motion.name)
                })
            }
        })

        root.put("props", JSONArray().apply {
            for (p in world.props) put(JSONObject().apply {
                put("prefab", p.name)
                put("label", p.label)
                put("x", p.origin.x); put("y", p.origin.y); put("z", p.origin.z)
                put("turns", p.turns)
                put("trigger", p.trigger.name)
            })
        })

        // With no corners "room" is left out. Loading then clears the corners and keeps the
        // current roomHeight.
        if (world.roomCorners.isNotEmpty()) {
            root.put("room", JSONObject().apply {
                put("heightBlocks", world.roomHeight)
                put("corners", JSONArray().apply {
                    for (c in world.roomCorners) put(JSONArray().apply {
                        put(c.x); put(c.y); put(c.z)
                    })
                })
            })
        }

        // The name comes only from `stamp`, so saving twice with the same stamp overwrites the
        // first file.
        val file = File(folder(context), "$stamp$EXT")
        file.writeText(root.toString(2))
        return file
    }

    // --- load --------------------------------------------------------------

    /**
     * Replace the world with the contents of [file]. Returns the scene's name.
     *
     * Strict about the envelope, forgiving about individual pieces: a block with an unknown
     * material is skipped, and an unknown shape or motion falls back rather than failing the
     * whole scene.
     */
    fun load(file: File, world: BlockWorld): String {
        // Non-JSON throws JSONException, not BadScene, so callers must catch both.
        val root = JSONObject(file.readText())  // throws on non-JSON

        if (root.optString("format") != FORMAT) {
            throw BadScene("not an Epic Adventures scene")
        }
        // A missing version reads as 0 and is accepted.
        if (root.optInt("version") > VERSION) {
            throw BadScene("saved by a newer version of the tool")
        }

        // The world is emptied before any piece is read. A block or corner with a missing
        // coordinate makes getInt throw, leaving it partly loaded.
        world.clear()
        world.roomCorners.clear()

        val blocks = root.optJSONArray("blocks") ?: JSONArray()
        for (i in 0 until blocks.length()) {
            val a = blocks.optJSONArray(i) ?: continue
            // getString throws if there is no material, and runCatching turns that into a skip.
            val material = runCatching { Material.valueOf(a.getString(3)) }.getOrNull() ?: continue
            val shape = runCatching { Shape.valueOf(a.getString(4)) }.getOrNull() ?: Shape.CUBE
            val motion = runCatching { Motion.valueOf(a.optString(7, "NONE")) }.getOrNull() ?: Motion.NONE
            world.place(
                Cell(a.getInt(0), a.getInt(1), a.getInt(2)),
                Block(
                    material = material,
                    shape = shape,
                    rotation = a.optInt(5, 0),
                    scale = a.optDouble(6, 1.0).toFloat(),
                    motion = motion,
                ),
            )
        }

        val props = root.optJSONArray("props") ?: JSONArray()
        for (i in 0 until props.length()) {
            val p = props.optJSONObject(i) ?: continue
            val prefabName = p.optString("prefab")
            val prefab = Prefabs.ALL.find { it.name == prefabName } ?: continue
            // The voxels are rebuilt from the prefab; only the turning is stored.
            val turns = p.optInt("turns", 0)
            // The trigger comes from the prefab, so the saved "trigger" field is not read back.
            world.props += PlacedProp(
                name = prefab.name,
                origin = Cell(p.optInt("x"), p.optInt("y"), p.optInt("z")),
                voxels = rebuild(prefab, turns),
                trigger = prefab.trigger,
                label = p.optString("label", prefab.name),
                turns = turns,
            )
        }

        root.optJSONObject("room")?.let { room ->
            world.roomHeight = room.optInt("heightBlocks", world.roomHeight)
            val corners = room.optJSONArray("corners") ?: JSONArray()
            for (i in 0 until corners.length()) {
                val c = corners.optJSONArray(i) ?: continue
                world.roomCorners += Cell(c.getInt(0), c.getInt(1), c.getInt(2))
            }
        }

        return root.optString("name", file.nameWithoutExtension)
    }

    /**
     * Re-derive a prop's voxels: turn the prefab, then centre it on x/z and rest its lowest
     * voxel on y = 0.
     */
    private fun rebuild(prefab: Prefab, turns: Int): List<Pair<Cell, Block>> {
        val placed = mutableListOf<Pair<Cell, Block>>()
        for ((raw, b) in prefab.voxels) {
            // Rotate 90deg about Y, `turns` times: (x,z) -> (-z, x).
            val c = when (turns and 3) {
                1 -> Cell(-raw.z, raw.y, raw.x)
                2 -> Cell(-raw.x, raw.y, -raw.z)
                3 -> Cell(raw.z, raw.y, -raw.x)
                else -> raw
            }
            // For example, rotation 270 turned once gives 0.
            placed.add(c to b.copy(rotation = (b.rotation + turns * 90) % 360))
        }
        // The prefab must have at least one voxel, or minOf throws. Integer division truncates: x
        // spanning -1..2 gives cx 0.
        val cx = (placed.minOf { it.first.x } + placed.maxOf { it.first.x }) / 2
        val cz = (placed.minOf { it.first.z } + placed.maxOf { it.first.z }) / 2
        val floor = placed.minOf { it.first.y }
        return placed.map { (c, b) -> Cell(c.x - cx, c.y - floor, c.z - cz) to b }
    }
}
