/*
 * Drives CraftActivity through its on-screen buttons, matched by their text. One part covers walk
 * mode, where each prop trigger reacts to taps and to the camera coming close. The rest covers the
 * plan/AR toggle and sky cycling, and the Load, Save and Feedback file buttons. The stampAndWalk
 * helper relies on undo to leave exactly one prop in the world, so each stamped prop stands alone
 * at the aimed cell. The camera is moved with frameAt(), and idle() lets posted work such as
 * toasts run before the asserts.
 */
package com.selsaro.ar

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Walk mode, plan view and skies, and the file chips. */
@RunWith(RobolectricTestRunner::class)
class WalkAndFilesTest {

    /** In Prop mode, stamps Prefabs.ALL[index] at the aimed cell (2.8 m ahead) and walks. */
    private fun CraftActivity.stampAndWalk(index: Int): PlacedProp {
        // Leaves walk mode first when the Walk button isn't showing.
        if (shown("Walk").isEmpty()) click("Admin")
        // Undoes every placed prop so the new one is the only prop at the aimed cell.
        while (world.props.isNotEmpty()) click("↶", last = true)
        // Steps the last ▶ button through the prefabs until the wanted name is showing.
        while (shown(Prefabs.ALL[index].name).isEmpty()) click("▶", last = true)
        // A frame is needed before PLACE so the aimed cell is known.
        frameAt()
        click("PLACE")
        click("Walk")
        frameAt()
        return world.props.last()
    }

    @Test
    fun walkTapsTakeOpenVanishScareAndTrap() {
        val activity = launchCraft()
        activity.click("Area →"); activity.click("Props →")
        val door = activity.stampAndWalk(Prefabs.ALL.indexOfFirst { it.trigger == Trigger.OPEN })
        // A door without a key in the bag stays locked.
        activity.tap()
        assertEquals("locked - find a key", lastToast())
        // A tap near the screen's corner misses the prop.
        activity.tap(5f, 5f)
        assertEquals("nothing there", lastToast())

        // Stamping the key undoes the door, so the door has to be stamped again below after the
        // key is taken.
        val key = activity.stampAndWalk(Prefabs.ALL.indexOfFirst { it.trigger == Trigger.TAKE })
        activity.tap()
        assertTrue(key.gone)
        assertEquals("${key.label} taken", lastToast())
        activity.click("🎒 1")
        assertEquals(key.label, lastToast())

        activity.stampAndWalk(Prefabs.ALL.indexOf(Prefabs.ALL.first { it.name == door.name }))
        activity.tap()
        assertEquals("unlocked", lastToast())
        // A second tap on an opened door only reports its state.
        activity.tap()
        assertEquals("already open", lastToast())
        assertTrue(activity.shown("🎒").isNotEmpty())

        val chest = activity.stampAndWalk(Prefabs.ALL.indexOfFirst { it.trigger == Trigger.VANISH })
        activity.tap()
        assertTrue(chest.gone)

        // The first tap fires the scare. Later taps only show its label.
        val lurker = activity.stampAndWalk(Prefabs.ALL.indexOfFirst { it.trigger == Trigger.SCARE })
        activity.tap()
        assertEquals("${lurker.label} fired", lastToast())
        activity.tap()
        assertEquals(lurker.label, lastToast())

        val spikes = activity.stampAndWalk(Prefabs.ALL.indexOfFirst { it.trigger == Trigger.TRAP })
        activity.tap()
        assertEquals("${spikes.label} - sprung!", lastToast())
        // The trap costs one heart, 3 to 2, and a second tap costs nothing more.
        assertEquals(2, activity.overlay.heartsLeft)
        activity.tap()
        assertEquals(2, activity.overlay.heartsLeft)
    }

