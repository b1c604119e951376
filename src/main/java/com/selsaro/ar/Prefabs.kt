package com.selsaro.ar

/**
 * The prefab library: creatures, structures and hazards built from stacked
 * layers of small blocks.
 *
 * Building a grid (one list of rows per layer, bottom layer first):
 *   letters -> material (D dark, M metal, S stone, W wood, F flesh, G glow);
 *   digits 1-6 -> FLAT material (SLAB): 1 stone, 2 wood, 3 metal, 4 flesh,
 *   5 glow, 6 dark; lowercase letters -> thin POST; anything else -> gap.
 *
 * Each prefab has one Motion; a non-empty `moving` limits it to the blocks
 * whose grid char is listed there.
 */
object Prefabs {

    /**
     * Any char outside the material table is skipped: '.', spaces, digits 0 and 7-9, and letters
     * other than D, M, S, W, F, G in either case. The `return@forEachIndexed` in the `else` branch
     * leaves only the innermost lambda, so it skips that one char and the row goes on.
     */
    private fun make(
        name: String, motion: Motion = Motion.NONE, moving: String = "",
        trigger: Trigger = Trigger.NONE, layers: List<List<String>>
    ): Prefab {
        // Each (x, y, z) is visited once, so a prefab never holds two blocks for the same cell.
        // Cells are added layer by layer, then row by row, then char by char.
        val cells = mutableListOf<Pair<Cell, Block>>()
        // Layer index becomes y, so the first layer is the bottom. Row index becomes z and char
        // index becomes x. Rows and layers need not share a width; each row adds only as many
        // cells as it has chars.
        layers.forEachIndexed { ly, layer ->
            layer.forEachIndexed { z, row ->
                row.forEachIndexed { x, ch ->
                    val mat = when (ch.uppercaseChar()) {
                        'M' -> Material.METAL; 'W' -> Material.WOOD; 'F' -> Material.FLESH
                        'D' -> Material.DARK; 'S' -> Material.STONE; 'G' -> Material.GLOW
                        '1' -> Material.STONE; '2' -> Material.WOOD; '3' -> Material.METAL
                        '4' -> Material.FLESH; '5' -> Material.GLOW; '6' -> Material.DARK
                        else -> return@forEachIndexed
                    }
                    // digits 1-6 = FLAT (SLAB), lowercase = POST, else CUBE.
                    val shape = when {
                        // Only digits 1-6 reach this point, because other digits already fell
                        // through the material table. They are tested before case, and a digit is
                        // never lowercase.
                        ch.isDigit() -> Shape.SLAB
                        // Only the lowercase forms of the six material letters get here, since any
                        // other letter was skipped above.
                        ch.isLowerCase() -> Shape.POST
                        else -> Shape.CUBE
                    }
                    // `moving` is matched case-sensitively against the raw char. "d" selects the
                    // lowercase POSTs only, not 'D' CUBEs. "F" does not select the flesh SLAB '4'.
                    // An empty `moving` gives every block the prefab's motion.
                    cells += Cell(x, ly, z) to Block(
                        mat, shape, 0, 1f,
                        motion = if (moving.isEmpty() || moving.contains(ch)) motion else Motion.NONE
                    )
                }
            }
        }
        // A prefab with no material chars at all still builds, with an empty cell list.
        return Prefab(name, cells, trigger)
    }

    /** The same layer repeated `n` times. */
    private fun rep(n: Int, layer: List<String>): List<List<String>> = List(n) { layer }

    // Flat (SLAB) digit of each material letter, for body panels and clothes.
    private fun flat(ch: Char): Char = when (ch.uppercaseChar()) {
        'F' -> '4'; 'G' -> '5'; 'M' -> '3'
        'S' -> '1'; 'W' -> '2'; else -> '6'
    }

