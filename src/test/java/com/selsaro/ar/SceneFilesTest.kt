/*
 * Checks the two scene formats against real JSON files in the app's scene folder, run under
 * Robolectric. One format is SceneIO's block scenes, written with save() and read back into a
 * BlockWorld with load(). The other is Scene's hunt files, which Scene.parse() turns into a named
 * list of objects. The tests cover a full round trip, how each format rejects a bad file or skips
 * and defaults a bad entry, and how sceneFiles() orders the folder.
 */
package com.selsaro.ar

import java.io.File
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SceneIO's block scenes and Scene's hunt files. */
@RunWith(RobolectricTestRunner::class)
class SceneFilesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Wraps the body in a format-and-version-2 envelope. The file name is fixed, so each call
     * overwrites the previous test scene.
     */
    private fun scene(body: String) = File(SceneIO.folder(context), "t.eascene.json").apply {
        writeText("{\"format\": \"ea.ar.scene\", \"version\": 2, $body}")
    }

    @Test
    fun saveAndLoadKeepBlocksPropsAndTheRoom() {
        val world = BlockWorld()
        world.place(Cell(1, -2, 3), Block(Material.FLESH, Shape.SLAB, 270, 1.23456f, Motion.FLAME))
        val key = Prefabs.ALL.first { it.trigger == Trigger.TAKE }
        world.props += PlacedProp(key.name, Cell(3, 0, -21), key.voxels, Trigger.NONE, "Key 7", 1)
        world.roomCorners += listOf(Cell(0, 0, 0), Cell(4, 0, 0), Cell(4, 0, 4))
        world.roomHeight = 12
        // Passing lat, lon and heading here makes the file carry an origin object.
        val file = SceneIO.save(context, world, "Lab", "stamp", 51.5, -0.1, 90f)
        val json = JSONObject(file.readText())
        assertEquals(90.0, json.getJSONObject("origin").getDouble("headingDeg"), 0.0)
        // With lon alone and no lat, save writes no origin object at all.
        assertFalse(JSONObject(SceneIO.save(context, world, "Lab", "plain", lon = 3.0).readText()).has("origin"))

        // The target world already holds a block and a corner, so the asserts below show that load
        // replaces the world's contents rather than merging into them.
        val loaded = BlockWorld()
        loaded.place(Cell(9, 9, 9), Block(Material.DARK, Shape.CUBE))
        loaded.roomCorners += Cell(7, 7, 7)
        // load returns the scene's name.
        assertEquals("Lab", SceneIO.load(file, loaded))
        // The saved 1.23456f comes back as 1.235f, so the value is kept to three decimals.
        assertEquals(mapOf(Cell(1, -2, 3) to Block(Material.FLESH, Shape.SLAB, 270, 1.235f, Motion.FLAME)), loaded.blocks)
        val prop = loaded.props.single()
        // The custom label survives the round trip, while the name comes from the prefab.
        assertEquals(listOf("Key 7", "Key"), listOf(prop.label, prop.name))
        assertEquals(Cell(3, 0, -21), prop.origin)
        // Rebuilt from the prefab, turned once and centred; the trigger is the prefab's.
        assertEquals(Trigger.TAKE, prop.trigger)
        // After one quarter turn, every voxel has rotation 90.
        assertEquals(key.voxels.map { 90 }, prop.voxels.map { it.second.rotation })
        // A quarter turn swaps the axes, so the prefab's depth along z becomes the loaded prop's
        // width along x.
        assertEquals(key.voxels.maxOf { it.first.z } - key.voxels.minOf { it.first.z },
            prop.voxels.maxOf { it.first.x } - prop.voxels.minOf { it.first.x })
        // The lowest voxel sits at y 0.
        assertEquals(0, prop.voxels.minOf { it.first.y })
        assertEquals(world.roomCorners, loaded.roomCorners)
        assertEquals(12, loaded.roomHeight)
    }

    @Test
    fun loadRefusesBadEnvelopesAndSkipsOrDefaultsBadPieces() {
        val world = BlockWorld()
        // Version 3 is newer than this reader, and load refuses it with this exact message, which
        // the activity later shows in a toast.
        val newer = File(SceneIO.folder(context), "n.eascene.json").apply { writeText("{\"format\": \"ea.ar.scene\", \"version\": 3}") }
        assertEquals("saved by a newer version of the tool", assertThrows(SceneIO.BadScene::class.java) { SceneIO.load(newer, world) }.message)
        newer.writeText("{\"format\": \"other\"}")
        assertThrows(SceneIO.BadScene::class.java) { SceneIO.load(newer, world) }
        // Text that isn't JSON at all surfaces as a JSONException, not as a BadScene.
        newer.writeText("not json")
        assertThrows(JSONException::class.java) { SceneIO.load(newer, world) }

        // Preset room values show what a file with no room fields does: the corners are cleared,
        // but the height keeps its old value.
        world.roomHeight = 5
        world.roomCorners += Cell(1, 1, 1)
        val file = scene("""
            "blocks": [[0,0,0,"GOLD","CUBE"], [1,0,0,"WOOD","ROUND",90], [2,0,0,"METAL","POST",0,2.0,"WOBBLE"], "x"],
            "props": [{"prefab": "Nope"}, {"prefab": "Door", "x": 1}]
        """)
        SceneIO.load(file, world)
        // The GOLD entry and the "x" entry are dropped. ROUND becomes CUBE, and the unknown WOBBLE
        // motion leaves the Block's default.
        assertEquals(mapOf(
            Cell(1, 0, 0) to Block(Material.WOOD, Shape.CUBE, 90),
            Cell(2, 0, 0) to Block(Material.METAL, Shape.POST, 0, 2f),
        ), world.blocks)
        // The unknown prefab "Nope" is skipped. Door is kept, and its label falls back to the
        // prefab name.
        assertEquals(listOf("Door"), world.props.map { it.label })
        assertTrue(world.roomCorners.isEmpty())
        assertEquals(5, world.roomHeight)
    }

    @Test
    fun sceneFilesListsOnlyScenesNewestFirst() {
        val folder = SceneIO.folder(context)
        File(folder, "notes.txt").writeText("")
        // Only the modification time orders the list, and notes.txt is left out because it lacks
        // the scene suffix.
        File(folder, "old.eascene.json").apply { writeText("{}"); setLastModified(1_000) }
        File(folder, "new.eascene.json").apply { writeText("{}"); setLastModified(9_000) }
        assertEquals(listOf("new.eascene.json", "old.eascene.json"), SceneIO.sceneFiles(context).map { it.name })
    }

    @Test
    fun parseReadsHuntObjectsAndSkipsBadCoordinates() {
        // The tree with lat 91 is out of range and the other tree has no lon, so both are skipped,
        // as is the bare 7. "comet" reads as Kind.GHOST.
        val hunt = Scene.parse("""{"format": "ea.ar.scene", "objects": [
            {"kind": "jack_o_lantern", "lat": 51.5, "lon": -0.12},
            {"kind": "comet", "lat": 1, "lon": 2, "label": "Boo", "sizeM": 3, "heightM": 2},
            {"kind": "tree", "lat": 91, "lon": 0}, {"kind": "tree", "lat": 1}, 7]}""")
        // With no name in the file, the hunt is called "Untitled Hunt".
        assertEquals("Untitled Hunt", hunt.name)
        val (lantern, ghost) = hunt.objects
        assertEquals(2, hunt.objects.size)
        // The lantern shows the defaults: the label is the kind with its first letter capitalised,
        // the size is 1.5 and the height is 1.6.
        assertEquals(listOf(Kind.JACK_O_LANTERN, "Jack_o_lantern", 1.5f, 1.6f, 51.5, -0.12),
            listOf(lantern.kind, lantern.label, lantern.sizeM, lantern.heightM, lantern.lat, lantern.lon))
        assertEquals(listOf(Kind.GHOST, "Boo", 3f, 2f), listOf(ghost.kind, ghost.label, ghost.sizeM, ghost.heightM))
    }

    @Test
    fun parseRefusesBadEnvelopes() {
        // Returns the message of the BadScene that parse throws for the given text.
        fun why(json: String) = assertThrows(Scene.BadScene::class.java) { Scene.parse(json) }.message
        // Unlike SceneIO.load, parse wraps broken JSON in its own BadScene.
        assertEquals("that file isn't valid JSON", why("{"))
        assertEquals("not an ea.ar.scene file", why("""{"format": "x", "objects": []}"""))
        assertEquals("no \"objects\" list in that file", why("""{"format": "ea.ar.scene"}"""))
        // Having entries that are all out of range gives a different message from having no usable
        // entries at all, as the next line shows.
        assertEquals("every object in that file had a bad lat/lon", why("""{"format": "ea.ar.scene", "objects": [{"lat": 99, "lon": 0}]}"""))
        assertEquals("that scene has no objects in it", why("""{"format": "ea.ar.scene", "objects": [1, "a"]}"""))
    }
}