    @Test
    fun walkingNearFiresScareAndTrapOnceThenResetHeals() {
        val activity = launchCraft()
        activity.click("Area →"); activity.click("Props →")
        // The props stand 2.8 m ahead: a scare reaches 2.5 m, a trap 0.6 m.
        val lurker = activity.stampAndWalk(Prefabs.ALL.indexOfFirst { it.trigger == Trigger.SCARE })
        // The prop is at 2.8 m, so at z -0.2 the camera is 2.6 m away, outside the scare's 2.5 m
        // reach. At -0.4 it is 2.4 m away, inside it.
        activity.frameAt(z = -0.2f)
        assertEquals(0L, lurker.firedAtMs)
        activity.frameAt(z = -0.4f)
        idle()
        assertEquals(lurker.label, lastToast())
        assertTrue(lurker.firedAtMs != 0L)

        activity.click("Admin")
        activity.frameAt()
        activity.click("▶", last = true)
        while (activity.shown("Spikes").isEmpty()) activity.click("▶", last = true)
        activity.click("PLACE")
        val spikes = activity.world.props.last()
        activity.click("Walk")
        // The spikes are 0.7 m away at z -2.1 and 0.5 m away at -2.3, so the trap fires only at
        // the second frame. The frame at -2.4 shows that it fires once.
        activity.frameAt(z = -2.1f)
        assertEquals(0L, spikes.firedAtMs)
        activity.frameAt(z = -2.3f)
        activity.frameAt(z = -2.4f)
        idle()
        assertEquals(2, activity.overlay.heartsLeft)

        // Reset reports the two props, restores the three hearts and clears firedAtMs, so the
        // lurker can fire again.
        activity.click("↺")
        assertEquals("reset 2", lastToast())
        assertEquals(3, activity.overlay.heartsLeft)
        assertEquals(0L, lurker.firedAtMs)

        // The vehicle HUD replaces the bag button, and 🚗 switches back.
        activity.click("🧑")
        assertTrue(activity.overlay.vehicleHud)
        assertTrue(activity.shown("🎒").isEmpty())
        activity.click("🚗")
        assertFalse(activity.overlay.vehicleHud)
    }

    @Test
    fun planViewHidesTheRowsAndSkiesCycle() {
        val activity = launchCraft()
        // Plan view hides the SET button and the material row, and AR view brings them back.
        activity.click("\u2b12 Plan")
        assertTrue(activity.overlay.planView)
        assertTrue(activity.shown("SET").isEmpty())
        assertTrue(activity.shown("Stone").isEmpty())
        activity.click("\u2b14 AR")
        assertFalse(activity.overlay.planView)
        assertTrue(activity.shown("SET").isNotEmpty())

        val seen = mutableListOf<Sky>()
        // Clicking the current sky's label moves on to the next sky.
        repeat(5) {
            activity.click(activity.overlay.sky.label)
            seen += activity.overlay.sky
        }
        assertEquals(listOf(Sky.DAY, Sky.DUSK, Sky.NIGHT, Sky.SPOOKY, Sky.OFF), seen)
    }

    @Test
    fun loadReadsTheNewestSceneSaveStaysInTheFullVersion() {
        val activity = launchCraft()
        // The folder is still empty, so Load has nothing to read.
        activity.click("Load")
        assertEquals("no saved scenes", lastToast())
        activity.click("Save")
        assertEquals("saving is in the full version - this test is try-only", lastToast())
        activity.click("Feedback")
        val info = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, info.action)
        assertEquals(TestBuild.INFO_URL, info.dataString)

        activity.frameAt()
        // SET puts a block into the world first, so the later count shows that load replaced it.
        activity.click("SET")
        val saved = BlockWorld()
        saved.place(Cell(1, 2, 3), Block(Material.GLOW, Shape.POST))
        saved.roomHeight = 9
        // The file is saved directly, behind the app's back, and dated 1000 so any later file
        // counts as newer.
        val file = SceneIO.save(activity, saved, "Crypt", "s1")
        file.setLastModified(1_000)
        activity.click("Area →"); activity.click("Props →")
        activity.stampAndWalk(Prefabs.ALL.indexOfFirst { it.trigger == Trigger.TAKE })
        activity.tap()
        assertTrue(activity.shown("🎒 1").isNotEmpty())
        activity.click("Load")
        // The world's contents, and even the bag, are replaced by the loaded scene.
        assertEquals("Crypt - 1 blocks, 0 props", lastToast())
        assertEquals(setOf(Cell(1, 2, 3)), activity.world.blocks.keys)
        activity.click("🎒")
        assertEquals("bag is empty", lastToast())
        activity.click("Admin"); activity.click("Room →"); activity.click("Build →")
        // Undo after the load can't bring anything back, so the count stays at the loaded 1.
        activity.click("Undo")
        assertEquals(1, activity.world.count)

        // s2 keeps the current time as its modification time, which is after 1000, so Load picks
        // it as the newest and reports the version error.
        File(SceneIO.folder(activity), "s2.eascene.json").writeText("{\"format\": \"ea.ar.scene\", \"version\": 3}")
        activity.click("Load")
        assertEquals("could not load: saved by a newer version of the tool", lastToast())
    }
}