    // ===================== people =====================
    // Humanoid on a 5x3 grid: a flat boot sole, boots, 3 leg layers, torso with
    // arms, a flat shoulder layer, a skin head and an optional hat.
    /** A person: head color `hat` & body color `body` change the character. */
    private fun person(name: String, boot: Char, leg: Char, body: Char, skin: Char,
                       hat: Char?, motion: Motion = Motion.BOB): Prefab {
        // `hat` adds a flat brim, the hat itself and a small top.
        val bootF = flat(boot)
        val bodyF = flat(body)
        // Null exactly when `hat` is null.
        val hatF = hat?.let { flat(it) }
        // With a hat, the figure is 14 layers tall: sole 1, boot 1, legs 3, torso base 1, arms 2,
        // shoulders 1, neck 1, head 1, hat 3. Without a hat it is 12 layers, the last being a
        // single skin block.
        val layers = mutableListOf<List<String>>()
        // 2 boot layers: a FLAT (slab) sole then the upright boot.
        layers += listOf(listOf(".....", ".$bootF.$bootF.", "....."))
        // The boot char keeps its case, so the uppercase letters used by the callers give CUBE
        // boots. A lowercase letter would give POSTs instead.
        layers += listOf(listOf(".....", ".$boot.$boot.", "....."))
        // 3 leg layers.
        layers += rep(3, listOf(".....", ".$leg.$leg.", "....."))
        // torso base.
        layers += listOf(listOf(".$body$body$body.", ".$body$body$body.", ".$body$body$body."))
        // torso with arms on the sides.
        layers += rep(2, listOf(".$body$body$body.", "$body$body$body$body$body", ".$body$body$body."))
        // shoulders: a FLAT (slab) layer of the body color.
        layers += listOf(listOf(".$bodyF$bodyF$bodyF.",
                                "$bodyF$bodyF$bodyF$bodyF$bodyF",
                                ".$bodyF$bodyF$bodyF."))
        // neck + head.
        layers += listOf(listOf("..$skin..", ".$skin$skin$skin.", "..$skin.."))
        layers += listOf(listOf(".$skin$skin$skin.", ".$skin$skin$skin.", ".$skin$skin$skin."))
        // Both are checked so that `hat` is smart-cast to Char in the templates below. A nullable
        // Char in a template would splice the text "null" into the row.
        if (hatF != null && hat != null) {
            // A full 5x3 brim of the hat's flat digit. For example, hat 'G' gives '5', a glow
            // SLAB.
            layers += listOf(listOf("$hatF$hatF$hatF$hatF$hatF", "$hatF$hatF$hatF$hatF$hatF", "$hatF$hatF$hatF$hatF$hatF"))
            layers += listOf(listOf("..$hat..", ".$hat$hat$hat.", "..$hat.."))
            layers += listOf(listOf(".....", "..$hat..", "....."))
        } else {
            // no hat: a single skin pixel tops the head.
            layers += listOf(listOf(".....", "..$skin..", "....."))
        }
        // `moving` is left empty, so the whole figure shares `motion`, which is BOB by default.
        return make(name, motion, layers = layers)
    }

    /** A bare-skull skeleton: stone all over, no hat. */
    private val SKELETON = person("Skeleton", boot = 'S', leg = 'S', body = 'S', skin = 'S', hat = null)

    // ===================== dragon =====================
    /** 7x5 grid: horns, head, spread wings, body, flesh belly, glowing eyes. */
    private val DRAGON = make("Dragon", Motion.BOB, layers = listOf(
        listOf(".......", "..d.d..", "..d.d..", ".......", "......."),          // horn tips
        listOf(".......", "..DDD..", "..DDD..", "..DDD..", "...D..."),          // head/neck
        listOf("D.....D", "DD.DD.D", "..DDD..", "..DDD..", "...D..."),          // wings + body
        listOf(".D...D.", "..DDD..", "..DDD..", ".......", "......."),          // wing tips + body
        listOf(".......", "..FFF..", ".......", ".......", "......."),          // belly
        listOf(".......", "..G.G..", ".......", ".......", ".......")           // glowing eyes
    ))

