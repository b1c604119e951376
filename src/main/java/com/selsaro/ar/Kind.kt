package com.selsaro.ar

/** What kind of object a prop is. */
enum class Kind {
    /**
     * Declaration order sets each ordinal and the order of entries.
     */
    GHOST, CUBE, ORB, PORTAL, PUMPKIN, SIGN,
    WALL, WINDOW_WALL, DOOR, CEILING, BLOCK,
    SPINNING_CUBE, PULSE_ORB, BRICK,
    TREE, JACK_O_LANTERN, TOMBSTONE,
    ROOM,
}