    // ===================== animated creatures =====================
    private val SLIME = make("Slime", Motion.PULSE, layers = listOf(
        listOf(".GGG.", "GGGGG", "GGGGG", "GGGGG", ".GGG."),
        listOf(".GGG.", "GGGGG", "GGGGG", "GGGGG", ".GGG."),
        listOf("..G..", ".GGG.", "GGGGG", ".GGG.", "..G.."),
        listOf(".....", "..G..", ".G.G.", "..G..", ".....")
    ))

    /**
     * Only the lowercase 'd' leg posts sway. The 'D' body and the 'G' eyes stay still.
     */
    private val SPIDER = make("Spider", Motion.SWAY, moving = "d", layers = listOf(            // dark legs SWAY
        listOf("d.....d", ".......", "d.....d", ".......", "d.....d"),   // leg tips
        listOf(".d...d.", ".......", ".d...d.", ".......", ".d...d."),
        listOf("..DDD..", ".DDDDD.", ".DDDDD.", ".DDDDD.", "..DDD.."),   // body
        listOf(".......", "..DDD..", ".DDDDD.", "..DDD..", "......."),
        listOf(".......", ".......", "..G.G..", ".......", ".......")    // glowing eyes
    ))

    // ===================== lights =====================
    /** A metal brazier: a thin stand and a bowl holding a glow fire. */
    private val BRAZIER = make("Brazier", Motion.FLAME, moving = "G", layers = listOf(
        listOf("..m..", ".mmm.", "..m.."),                  // feet
        listOf(".....", "..m..", "....."),                  // stem
        listOf(".....", "..m..", "....."),
        listOf(".MMM.", "MMMMM", ".MMM."),                  // metal bowl
        listOf(".GGG.", "GGGGG", ".GGG."),                  // glow filling it
        listOf("..G..", ".GGG.", "..G.."),
        listOf(".....", "..G..", ".....")
    ))

    // ===================== NPCs =====================
    private val KNIGHT = person("Knight", boot = 'D', leg = 'M', body = 'M', skin = 'F', hat = 'M')

    /** A villager in wood-brown clothes, bare-headed. */
    private val VILLAGER = person("Villager", boot = 'D', leg = 'W', body = 'W', skin = 'F', hat = null)

    /**
     * Hat 'G' gives a glow SLAB brim ('5') under a glow hat and top.
     */
    private val WIZARD = person("Wizard", boot = 'D', leg = 'D', body = 'D', skin = 'F', hat = 'G')

    /** A thin torch: plain wooden stick topped by a glow flame. */
    private val TORCH = make("Torch", Motion.FLICKER, moving = "G", layers = listOf(
        listOf("w"),                                         // wooden stick
        listOf("w"),
        listOf("w"),
        listOf("w"),
        listOf("w"),
        listOf("G"),                                         // glowing flame
        listOf("G")
    ))

    /** A campfire: a stone ring, a log frame and flames tapering up. */
    private val CAMPFIRE = make("Campfire", Motion.FLAME, moving = "G", layers = listOf(
        listOf(".SSS.", "SS.SS", "S...S", "SS.SS", ".SSS."),   // stone ring
        listOf(".....", ".www.", ".w.w.", ".www.", "....."),   // logs
        listOf(".....", ".GGG.", ".GGG.", ".GGG.", "....."),   // flames...
        listOf(".....", "..G..", ".GGG.", "..G..", "....."),
        listOf(".....", ".....", "..G..", ".....", ".....")))

    /** Abstract fire: tapering glow column. */
    private val FIRE = make("Fire", Motion.FLAME, layers = listOf(
        listOf(".GGG.", "GGGGG", "GGGGG", "GGGGG", ".GGG."),     // glow base
        listOf(".GGG.", "GGGGG", "GGGGG", "GGGGG", ".GGG."),
        listOf("..G..", ".GGG.", "GGGGG", ".GGG.", "..G.."),
        listOf(".....", "..G..", ".GGG.", "..G..", "....."),
        listOf(".....", ".....", "..G..", ".....", ".....")))

    /** Smoke: rising grey puffs (stone). */
    private val SMOKE = make("Smoke", Motion.RISE, layers = listOf(
        listOf(".SSS.", "SSSSS", "SSSSS", "SSSSS", ".SSS."),
        listOf("..S..", ".SSS.", "SSSSS", ".SSS.", "..S.."),
        listOf(".....", "..S..", ".SSS.", "..S..", "....."),
        listOf(".....", ".....", "..S..", ".....", ".....")))

    /** Ground fog: low rising grey (stone) layers. */
    private val FOG = make("Fog", Motion.RISE, layers = listOf(
        listOf("SSSSSSS", "SSSSSSS", "SSSSSSS", "SSSSSSS", "SSSSSSS"),
        listOf(".SSSSS.", "SSSSSSS", "SSSSSSS", "SSSSSSS", ".SSSSS.")))

    /** Ghostly wisp: a small rising glow. */
    private val WISP = make("Wisp", Motion.RISE, layers = listOf(
        listOf(".G.", "GGG", ".G."),
        listOf("...", ".G.", "..."),
        listOf("...", ".G.", "...")))

    // ===================== decor / furniture =====================
    /** A banner on a wooden pole; only the flag (F) sways. */
    private val BANNER = make("Banner", Motion.SWAY, moving = "F", layers = List(4) { listOf("w.") } +
        listOf(listOf("wF"), listOf("wF"), listOf("wF"), listOf(".F")))

    /**
     * Only the 'G' canopy sways. The 'w' trunk posts are not listed in `moving`, so they stay
     * still.
     */
    private val TREE = make("Tree", Motion.SWAY, moving = "G", layers = List(4) { listOf(".....", "..w..", ".....") } +
        listOf(
            listOf(".GGG.", "GGGGG", ".GGG."),
            listOf(".GGG.", "GGGGG", ".GGG."),
            listOf("..G..", ".GGG.", "..G..")))

    /**
     * With no motion and no trigger given, every block gets Motion.NONE and the prefab gets
     * Trigger.NONE.
     */
    private val WELL = make("Well", layers = listOf(
        listOf("SSSSS", "S...S", "S...S", "S...S", "SSSSS"),              // stone ring
        listOf("SSSSS", "S...S", "S...S", "S...S", "SSSSS"),
        listOf("w...w", ".....", ".....", ".....", "w...w"),              // posts
        listOf("w...w", ".....", ".....", ".....", "w...w"),
        listOf("WWWWW", "WWWWW", "WWWWW", "WWWWW", "WWWWW"),              // roof
        listOf(".WWW.", ".WWW.", ".WWW.", ".WWW.", ".WWW.")))

    /**
     * The counter fills only the first two rows (z 0-1). The four corner posts run up to the
     * awning.
     */
    private val STALL = make("Stall", layers = listOf(
        listOf("w...w", ".....", ".....", "w...w"),
        listOf("w...w", ".....", ".....", "w...w"),
        listOf("WWWWW", "WWWWW", ".....", "w...w"),                       // counter
        listOf("w...w", ".....", ".....", "w...w"),
        listOf("FFFFF", "FFFFF", "FFFFF", "FFFFF"),                       // awning
        listOf(".FFF.", ".FFF.", ".FFF.", ".FFF.")))

    /** Stone gate: two pillars joined by an arch. */
    private val GATE = make("Gate", layers = listOf(
        listOf("SS...SS"), listOf("SS...SS"), listOf("SS...SS"), listOf("SS...SS"),
        listOf("SS...SS"),
        listOf("SSS.SSS"), listOf("SSSSSSS"), listOf(".SSSSS.")))

    private val BARREL = make("Barrel", layers = listOf(
        listOf(".WW.", "WWWW", "WWWW", ".WW."), listOf(".WW.", "WWWW", "WWWW", ".WW."),
        listOf(".MM.", "MMMM", "MMMM", ".MM."),                          // iron hoop
        listOf(".WW.", "WWWW", "WWWW", ".WW.")))

    /**
     * The middle two layers are hollow inside a wooden shell. The full top and bottom layers close
     * it.
     */
    private val CRATE = make("Crate", layers = listOf(
        List(4) { "WWWW" }, listOf("WWWW", "W..W", "W..W", "WWWW"),
        listOf("WWWW", "W..W", "W..W", "WWWW"), List(4) { "WWWW" }))

    /**
     * The headstone stands only in row z = 0. The second row exists only in the bottom slab.
     */
    private val GRAVE = make("Grave", layers = listOf(
        listOf("SSSS", "SSSS"),
        listOf(".SS.", "...."),
        listOf(".SS.", "...."),
        listOf("SSSS", "...."),
        listOf(".SS.", "....")))

    // ===================== game logic =====================
    private val DOOR = make("Door", trigger = Trigger.OPEN, layers = listOf(
        listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"),
        listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"),
        listOf("WW.WW"),   // one open slot
        listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW"),
        listOf("WWWWW"), listOf("WWWWW"), listOf("WWWWW")))

    /**
     * A single layer of 8 rows, so the key lies flat and one block high.
     */
    private val KEY = make("Key", Motion.BOB, trigger = Trigger.TAKE, layers = listOf(
        listOf(".GG.", "G..G", "G..G", ".GG.", "..G.", "..G.", ".GG.", "..G.")))

    /**
     * The glow blocks sit only in the middle row of the third layer.
     */
    private val CHEST = make("Chest", trigger = Trigger.VANISH, layers = listOf(
        listOf("WWWWW", "WWWWW", "WWWWW"),
        listOf("W...W", "W...W", "W...W"),
        listOf("WWWWW", "WGGGW", "WWWWW"),
        listOf(".WWW.", ".WWW.", ".WWW.")))

    /** Spikes: a flat base studded with posts; a TRAP when stepped on. */
    private val SPIKES = make("Spikes", trigger = Trigger.TRAP, layers = listOf(
        listOf("44444", "44444", "44444", "44444", "44444"),
        listOf(".f.f.", "f.f.f", ".....", "f.f.f", ".f.f.")))

    // ===================== scare creatures (spring at you when close) =====================
    /** Lurker: a dark-headed flesh wraith that spooks you when near. */
    private val LURKER = make("Lurker", Motion.SWAY, trigger = Trigger.SCARE, layers = listOf(
        listOf(".....", "..d..", "....."),
        listOf(".....", "..d..", "....."),
        listOf(".....", "..D..", "....."),
        listOf(".....", "..D..", "....."),
        listOf(".....", ".DDD.", "....."),
        listOf(".....", ".FFF.", "....."),
        listOf("f...f", ".FFF.", "....."),
        listOf("F...F", "FFFFF", "..F.."),
        listOf("f...f", ".FFF.", "....."),
        listOf(".....", ".FFF.", "....."),
        listOf(".....", "..F..", "....."),
        listOf(".....", ".FFF.", "....."),
        listOf(".....", ".F.F.", ".....")
    ))

    /** Everything the palette offers. */
    val ALL: List<Prefab> = listOf(
        KEY, DOOR, CHEST, SPIKES, LURKER, SLIME, SKELETON, SPIDER, DRAGON,
        KNIGHT, VILLAGER, WIZARD, FIRE, SMOKE, FOG, WISP,
        BRAZIER, TORCH, CAMPFIRE, BANNER, TREE, WELL, STALL,
        GATE, BARREL, CRATE, GRAVE
    )

    /**
     * SCARE reaches much farther than TRAP: 2.5 m against 0.6 m.
     */
    const val SCARE_RADIUS_M = 2.5f
    const val TRAP_RADIUS_M = 0.6f

    /**
     * Triggers other than SCARE and TRAP get 0.
     */
    fun proximityRadiusM(trigger: Trigger): Float = when (trigger) {
        Trigger.SCARE -> SCARE_RADIUS_M
        Trigger.TRAP -> TRAP_RADIUS_M
        else -> 0f
    }
}
